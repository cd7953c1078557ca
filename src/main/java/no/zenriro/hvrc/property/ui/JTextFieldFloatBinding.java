package no.zenriro.hvrc.property.ui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JTextField;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwnerUtils;

/**
 * A helper class to bind a JTextField to a float Property value.
 */
public class JTextFieldFloatBinding {

    /**
     * Shared, mutable and locale-dependent, with grouping on. For example, 3 shows as "3.0" and
     * 1.23456789 shows as "1.234568" in an English locale.
     */
    public static final NumberFormat DEFAULT_NUMBER_FORMAT = NumberFormat.getInstance();

    static {
        DEFAULT_NUMBER_FORMAT.setMaximumFractionDigits(6);
        DEFAULT_NUMBER_FORMAT.setMinimumFractionDigits(1);
    }

    private final JTextField txt;
    private Property<Float> prop;
    private NumberFormat numberFormat;

    public JTextFieldFloatBinding(final JTextField txt, Property<Float> prop) {
        this(txt, prop, DEFAULT_NUMBER_FORMAT);
    }

    /**
     * prop may be null; the field then stays empty and disabled until setProperty is called.
     */
    public JTextFieldFloatBinding(final JTextField txt, final Property<Float> prop, NumberFormat numberFormat) {
        this.txt = txt;
        this.prop = prop;
        this.numberFormat = numberFormat;

        // Initialize our UI with our property's value
        applyPropertyToTextField();

        // Add an action listener to the text field, so that when the user hits return the property will be updated
        txt.addActionListener(e -> applyTextFieldToProperty());

        // Add a focus listener to apply the value when the user exits the field as well as notifies the user can leave
        // the field even if they enter an invalid value
        txt.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                applyTextFieldToProperty();
            }
        });

        // Add listener, and change our UI with the property's value when it changes externally
        if (prop != null) {

            // Disable the text field when the property becomes read-only
            PropertyOwnerUtils.applyReadOnly(prop, txt);

            prop.addWeakListener(propListener);
        }
    }

    // We make sure the propListener is never GCd by making the field listening to the Property non-null
    private final PropertyChangeListener propListener = e -> applyPropertyToTextField();

    private void applyTextFieldToProperty() {
        try {
            if (prop != null) {
                // NumberFormat.parse reads a leading number and ignores trailing text, so "12abc"
                // gives 12. Empty or non-numeric text throws ParseException.
                prop.set(numberFormat.parse(txt.getText()).floatValue());
            }
        } catch (ParseException pe) {
            // Rejected text is replaced by the current property value.
            applyPropertyToTextField(); // reset UI with old value
        }
    }

    private void applyPropertyToTextField() {
        if (prop != null) {
            txt.setText(numberFormat.format(prop.get()));

            // Disable the text field when the property becomes read-only
            PropertyOwnerUtils.applyReadOnly(prop, txt);
        } else {
            txt.setText("");
            txt.setEnabled(false);
        }
    }

    /**
     * Changes the property edited with float field
     *
     * @param prop Property of float.
     */
    public void setProperty(Property<Float> prop) {
        // We remove the old listener...
        if (this.prop != null) {
            // There is no same-property check here: passing the current property removes its
            // listener and then adds it again.
            this.prop.removeListener(propListener);
        }

        this.prop = prop;

        if (this.prop != null) {
            this.prop.addWeakListener(propListener);
        }

        applyPropertyToTextField();
    }
}
