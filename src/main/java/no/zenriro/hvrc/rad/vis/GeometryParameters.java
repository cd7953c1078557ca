package no.zenriro.hvrc.rad.vis;

import no.zenriro.hvrc.rad.calc.RadiationCalculator;
import no.zenriro.hvrc.rad.calc.model.Scene;

/**
 * What a visualisation task needs: the calculator to sample, the ramp to colour with, the grid to
 * sample on and the scene behind the calculator (may be null).
 */
public class GeometryParameters {
    public final RadiationCalculator calculator;
    public final ColorRamp colorRamp;
    public final RadiationGrid grid;
    public final Scene scene;

    public GeometryParameters(RadiationCalculator calculator, ColorRamp colorRamp, RadiationGrid grid, Scene scene) {
        this.calculator = calculator;
        this.colorRamp = colorRamp;
        this.grid = grid;
        this.scene = scene;
    }
}
