package no.zenriro.hvrc.property.ui;

import javax.swing.JSpinner;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwnerUtils;
import no.zenriro.hvrc.utils.swing.UIUtils;

/**
 * A helper class to bind a JSpinner to a double Property value.
 */
public class JSpinnerDoubleBinding {

    private final JSpinner spinner;
    private final Property<Double> prop;

    public JSpinnerDoubleBinding(final JSpinner spinner, final Property<Double> prop) {
        this.spinner = spinner;
        this.prop = prop;

        applyPropertyToSpinner();    // initialize our UI with our propertys value

        PropertyOwnerUtils.applyReadOnly(prop, spinner);   // disable if prop is readonly

        // add listener, so that each time the UI has a new value, set the property value
        spinner.addChangeListener(e -> {
            applySpinnerToProperty();
        });

        // add listener, and change our UI with the propertys value when it changes
        prop.addListener(evt -> {
            applyPropertyToSpinner();
            PropertyOwnerUtils.applyReadOnly(JSpinnerDoubleBinding.this.prop, JSpinnerDoubleBinding.this.spinner);
        });
    }

    private void applySpinnerToProperty() {
        try {
            // Requires the spinner model to hold Double values. A ClassCastException is not caught
            // here.
            prop.set((Double) spinner.getValue());
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            spinner.setValue(prop.get());  // reset UI with old value
        }
    }

    private void applyPropertyToSpinner() {
        // setValue is run on the EDT.
        UIUtils.invokeInEDT(() -> spinner.setValue(prop.get()));
    }
}
