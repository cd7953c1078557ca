package no.zenriro.hvrc.property.ui;

import javax.swing.JSlider;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwnerUtils;
import no.zenriro.hvrc.utils.swing.UIUtils;

/**
 * A helper class to bind a JSlider to an integer Property value.
 */
public class JSliderIntegerBinding {

    private final JSlider slider;
    private final Property<Integer> prop;

    public JSliderIntegerBinding(final JSlider slider, final Property<Integer> prop) {
        this.slider = slider;
        this.prop = prop;

        // Without clamping the slider keeps its own range, and a property value outside it is
        // shown clamped by the slider model.
        if (prop.isClampingEnabled()) {
            slider.setMinimum(prop.getMin());
            slider.setMaximum(prop.getMax());
        }

        applyPropertyToSlider();    // initialize our UI with our propertys value

        PropertyOwnerUtils.applyReadOnly(prop, slider);   // disable if prop is readonly

        // add listener, so that each time the UI has a new value, set the property value
        slider.addChangeListener(e -> {
            applySliderToProperty();
        });

        // add listener, and change our UI with the propertys value when it changes
        prop.addListener(evt -> {
            applyPropertyToSlider();
            PropertyOwnerUtils.applyReadOnly(JSliderIntegerBinding.this.prop, JSliderIntegerBinding.this.slider);
        });
    }

    private void applySliderToProperty() {
        try {
            prop.set(slider.getValue());
        } catch (NumberFormatException nfe) {
            slider.setValue(prop.get());  // reset UI with old value
        }
    }

    private void applyPropertyToSlider() {
        // setValue is run on the EDT.
        UIUtils.invokeInEDT(() -> slider.setValue(prop.get()));
    }
}
