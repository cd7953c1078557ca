package no.zenriro.hvrc.rad.dosim.utils;

/**
 * Dose accumulated from dose rates sampled at points in time. times are in milliseconds, rates in
 * a unit per hour; the rate of sample i holds over the time since sample i - 1, so the first
 * sample adds nothing. The result is in the rate's unit times hours.
 */
public class DoseIntegrator {
    private static final double MILLIS_PER_HOUR = 3600e3;
    public final long[] times;
    public final float[] doseRates;

    public DoseIntegrator(long[] times, float[] doseRates) {
        if (times.length != doseRates.length) {
            throw new IllegalArgumentException("one dose rate per time is needed");
        }
        this.times = times;
        this.doseRates = doseRates;
    }

    /**
     * Dose over the whole series.
     */
    public double integrate() {
        return times.length == 0 ? 0 : integrate(times[0], times[times.length - 1]);
    }

    /**
     * Dose between two times; parts of the series outside them are left out.
     */
    public double integrate(long from, long to) {
        double dose = 0;
        for (int i = 1; i < times.length; i++) {
            long start = Math.max(from, times[i - 1]);
            long end = Math.min(to, times[i]);
            if (end > start) {
                dose += doseRates[i] * ((end - start) / MILLIS_PER_HOUR);
            }
        }
        return dose;
    }
}
