/*
 * Sums the per-point values that each held calculator returns for the same flat x, y, z coordinate
 * array. The given collection is copied once into a list, so later changes to it are not seen.
 */
package no.zenriro.hvrc.rad.calc.combined;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import no.zenriro.hvrc.rad.calc.RadiationCalculator;

/**
 * Adds up the values of several calculators point by point; with none, every point gets 0.
 */
public class CombinedCalculator implements RadiationCalculator {

    private final List<RadiationCalculator> calculators;

    public CombinedCalculator(Collection<? extends RadiationCalculator> calculators) {
        this.calculators = new ArrayList<>(calculators);
    }

    @Override
    public float[] getRadiation(float[] coords) {
        // One slot per point, e.g. 7 floats give 2 points and the leftover float is ignored.
        float[] sum = new float[coords.length / 3];
        for (RadiationCalculator c : calculators) {
            float[] values = c.getRadiation(coords);
            for (int i = 0; i < sum.length; i++) {
                // Each calculator must return at least one value per point.
                sum[i] += values[i];
            }
        }
        return sum;
    }
}
