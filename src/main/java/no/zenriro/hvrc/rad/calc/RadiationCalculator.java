package no.zenriro.hvrc.rad.calc;

import no.zenriro.hvrc.rad.vis.progress.PollableProgressTree;

/**
 * Gives a radiation value (in the unit of the factory that made it) at each of a number of points.
 */
@FunctionalInterface
public interface RadiationCalculator {

    /**
     * @param coords the points packed as x, y, z, x, y, z ...
     * @return one value per point, in the same order
     */
    float[] getRadiation(float[] coords);

    /**
     * The same, reporting progress to the tree (which may be null). Calculators that take long
     * report along the way and stop early when the tree is cancelled; this one reports when done.
     */
    default float[] getRadiation(PollableProgressTree progress, float[] coords) {
        float[] result = getRadiation(coords);
        if (progress != null) {
            progress.setProgress(1);
        }
        return result;
    }
}
