/*
 * Abstract simulation component through which other components obtain a color ramp.
 */
package no.zenriro.hvrc.vreng.radiation;

import no.zenriro.hvrc.rad.vis.ColorRamp;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

public abstract class ColorRampSupplier extends SimulationComponent {
    public abstract ColorRamp getColorRamp();
}
