package no.zenriro.hvrc.rad.dosim.utils;

import java.util.function.DoubleUnaryOperator;

/**
 * Finds the scale of the activities that makes a calculated value match a measured one.
 */
public class ActivityFromMeasurement {

    /**
     * Searches the scale s >= 0 with doseRate(s) == target, for a dose rate that grows with s.
     * The upper bound is doubled until it passes the target, then the bracket is halved; every
     * evaluation counts against iterations.
     *
     * @return the best scale found; 0 when the target is not above doseRate(0)
     */
    public static double search(DoubleUnaryOperator doseRate, double target, int iterations) {
        double lo = 0, hi = 1;
        double atLo = doseRate.applyAsDouble(lo);
        if (target <= atLo) {
            return 0;
        }
        int used = 1;
        while (doseRate.applyAsDouble(hi) < target && used < iterations) {
            lo = hi;
            hi *= 2;
            used++;
        }
        for (; used < iterations; used++) {
            double mid = (lo + hi) / 2;
            if (doseRate.applyAsDouble(mid) < target) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return (lo + hi) / 2;
    }
}
