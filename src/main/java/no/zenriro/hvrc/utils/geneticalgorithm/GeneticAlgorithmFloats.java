package no.zenriro.hvrc.utils.geneticalgorithm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import no.zenriro.hvrc.utils.util.ArrayUtils;

/**
 * Tries to solve a problem given in the Problem interface by genetic algorithms.
 * The result is given as an array of the same size as the candidates from Problem.createCandidate().
 * <p>
 * Usage:
 * <code>
 * Problem problem = new Problem() {
 * <p>
 * public float[] createCandidate() {
 * // return array of the given size with some random values
 * // (must be possible solution of the problem)
 * }
 * <p>
 * public float[] calculate(float[] candidate) {
 * // return results (array with same length as Problem.getCorrectResults)
 * }
 * <p>
 * public float[] getCorrectResults() {
 * // return correct results (array with same length as return value of calculate()
 * }
 * }
 * float[] solution = GeneticAlgorithmFloats.solve(problem, 200, 50, 100, null);
 * </code>
 * <p>
 * The sizes can be tweaked. The GA must create tons of candidates,
 * so preferably do the calculate() very fast.
 * <p>
 * The swarm of candidates are crossovered with each other. The best candidates survive directly
 * to the next generation, and the rest of the population is generated from the surviving pool of candidates.
 */
public class GeneticAlgorithmFloats {

    /**
     * Shared by all solves. Its threads are daemons, so the pool, never shut down, does not keep
     * the program running.
     */
    static ExecutorService executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), r -> {
        Thread thread = new Thread(r);
        thread.setDaemon(true);
        return thread;
    });

    private final Problem problem;
    private final float[] correctResult;
    private float[][] unitResponses;
    private float unitResponseSum;
    private float[] best;
    /**
     * Float.MIN_VALUE is the smallest positive float. Every clamp with it keeps mutated values
     * strictly above zero.
     */
    private float maxClampValue = Float.MIN_VALUE;

    private final int populationSize;

    public static float[] solve(Problem problem, int firstPopulationSize, int populationSize, int maxGenerations, Consumer<Progress> progressCallback) {
        GeneticAlgorithmFloats geneticAlgorithm = new GeneticAlgorithmFloats(problem, firstPopulationSize, populationSize, maxGenerations, progressCallback);
        return geneticAlgorithm.best;
    }

    private GeneticAlgorithmFloats(Problem problem,
                                   int firstPopulationSize,
                                   int populationSize,
                                   int maxGenerations,
                                   Consumer<Progress> progressCallback) {
        this.problem = problem;
        this.populationSize = populationSize;

        correctResult = problem.getCorrectResults();

        // At least two candidates are needed so that two distinct parents can be picked.
        if (firstPopulationSize < 2 || populationSize < 2)
            throw new IllegalArgumentException("firstPopulationSize and populationSize must be >= 2 " + firstPopulationSize + " " + populationSize);

        // Check simple things if present
        float[] exampleInput = problem.createCandidate();
        // Probe with all inputs set to 1, only to learn how many outputs there are.
        float[] exampleOutputs = problem.calculate(ArrayUtils.createFloatArray(exampleInput.length, 1, 0));
        if (exampleOutputs.length == 0) {
            // no outputs to match, so every input is simply set to 1
            best = ArrayUtils.createFloatArray(exampleInput.length, 1, 0);
            return;
        }

        unitResponseSum = ArrayUtils.sum(exampleOutputs);
        // unitResponses[i] is the output with input i set to 1 and all others 0. The mutations use
        // it to find which input moves a given output most.
        unitResponses = new float[exampleInput.length][];
        for (int index = 0; index < exampleInput.length; index++) {
            float[] unitInput = new float[exampleInput.length];
            unitInput[index] = 1f;
            unitResponses[index] = problem.calculate(unitInput);
        }

        List<Candidate> population = createFirstPopulation(firstPopulationSize);
        // firstPopulationSize must be at least populationSize, or subList throws. Only the best
        // populationSize of the sorted first population are kept.
        population = population.subList(0, populationSize);

        for (int generation = 0; generation < maxGenerations; generation++) {
            population = crossoverPopulation(population);

            if (progressCallback != null) {
                progressCallback.accept(new Progress(generation, population.get(0).values));  // note, each candidate must be unique arrays
            }
        }
        // Each generation is sorted by error, so index 0 is the best candidate found.
        best = population.get(0).values;
    }

    private List<Candidate> createFirstPopulation(int firstPopulationSize) {
        List<Candidate> population = new ArrayList<>();
        for (int index = 0; index < firstPopulationSize; index++) {
            float[] values = problem.createCandidate();
            // Scaling before evaluation puts every starting candidate at about the right overall
            // output level.
            normalise(values);
            float error = calculateError(problem.calculate(values));
            population.add(new Candidate(values, error, 0, 0));
        }
        Collections.sort(population);
        return population;
    }

    public float calculateError(float[] values) {
        float error = 0.0F;

        for (int i = 0; i < correctResult.length; i++) {
            float difference = Math.abs(correctResult[i] - values[i]);
            error += difference * difference;
        }

        return error;
    }

    private List<Candidate> crossoverPopulation(List<Candidate> population) {
        List<Candidate> candidates = new ArrayList<>();

        // add 10% of the best unchanged to next generation
        for (int index = 0; index < Math.max(2, populationSize * 0.1); index++) candidates.add(population.get(index));

        // Drawn once per generation, in [0, 0.5). It sets how deep into the ranked population
        // parents are taken from.
        double breedingFactor = Math.random() * 0.5f;

        // place the 'substantial part' of the population into uniqueCandidates and crossover them
        // to produce the new generation
        int min = Math.min(2, populationSize);
        // For example, populationSize 50 and factor 0.3 give the best 15 as parents. The pool is
        // never below 2, so the distinct-parent loop below always ends.
        int max = Math.min(population.size(), Math.max(min, (int) (populationSize * breedingFactor)));
        List<Candidate> uniqueCandidates = population.subList(0, max);

        List<Future<Candidate>> futures = new ArrayList<>();
        for (int index = 0; index < populationSize; index++) {

            Future<Candidate> future = executorService.submit(() -> {
                // select non-equal parents based on the their index in uniqueCandidates
                int parent1Index = (int) (Math.random() * uniqueCandidates.size());
                int parent2Index = (int) (Math.random() * uniqueCandidates.size());
                while (parent2Index == parent1Index)
                    parent2Index = (int) (Math.random() * uniqueCandidates.size());

                return createCandidate(new Candidate[]{uniqueCandidates.get(parent1Index), uniqueCandidates.get(parent2Index)});
            });
            futures.add(future);
        }
        for (int i = 0; i < futures.size(); i++) {
            Future<Candidate> future = futures.get(i);
            try {
                candidates.add(future.get());
            } catch (Exception e) {
                // A child whose task failed is dropped, and that generation is one smaller.
                e.printStackTrace();
            }
        }
        // Sorting must happen after the elites and children are merged, so the best candidate
        // stays at index 0.
        Collections.sort(candidates);

        int[] breedingTypesCount = new int[8];
        int[] mutateTypesCount = new int[3];
        for (int i = 0; i < candidates.size() / 8; i++) {
            Candidate candidate = candidates.get(i);
            breedingTypesCount[candidate.breedingType]++;
            mutateTypesCount[candidate.mutateType]++;
        }

        return candidates;
    }

    private Candidate createCandidate(Candidate[] parents) {
        // Starts as a copy of parent 0, so about 20% of children are unchanged copies before
        // mutation.
        float[] candidate = parents[0].values.clone();
        int breedingType = 0;

        // crossover the two parents
        double breedingSelector = Math.random();
        if (breedingSelector < 0.4) {
            breedingType = 1;
            // half of the values from each parent...
            for (int i = 0; i < candidate.length; i++) {
                // could be smarter ... for instance use standard deviation around target position...
                //noinspection all
                candidate[i] = parents[(int) (Math.random() + 0.5f)].values[i];
            }
        } else if (breedingSelector < 0.8) {
            breedingType = 2;
            // take only a few values from the second parent
            int changes = (int) (Math.random() * candidate.length);
            // Between 0 and length-1 draws. Indices may repeat, so fewer values may actually
            // change.
            for (int i = 0; i < changes; i++) {
                // could be smarter ... for instance use standard deviation around target position...
                int changeIndex = (int) (Math.random() * candidate.length);
                candidate[changeIndex] = parents[1].values[changeIndex];
            }
        }

        // mutate the created candidateParent
        float candidateParentAverage = ArrayUtils.sum(candidate) / candidate.length;
        int mutateType = 0;
        if (Math.random() < 1.0f) {
            // The selector lies in [0, 0.7), and each branch covers 0.1 of it, so each of types 1
            // to 7 has about 1/7 chance.
            double mutateSelector = Math.random() * 0.7;
            if (mutateSelector < 0.1) {
                mutateType = 1;
                // mutate all values a little
                for (int i = 0; i < candidate.length; i++) {
                    // A relative change of at most ±10% of the current value.
                    double modification = (Math.random() - 0.5) * 0.2;
                    candidate[i] = (float) Math.max(maxClampValue, candidate[i] + candidate[i] * modification);
                }
            } else if (mutateSelector < 0.2) {
                mutateType = 2;
                // mutate (far) less number of values
                int few = (int) (Math.random() * candidate.length);
                for (int i = 0; i < few; i++) {
                    int index = (int) (Math.random() * candidate.length);
                    double modification = (Math.random() - 0.5) * 0.2;
                    candidate[index] = (float) Math.max(maxClampValue, candidate[index] + candidate[index] * modification);
                }
            } else if (mutateSelector < 0.3) {
                mutateType = 3;
                float modification = candidateParentAverage;
                // In half the cases the step is scaled by the current error, so poor candidates
                // take larger steps.
                if (Math.random() < 0.5f) modification *= calculateError(problem.calculate(candidate));
                // increase/decrease all with a bit (not relative to current value)
                for (int i = 0; i < candidate.length; i++) {
                    candidate[i] = (float) Math.max(maxClampValue, candidate[i] + modification * (Math.random() - 0.5f));
                }
            } else if (mutateSelector < 0.4) {
                mutateType = 4;
                // modify fewer number of values
                int few = (int) (Math.random() * candidate.length);
                float modification = candidateParentAverage;
                if (Math.random() < 0.5f) modification *= calculateError(problem.calculate(candidate));
                for (int i = 0; i < few; i++) {
                    int index = (int) (Math.random() * candidate.length);
                    candidate[index] = (float) Math.max(maxClampValue, candidate[index] + modification * (Math.random() - 0.5f));
                }
            } else if (mutateSelector < 0.5) {
                mutateType = 5;
                // shift all values by the same absolute amount
                double slide = candidateParentAverage * (Math.random() - 0.5f);
                for (int i = 0; i < candidate.length; i++) {
                    candidate[i] = (float) Math.max(maxClampValue, candidate[i] + slide);
                }
            } else if (mutateSelector < 0.6) {
                mutateType = 6;
                // find out which outputs that failed/got the highest error,
                // then increase/decrease source powers relatively to how the source affected the positive/negative errors
                float largestError = 0.0f;
                float[] outputs = problem.calculate(candidate);
                for (int i = 0; i < correctResult.length; i++) {
                    float error = correctResult[i] - outputs[i];
                    if (Math.abs(error) > Math.abs(largestError)) largestError = error;
                }

                // filter all positive/negative related outputs (depending on largestError sign)
                // so we just have the output positions where the corresponding value is about as large as largestError.
                List<Integer> largestErrorPositions = new ArrayList<>();
                for (int i = 0; i < correctResult.length; i++) {
                    float error = correctResult[i] - outputs[i];
                    // Keeps every output whose error has the sign of the largest and is above 90% of it
                    // in magnitude. largestError ends up as the last such error, with the same sign.
                    if (Math.abs(error) > 0.9 * Math.abs(largestError) && Math.signum(error) == Math.signum(largestError)) {
                        largestError = error;
                        largestErrorPositions.add(i);
                    }
                }

                Set<Integer> inputsCausedLargestError = new HashSet<>();
                Map<Integer, Integer> errorPositionOfInput = new HashMap<>();
                for (Integer largestErrorPosition : largestErrorPositions) {
                    // check which source probably was responsible for this error (with greatest unitResponse)
                    int inputPosition = 0;
                    float highestResponse = 0;
                    // The input whose unit response at this output is highest is taken as the
                    // cause. An output that no input affects attributes to input 0.
                    for (int j = 0; j < unitResponses.length; j++) {
                        float response = unitResponses[j][largestErrorPosition];
                        if (response > highestResponse)  {
                            highestResponse = response;
                            inputPosition = j;
                        }
                    }
                    inputsCausedLargestError.add(inputPosition);
                    errorPositionOfInput.put(inputPosition, largestErrorPosition);
                }

                double factor = Math.random();
                for (Integer inputPosition : inputsCausedLargestError) {
                    float unitResponse = unitResponses[inputPosition][errorPositionOfInput.get(inputPosition)];

                    // unitResponse is too dark or didn't have any effect. Don't change it in this way.
                    if (unitResponse == 0) continue;

                    if (inputsCausedLargestError.size() == 0) continue;

                    // extra weight on the error if there is multiple errors in parallel with e.g. too large output.
                    // We don't know which inputs are large and which inputs are correct in that case,
                    // so we must better try to change all of them in the best way.
                    int errorCount = inputsCausedLargestError.size();

                    // The correction is the error divided by the unit response, spread over the
                    // responsible inputs and scaled by a random factor in [0, 1).
                    candidate[inputPosition] = (float) Math.max(maxClampValue, candidate[inputPosition] + factor * largestError / unitResponse / errorCount);
                }

                // also add some noise on all to get some variations and not stuck at local minimas
                if (Math.random() < 0.5f) {
                    double slide = candidateParentAverage * (Math.random() - 0.5f);
                    for (int i = 0; i < candidate.length; i++) {
                        candidate[i] = (float) Math.max(maxClampValue, candidate[i] + slide);
                    }
                }
            } else {
                mutateType = 7;
                // find out which outputs that failed/got the highest error,
                // then increase/decrease source powers relatively to how the source affected the positive/negative errors
                int largestErrorIndex = 0;
                float largestError = 0.0f;
                float[] outputs = problem.calculate(candidate);
                for (int i = 0; i < correctResult.length; i++) {
                    float error = correctResult[i] - outputs[i];
                    if (Math.abs(error) > Math.abs(largestError)) {
                        largestError = error;
                        largestErrorIndex = i;
                    }
                }

                // check which source probably was responsible for this error (with greatest unitResponse)
                int bestSourcePosition = 0;
                float unitResponse = 0;
                for (int j = 0; j < unitResponses.length; j++) {
                    if (unitResponses[j][largestErrorIndex] > unitResponse) {
                        unitResponse = unitResponses[j][largestErrorIndex];
                        bestSourcePosition = j;
                    }
                }

                // unitResponse is too dark or didn't have any effect. Don't change it in this way.
                if (unitResponse != 0) {
                    // For a linear problem this step removes the error at that output exactly. For
                    // example, error 2 with unit response 0.5 adds 4 to the input.
                    candidate[bestSourcePosition]  = Math.max(maxClampValue, candidate[bestSourcePosition] + largestError / unitResponse);
                }
            }
        }
        float error = calculateError(problem.calculate(candidate));
        // the mutate type is stored as breedingType and the breeding type as mutateType
        return new Candidate(candidate, error, mutateType, breedingType);
    }

    /**
     * Scales values so the summed absolute outputs match the summed absolute targets. For example,
     * outputs summing to 40 against targets summing to 20 halve every value.
     */
    private void normalise(float[] values) {
        float[] outputs = problem.calculate(values);
        float outputSum = ArrayUtils.sum(ArrayUtils.abs(outputs));
        float correctResultSum = ArrayUtils.sum(ArrayUtils.abs(correctResult));
        float relation = correctResultSum / outputSum;
        // When the output sum is zero, the ratio is infinite or NaN, and the values are left
        // unchanged.
        if (Float.isNaN(relation) || Float.isInfinite(relation)) return;
        for (int i = 0; i < values.length; i++) {
            values[i] *= relation;
        }
    }


    static class Candidate implements Comparable<Candidate> {
        float error;
        float[] values;
        int breedingType = 0;
        int mutateType = 0;  // for debug

        public Candidate(float[] candidate, float error, int breedingType, int mutateType) {
            this.values = candidate;
            this.error = error;
            this.breedingType = breedingType;
            this.mutateType = mutateType;
            // Only reports invalid values. The candidate is still created and used.
            for (int i = 0; i < candidate.length; i++) {
                if (Float.isInfinite(candidate[i]) || Float.isNaN(candidate[i])) {
                    System.err.println("generated infinite or nan. BreedingType=" + breedingType + " MutateType=" + mutateType);
                    break;
                }
            }
        }

        public int compareTo(Candidate o) {
            // Errors are sums of squares and so are non-negative. For non-negative floats the raw
            // bit patterns order the same way as the values, and their difference fits in an int.
            return Float.floatToIntBits(this.error) - Float.floatToIntBits(o.error);

        }

        @Override
        public String toString() {
            return "Candidate{" +
                    "error=" + error +
                    ", values=" + Arrays.toString(values) +
                    ", breedingType=" + breedingType +
                    ", mutateType=" + mutateType +
                    '}';
        }
    }

    public interface Problem {
        float[] createCandidate();

        float[] calculate(float[] values);

        float[] getCorrectResults();
    }

    /**
     * An inner class, so each instance is tied to the GeneticAlgorithmFloats that created it. The
     * solution array is the best candidate's own array, not a copy.
     */
    public class Progress {
        public int generation;
        public float[] solution;  // best solution

        public Progress(int generation, float[] solution) {
            this.generation = generation;
            this.solution = solution;
        }
    }

}
