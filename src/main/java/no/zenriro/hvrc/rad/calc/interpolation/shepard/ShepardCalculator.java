package no.zenriro.hvrc.rad.calc.interpolation.shepard;

import java.util.List;

import no.zenriro.hvrc.rad.calc.interpolation.InterpolationCalculator;
import no.zenriro.hvrc.rad.calc.interpolation.MeasuredRadData;

/**
 * Modified Shepard interpolation (Franke and Little): the nearest measurements are weighted by
 * ((R - d) / (R d))^2, where R reaches just past the farthest of them, so far measurements fade
 * out smoothly.
 */
public class ShepardCalculator extends InterpolationCalculator {

    private static final int NEIGHBOURS = 10;

    public ShepardCalculator(List<MeasuredRadData> measurements) {
        setMeasurements(measurements);
    }

    @Override
    protected double interpolate(double x, double y, double z) {
        int[] n = nearest(x, y, z, NEIGHBOURS + 1);
        if (n.length == 1) {
            return values[n[0]];
        }
        double radius = distance(n[n.length - 1], x, y, z);
        double sum = 0, weights = 0;
        for (int i = 0; i < n.length - 1; i++) {
            double d = distance(n[i], x, y, z);
            if (d == 0) {
                return values[n[i]];
            }
            double w = (radius - d) / (radius * d);
            w *= w;
            sum += w * values[n[i]];
            weights += w;
        }
        // All neighbours as far as the radius (equidistant points) weigh alike.
        return weights > 0 ? sum / weights : values[n[0]];
    }
}
