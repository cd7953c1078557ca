/*
 * Estimates a value at each queried point as an inverse distance weighted mean of the measurements
 * that nearest returns for it. The setters change fields that interpolate reads on every call, so
 * a new setting applies from the next point on.
 */
package no.zenriro.hvrc.rad.calc.interpolation.idw;

import no.zenriro.hvrc.rad.calc.interpolation.InterpolationCalculator;
import no.zenriro.hvrc.rad.calc.interpolation.distribution.DistributionFunction;

/**
 * Inverse distance weighting over the nearest measurements within the maximum distance: each
 * weighs f(d / maxDistance) / d^power, with f the distribution function. A point with no
 * measurement in reach gets 0.
 */
public class IDWInterpolationCalculator extends InterpolationCalculator {

    private DistributionFunction distributionFunction = DistributionFunction.NORMAL;
    private double power = 2;
    private int numNeighbours = 5;
    private double maxDistance = Double.MAX_VALUE;

    public void setDistributionFunction(DistributionFunction distributionFunction) {
        this.distributionFunction = distributionFunction;
    }

    public void setPower(double power) {
        this.power = power;
    }

    public void setNumNeighbours(int numNeighbours) {
        this.numNeighbours = numNeighbours;
    }

    public void setMaxDistance(double maxDistance) {
        this.maxDistance = maxDistance;
    }

    @Override
    protected double interpolate(double x, double y, double z) {
        double sum = 0, weights = 0;
        for (int i : nearest(x, y, z, numNeighbours)) {
            double d = distance(i, x, y, z);
            // A measurement exactly at the point would give a weight of 1/0, so its own value is
            // returned at once.
            if (d == 0) {
                return values[i];
            }
            if (d <= maxDistance) {
                // Neighbours beyond maxDistance add nothing. Example with power 2, maxDistance 10
                // and NORMAL: d = 2 weighs exp(-0.02)/4 ≈ 0.245, and d = 4 weighs exp(-0.08)/16 ≈
                // 0.058.
                double w = distributionFunction.evaluate(d, maxDistance) / Math.pow(d, power);
                sum += w * values[i];
                weights += w;
            }
        }
        // When no neighbour is in reach, or when WENDLAND gives 0 at d = maxDistance, the sums
        // stay empty and 0 is returned instead of 0/0.
        return weights > 0 ? sum / weights : 0;
    }
}
