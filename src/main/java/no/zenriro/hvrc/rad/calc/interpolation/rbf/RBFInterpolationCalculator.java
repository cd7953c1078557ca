package no.zenriro.hvrc.rad.calc.interpolation.rbf;

import java.util.List;

import no.zenriro.hvrc.rad.calc.interpolation.InterpolationCalculator;
import no.zenriro.hvrc.rad.calc.interpolation.MeasuredRadData;
import no.zenriro.hvrc.rad.calc.interpolation.distribution.DistributionFunction;

/**
 * Radial basis function interpolation over the nearest measurements of each point. The basis
 * radius is the radius scale itself, or, when optimised, the radius scale times the mean distance
 * between neighbouring measurements. The means-bias modifier fits the deviations from the
 * neighbours' mean, so values far from all measurements tend to that mean instead of to 0.
 */
public class RBFInterpolationCalculator extends InterpolationCalculator {

    private DistributionFunction distributionFunction = DistributionFunction.NORMAL;
    private int numNeighbours = 8;
    private float radiusScale = 1;
    private boolean optimize = true;
    private boolean computeMeansBiasModifier = false;
    private double radius = -1;

    public void setDistributionFunction(DistributionFunction distributionFunction) {
        this.distributionFunction = distributionFunction;
    }

    public void setNumNeighbours(int numNeighbours) {
        this.numNeighbours = numNeighbours;
        radius = -1;
    }

    public void setRadiusScaleParam(float radiusScale) {
        this.radiusScale = radiusScale;
        radius = -1;
    }

    public void setOptimizeParam(boolean optimize) {
        this.optimize = optimize;
        radius = -1;
    }

    public void setComputeMeansBiasModifier(boolean computeMeansBiasModifier) {
        this.computeMeansBiasModifier = computeMeansBiasModifier;
    }

    @Override
    public void setMeasurements(List<MeasuredRadData> measurements) {
        super.setMeasurements(measurements);
        radius = -1;
    }

    private synchronized double getRadius() {
        if (radius < 0) {
            radius = optimize ? radiusScale * meanNeighbourDistance(numNeighbours) : radiusScale;
        }
        return radius;
    }

    @Override
    protected double interpolate(double x, double y, double z) {
        double r = getRadius();
        int[] n = nearest(x, y, z, numNeighbours);
        double mean = 0;
        if (computeMeansBiasModifier) {
            for (int i : n) {
                mean += values[i];
            }
            mean /= n.length;
        }
        double[][] a = new double[n.length][n.length];
        double[] b = new double[n.length];
        for (int i = 0; i < n.length; i++) {
            for (int j = 0; j < n.length; j++) {
                a[i][j] = distributionFunction.evaluate(distance(n[j], xs[n[i]], ys[n[i]], zs[n[i]]), r);
            }
            b[i] = values[n[i]] - mean;
        }
        double[] w = solve(a, b);
        if (w == null) {
            // Measurements at the same place give no unique fit; the nearest one is used.
            return values[n[0]];
        }
        double sum = mean;
        for (int i = 0; i < n.length; i++) {
            sum += w[i] * distributionFunction.evaluate(distance(n[i], x, y, z), r);
        }
        return sum;
    }
}
