/*
 * Supplies a color ramp built from its ColorMap property, creating a new ramp on every request.
 */
package no.zenriro.hvrc.vreng.radiation;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.rad.vis.ColorRamp;
import no.zenriro.hvrc.rad.vis.colormap.ColorMap;

public class ColorMapComponent extends ColorRampSupplier
{
    public final Property<ColorMap> colorMap = addObjectProperty("ColorMap", new ColorMap());

    @Override
    public ColorRamp getColorRamp()
    {
        return colorMap.get().createColorRamp();
    }
}
