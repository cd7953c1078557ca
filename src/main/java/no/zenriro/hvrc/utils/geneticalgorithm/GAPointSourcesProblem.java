package no.zenriro.hvrc.utils.geneticalgorithm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import no.zenriro.hvrc.utils.j3d.Vec3;

/**
 * Genetic algorithm problem for input being point sources with unknown weights placed
 * in a room, and output being measurements of radiation or sound pressure at various points
 * in the room. If the inverse square law is used, the model can be represented with a
 * linear equation system. But other models could be used as well to model the environment,
 * so it is natural to use a genetic algorithm.
 */
public class GAPointSourcesProblem implements GeneticAlgorithmFloats.Problem {

    /**
     * Runs the solver with 200 random candidates, 50 per generation and 250 generations. Source
     * geometry is seeded, but the candidates use Math.random, so the printed solution and error
     * differ between runs.
     */
    public static void main(String[] args) {
        GAPointSourcesProblem problem = new GAPointSourcesProblem();
        float[] solution = GeneticAlgorithmFloats.solve(problem, 200, 50, 250, null);
        System.out.println("solution: " + Arrays.toString(solution));
        System.out.println("correct: " + Arrays.toString(problem.correctSourceWeights));
        System.out.println("error " + problem.calculateError(solution));
    }

    private final float[] correctSourceWeights = new float[5];  // N sources with known unknown attenuation. Size of input
    private final List<Vec3> sourcePositions = new ArrayList<>();
    private final List<Vec3> measurePositions = new ArrayList<>();
    private final float[] correctMeasurements;  // correct response with given correctSourceWeights. Size of output

    public GAPointSourcesProblem() {
        // The fixed seed makes the source positions, weights and measurement positions the same on
        // every run.
        Random random = new Random(1234567);
        // create random source positions and weights
        for (int i = 0; i < correctSourceWeights.length; i++) {
            // Positions fall inside the cube from 0 to 10 on each axis, and weights fall in [0,
            // 10).
            Vec3 position = new Vec3(random.nextFloat(), random.nextFloat(), random.nextFloat()).scale_(10f);
            sourcePositions.add(position);
            correctSourceWeights[i] = random.nextFloat() * 10f;
        }

        // create random positions of measurement positions
        correctMeasurements = new float[20];
        for (int i = 0; i < correctMeasurements.length; i++) {
            Vec3 position = new Vec3(random.nextFloat(), random.nextFloat(), random.nextFloat()).scale_(10f);
            measurePositions.add(position);
            // The targets come from the same model that calculate() uses, so the exact weights
            // give an error of 0.
            correctMeasurements[i] = calculateRadiation(position, correctSourceWeights);
        }
    }

    /**
     * Candidates use the same [0, 10) range as the correct weights.
     */
    public float[] createCandidate() {
        float[] sourceWeights = new float[correctSourceWeights.length];
        for (int i = 0; i < sourceWeights.length; i++)
            sourceWeights[i] = (float) (Math.random() * 10.0);
        return sourceWeights;
    }

    public float[] calculate(float[] sourceWeights) {
        if (sourceWeights.length != correctSourceWeights.length) throw new RuntimeException("Wrong number of inputs");

        float[] measurements = new float[measurePositions.size()];

        for (int i = 0; i < measurePositions.size(); i++) {
            Vec3 position = measurePositions.get(i);
            measurements[i] = calculateRadiation(position, sourceWeights);
        }

        return measurements;
    }

    public float[] getCorrectResults() {
        return correctMeasurements;
    }

    /**
     * Sum of squared differences over all 20 measurements, the same measure the solver uses.
     */
    public float calculateError(float[] sourceWeights) {
        if (sourceWeights.length != correctSourceWeights.length) throw new RuntimeException("Wrong number of inputs");

        float error = 0.0F;

        for (int i = 0; i < measurePositions.size(); i++) {
            float difference = Math.abs(correctMeasurements[i] - calculateRadiation(measurePositions.get(i), sourceWeights));
            error += difference * difference;
        }

        return error;
    }

    public float calculateRadiation(Vec3 position, float[] sourceWeights) {
        float radiation = 0.0F;

        for (int i = 0; i < correctSourceWeights.length; i++) {
            // The 0.001 floor caps the contribution at 1e6 times the weight.
            float distance = Math.max(0.001f, position.distance(sourcePositions.get(i)));  // prevent division by zero and unrealistic high signals when positions are almost equal
            // Inverse square law. For example, weight 4 at distance 2 adds 4 / 4 = 1.
            radiation += sourceWeights[i] / (distance * distance);
        }

        return radiation;
    }
}
