/*
 * Fits one activity factor per source so that calculated values at the measurement positions match
 * the measurements, as a problem for a genetic algorithm. The constructor runs one calculation per
 * source, in a scene holding only that source and every shield, and stores the value at each
 * position. After that, scoring a candidate costs only a weighted sum with no further calculator
 * calls. Random candidates are drawn on a log scale around factor 1.
 */
package no.zenriro.hvrc.rad.dosim.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import no.zenriro.hvrc.rad.calc.CalculatorFactory;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableScene;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableSource;
import no.zenriro.hvrc.utils.geneticalgorithm.GeneticAlgorithmFloats;
import no.zenriro.hvrc.utils.j3d.Vec3;

/**
 * Finds a factor per source so the calculated values at the measurement positions match the
 * measured ones. Dose grows in proportion to activity, so each source's contribution at every
 * position is calculated once and a candidate's result is the factor-weighted sum.
 */
public class GAActivitiesFromMeasurementsProblem implements GeneticAlgorithmFloats.Problem {
    /**
     * contributions[s][m] is the value at position m from source s alone at its own activities.
     * Each row must be at least as long as measurements, because calculate indexes it by
     * measurement.
     */
    private final float[][] contributions;
    private final float[] measurements;
    private final Random random = new Random();

    public GAActivitiesFromMeasurementsProblem(ImmutableScene scene, CalculatorFactory factory, List<Vec3> positions, float[] measurements) {
        // Copied so later changes to the caller's array do not move the target.
        this.measurements = measurements.clone();
        float[] coords = Vec3.toPackedFloats(positions);
        List<ImmutableSource> sources = scene.getSources();
        contributions = new float[sources.size()][];
        for (int s = 0; s < sources.size(); s++) {
            List<ImmutableSource> single = new ArrayList<>();
            single.add(sources.get(s));
            // Keeping all shields while isolating one source keeps each contribution's shielding
            // the same as in the full scene.
            contributions[s] = factory.getCalculator(new ImmutableScene(single, scene.getShields())).getRadiation(coords);
        }
    }

    /**
     * Factors spread evenly on a log scale from 0.01 to 100.
     */
    @Override
    public float[] createCandidate() {
        float[] factors = new float[contributions.length];
        for (int i = 0; i < factors.length; i++) {
            // The exponent 4u - 2 lies in [-2, 2); u = 0.75 gives 10^1 = 10.
            factors[i] = (float) Math.pow(10, 4 * random.nextDouble() - 2);
        }
        return factors;
    }

    @Override
    public float[] calculate(float[] factors) {
        float[] result = new float[measurements.length];
        for (int s = 0; s < contributions.length; s++) {
            for (int m = 0; m < result.length; m++) {
                // Negative factors count as zero. With factors {2, -1} and rows {1, 3} and {5, 7},
                // the result is {2, 6}.
                result[m] += Math.max(0, factors[s]) * contributions[s][m];
            }
        }
        return result;
    }

    @Override
    public float[] getCorrectResults() {
        // A copy, so the algorithm cannot alter the stored targets.
        return measurements.clone();
    }

    public static void printResults(ImmutableScene scene, GAActivitiesFromMeasurementsProblem problem, float[] factors) {
        List<ImmutableSource> sources = scene.getSources();
        // Stops at the shorter of factors and sources.
        for (int s = 0; s < factors.length && s < sources.size(); s++) {
            System.out.println("source " + s + " " + sources.get(s).getActivities() + " factor " + factors[s]);
        }
        float[] calculated = problem.calculate(factors);
        for (int m = 0; m < calculated.length; m++) {
            System.out.println("measurement " + m + " measured " + problem.measurements[m] + " calculated " + calculated[m]);
        }
    }
}
