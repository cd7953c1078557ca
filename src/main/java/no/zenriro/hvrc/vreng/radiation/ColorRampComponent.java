/*
 * Exposes an editable color ramp property, defaulting to the builder's traffic-lights ramp, and
 * serves the ramp built from it.
 */
package no.zenriro.hvrc.vreng.radiation;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.rad.vis.ColorRamp;
import no.zenriro.hvrc.rad.vis.ColorRampBuilder;
import no.zenriro.hvrc.rad.vis.ColorRampConfigurator;

public class ColorRampComponent extends ColorRampSupplier {
    public final Property<ColorRampConfigurator> colorRamp = addObjectProperty("ColorRamp", ColorRampBuilder.createTrafficLights());

    @Override
    public ColorRamp getColorRamp() {
        // The property yields a configurator, and its own get builds the ramp.
        return colorRamp.get().get();
    }
}
