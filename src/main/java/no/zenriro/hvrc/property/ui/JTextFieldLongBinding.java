package no.zenriro.hvrc.property.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JTextField;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwnerUtils;

/**
 * A helper class to bind a JTextField to a long Property value.
 */
public class JTextFieldLongBinding {

    /**
     * Protected so subclasses can reuse the apply methods.
     */
    protected final JTextField txt;
    protected final Property<Long> prop;

    /**
     * prop must be non-null; every method dereferences it.
     */
    public JTextFieldLongBinding(final JTextField txt, final Property<Long> prop) {
        this.txt = txt;
        this.prop = prop;

        applyPropertyToTextField();    // initialize our UI with our propertys value

        PropertyOwnerUtils.applyReadOnly(prop, txt);   // disable if prop is readonly

        // add an action listener to the text field so that when the user hits return the property will be updated
        txt.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                applyTextFieldToProperty();
            }
        });

        // add a focus listener to apply the value when the user exist the field (and to notify the user can leave the
        // field even if they enter an invalid value)
        txt.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                applyTextFieldToProperty();
            }
        });

        // add listener, and change our UI with the propertys value when it changes
        prop.addListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                applyPropertyToTextField();
                PropertyOwnerUtils.applyReadOnly(JTextFieldLongBinding.this.prop, JTextFieldLongBinding.this.txt);
            }
        });
    }

    protected void applyTextFieldToProperty() {
        try {
            // Sets the property directly, with no editor listener in between. parseLong rejects
            // spaces, decimals and values outside the long range.
            prop.set(Long.parseLong(txt.getText()));
        } catch (NumberFormatException nfe) {
            txt.setText("" + String.valueOf(prop.get())); // reset UI with old value
        }
    }

    protected void applyPropertyToTextField() {
        // Always replaces the text, even when it already matches. A null value shows as "null".
        txt.setText("" + String.valueOf(prop.get()));
    }
}
