package no.zenriro.hvrc.rad.calc.interpolation.kriging;

import java.util.List;

import no.zenriro.hvrc.rad.calc.interpolation.InterpolationCalculator;
import no.zenriro.hvrc.rad.calc.interpolation.MeasuredRadData;
import no.zenriro.hvrc.rad.calc.interpolation.distribution.DistributionFunction;

/**
 * Kriging over the nearest measurements of each point, with the distribution function as the
 * correlation model, no nugget (so measured values are met exactly), the mean distance between
 * neighbouring measurements as range and the variance of all measured values as sill. Universal
 * kriging adds a linear drift in each axis along which the neighbours spread.
 */
public class KrigingInterpolationCalculator extends InterpolationCalculator {

    public InterpolationResult.Type outputType = InterpolationResult.Type.RESULT;
    private final KrigingType type;
    private DistributionFunction distributionFunction = DistributionFunction.NORMAL;
    private int numNeighbours = 8;
    private double range;
    private double sill;

    public KrigingInterpolationCalculator(KrigingType type) {
        this.type = type;
    }

    public void setDistributionFunction(DistributionFunction distributionFunction) {
        this.distributionFunction = distributionFunction;
    }

    public void setNumNeighbours(int numNeighbours) {
        this.numNeighbours = numNeighbours;
        range = meanNeighbourDistance(numNeighbours);
    }

    @Override
    public void setMeasurements(List<MeasuredRadData> measurements) {
        super.setMeasurements(measurements);
        range = meanNeighbourDistance(numNeighbours);
        double mean = 0, square = 0;
        for (double v : values) {
            mean += v;
            square += v * v;
        }
        sill = values.length > 0 ? square / values.length - (mean / values.length) * (mean / values.length) : 0;
    }

    @Override
    protected double interpolate(double x, double y, double z) {
        return estimate(x, y, z).get(outputType);
    }

    public InterpolationResult estimate(double x, double y, double z) {
        int[] n = nearest(x, y, z, numNeighbours);
        // Drift terms are the coordinates relative to the point, in units of the range; an axis
        // along which the neighbours do not spread has no drift term.
        double[][] drift = new double[3][];
        int driftCount = 0;
        if (type == KrigingType.UNIVERSAL_KRIGING) {
            double[][] axes = { xs, ys, zs };
            double[] p = { x, y, z };
            for (int a = 0; a < 3; a++) {
                double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
                double[] d = new double[n.length];
                for (int i = 0; i < n.length; i++) {
                    d[i] = (axes[a][n[i]] - p[a]) / range;
                    min = Math.min(min, d[i]);
                    max = Math.max(max, d[i]);
                }
                if (max - min > 1e-6) {
                    drift[driftCount++] = d;
                }
            }
        }
        int size = n.length + 1 + driftCount;
        double[][] m = new double[size][size];
        double[] rhs = new double[size];
        for (int i = 0; i < n.length; i++) {
            for (int j = 0; j < n.length; j++) {
                m[i][j] = distributionFunction.evaluate(distance(n[j], xs[n[i]], ys[n[i]], zs[n[i]]), range);
            }
            m[i][n.length] = m[n.length][i] = 1;
            for (int k = 0; k < driftCount; k++) {
                m[i][n.length + 1 + k] = m[n.length + 1 + k][i] = drift[k][i];
            }
            rhs[i] = distributionFunction.evaluate(distance(n[i], x, y, z), range);
        }
        // The drift terms are 0 at the point itself.
        rhs[n.length] = 1;
        double[] c0 = rhs.clone();
        double[] w = solve(m, rhs);
        if (w == null) {
            // Measurements at the same place give no unique weights; the nearest one is used.
            return new InterpolationResult(values[n[0]], sill);
        }
        double value = 0, covariance = 0;
        for (int i = 0; i < n.length; i++) {
            value += w[i] * values[n[i]];
        }
        for (int i = 0; i < size; i++) {
            covariance += w[i] * c0[i];
        }
        return new InterpolationResult(value, sill * Math.max(0, 1 - covariance));
    }
}
