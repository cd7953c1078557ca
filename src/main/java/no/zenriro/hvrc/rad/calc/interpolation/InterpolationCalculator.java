package no.zenriro.hvrc.rad.calc.interpolation;

import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.rad.calc.RadiationCalculator;
import no.zenriro.hvrc.utils.kdtree.KDTree;
import no.zenriro.hvrc.utils.kdtree.KDTreePoint;

import org.jogamp.vecmath.Point3f;

/**
 * Base of the calculators that interpolate between measurements: holds the measurements and finds
 * the nearest of them to a point.
 */
public abstract class InterpolationCalculator implements RadiationCalculator {

    protected double[] xs = new double[0];
    protected double[] ys = new double[0];
    protected double[] zs = new double[0];
    protected double[] values = new double[0];
    private KDTree tree;

    public void setMeasurements(List<MeasuredRadData> measurements) {
        int n = measurements.size();
        xs = new double[n];
        ys = new double[n];
        zs = new double[n];
        values = new double[n];
        List<KDTreePoint> points = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            MeasuredRadData m = measurements.get(i);
            xs[i] = m.position.x;
            ys[i] = m.position.y;
            zs[i] = m.position.z;
            values[i] = m.value;
            points.add(new KDTreePoint(new Point3f(m.position), i));
        }
        tree = new KDTree(points);
    }

    /**
     * Without measurements every point gets 0.
     */
    @Override
    public float[] getRadiation(float[] coords) {
        float[] result = new float[coords.length / 3];
        if (values.length > 0) {
            for (int i = 0; i < result.length; i++) {
                result[i] = (float) interpolate(coords[i * 3], coords[i * 3 + 1], coords[i * 3 + 2]);
            }
        }
        return result;
    }

    /**
     * Called with at least one measurement.
     */
    protected abstract double interpolate(double x, double y, double z);

    protected double distance(int i, double x, double y, double z) {
        double dx = xs[i] - x, dy = ys[i] - y, dz = zs[i] - z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * The indices of the k measurements nearest to the point (all of them when there are fewer),
     * nearest first.
     */
    protected int[] nearest(double x, double y, double z, int k) {
        List<KDTreePoint> found = tree.nearestNeighbours(new Point3f((float) x, (float) y, (float) z), Math.max(1, Math.min(k, values.length)), false);
        int[] result = new int[found.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (Integer) found.get(i).data;
        }
        return result;
    }

    /**
     * The mean distance from each measurement to its k-th nearest other measurement, a length that
     * follows how densely the measurements lie; 1 when there is only one measurement.
     */
    protected double meanNeighbourDistance(int k) {
        if (values.length < 2) {
            return 1;
        }
        int kk = Math.min(k, values.length - 1);
        double sum = 0;
        for (int i = 0; i < values.length; i++) {
            int[] n = nearest(xs[i], ys[i], zs[i], kk + 1);
            sum += distance(n[n.length - 1], xs[i], ys[i], zs[i]);
        }
        double mean = sum / values.length;
        return mean > 0 ? mean : 1;
    }

    /**
     * Solves a x = b by Gaussian elimination with partial pivoting; null when the matrix is
     * singular. The arguments are overwritten.
     */
    protected static double[] solve(double[][] a, double[] b) {
        int n = b.length;
        for (int c = 0; c < n; c++) {
            int p = c;
            for (int r = c + 1; r < n; r++) {
                if (Math.abs(a[r][c]) > Math.abs(a[p][c])) {
                    p = r;
                }
            }
            if (Math.abs(a[p][c]) < 1e-12) {
                return null;
            }
            double[] tr = a[c]; a[c] = a[p]; a[p] = tr;
            double tb = b[c]; b[c] = b[p]; b[p] = tb;
            for (int r = c + 1; r < n; r++) {
                double f = a[r][c] / a[c][c];
                for (int k = c; k < n; k++) {
                    a[r][k] -= f * a[c][k];
                }
                b[r] -= f * b[c];
            }
        }
        double[] x = new double[n];
        for (int r = n - 1; r >= 0; r--) {
            double s = b[r];
            for (int k = r + 1; k < n; k++) {
                s -= a[r][k] * x[k];
            }
            x[r] = s / a[r][r];
        }
        return x;
    }
}
