package no.zenriro.hvrc.property.ui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JTextField;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwnerUtils;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.property.editor.SetDirectly;

/**
 * A helper class to bind a JTextField to an integer Property value.
 */
public class JTextFieldIntegerBinding {

    private final PropertyEditorListener listener;
    private final JTextField txt;
    private Property<Integer> prop;

    public JTextFieldIntegerBinding(final JTextField txt, Property<Integer> prop) {
        // Uses the shared SetDirectly.INSTANCE rather than a new SetDirectly.
        this(txt, prop, SetDirectly.INSTANCE);
    }

    public JTextFieldIntegerBinding(final JTextField txt, final Property<Integer> prop, PropertyEditorListener listener) {
        this.txt = txt;
        this.prop = prop;
        this.listener = listener;

        applyPropertyToTextField();    // initialize our UI with our propertys value

        PropertyOwnerUtils.applyReadOnly(prop, txt);   // disable if prop is readonly

        // add an action listener to the text field so that when the user hits return the property will be updated
        txt.addActionListener(e -> {
            applyTextFieldToProperty();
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
        if (prop != null) {
            prop.addWeakListener(propListener);
        }
    }

    // we make sure the propListener is never GCd by making the field listening to the prop non-null
    private final PropertyChangeListener propListener = new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            applyPropertyToTextField();
            PropertyOwnerUtils.applyReadOnly(prop, txt);
        }
    };

    private void applyTextFieldToProperty() {
        try {
            if (prop != null) {
                Object oldValue = prop.get();
                // parseInt rejects spaces, grouping, decimals and values outside the int range.
                // Rejected text is reset in the catch.
                Integer newValue = Integer.parseInt(txt.getText());
                // Goes through the editor listener rather than setting the property directly.
                // Focus loss without edits still sends a request with old and new equal.
                listener.requestPropertyChange(prop, oldValue, newValue);
            }
        } catch (NumberFormatException nfe) {
            txt.setText("" + String.valueOf(prop.get())); // reset UI with old value
        }
    }

    private void applyPropertyToTextField() {
        if (prop != null) {
            String s = "" + String.valueOf(prop.get());
            // Text is replaced only when it differs, so an update that matches the user's text
            // leaves the field untouched.
            if (!s.equals(txt.getText())) {
                txt.setText(s);
            }
            PropertyOwnerUtils.applyReadOnly(prop, txt);
        } else {
            txt.setText("");
            txt.setEnabled(false);
        }
    }

    /**
     * Changes the property edited with this number field
     */
    public void setProperty(Property<Integer> prop) {
        // The same property is a no-op, so its listener is not re-registered.
        if (this.prop != prop) {

            // We remove the old listener...
            if (this.prop != null) {
                this.prop.removeListener(propListener);
            }

            this.prop = prop;

            if (this.prop != null) {
                this.prop.addWeakListener(propListener);
            }
            applyPropertyToTextField();
        }
    }
}
