/*
 * Nearest neighbour lookup: each query returns the value at the single index that nearest gives.
 */
package no.zenriro.hvrc.rad.calc.interpolation.nearestneighbor;

import java.util.List;

import no.zenriro.hvrc.rad.calc.interpolation.InterpolationCalculator;
import no.zenriro.hvrc.rad.calc.interpolation.MeasuredRadData;

/**
 * Gives every point the value of the measurement nearest to it.
 */
public class NearestNeighborCalculator extends InterpolationCalculator {

    /**
     * The measurements are loaded here, so the object can answer queries right after construction.
     */
    public NearestNeighborCalculator(List<MeasuredRadData> measurements) {
        setMeasurements(measurements);
    }

    @Override
    protected double interpolate(double x, double y, double z) {
        return values[nearest(x, y, z, 1)[0]];
    }
}
