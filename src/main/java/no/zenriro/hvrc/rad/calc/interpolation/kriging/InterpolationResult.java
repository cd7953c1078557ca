package no.zenriro.hvrc.rad.calc.interpolation.kriging;

/**
 * An interpolated value and the variance of its estimate.
 */
public class InterpolationResult {

    /**
     * Which part of the result a calculator hands out.
     */
    public enum Type {
        RESULT,
        VARIANCE,
        STANDARD_DEVIATION
    }

    public final double value;
    public final double variance;

    public InterpolationResult(double value, double variance) {
        this.value = value;
        this.variance = variance;
    }

    public double get(Type type) {
        switch (type) {
            case VARIANCE:
                return variance;
            case STANDARD_DEVIATION:
                return Math.sqrt(Math.max(0, variance));
            default:
                return value;
        }
    }
}
