package no.zenriro.hvrc.rad.calc.interpolation.distribution;

/**
 * Radial functions of a distance scaled by a radius: 1 at distance 0, falling towards 0 further
 * out. They weight neighbours, act as radial basis functions and as kriging correlations; all are
 * positive definite in three dimensions.
 */
public enum DistributionFunction {
    /**
     * exp(-r^2 / 2), the normal distribution's shape.
     */
    NORMAL {
        @Override
        public double evaluate(double r) {
            return Math.exp(-0.5 * r * r);
        }
    },
    /**
     * exp(-r).
     */
    EXPONENTIAL {
        @Override
        public double evaluate(double r) {
            return Math.exp(-r);
        }
    },
    /**
     * 1 / sqrt(1 + r^2).
     */
    INVERSE_MULTIQUADRIC {
        @Override
        public double evaluate(double r) {
            return 1 / Math.sqrt(1 + r * r);
        }
    },
    /**
     * (1 - r)^4 (4r + 1) inside r < 1 and 0 outside.
     */
    WENDLAND {
        @Override
        public double evaluate(double r) {
            return r >= 1 ? 0 : Math.pow(1 - r, 4) * (4 * r + 1);
        }
    };

    /**
     * @param r the distance divided by the radius, not negative
     */
    public abstract double evaluate(double r);

    public double evaluate(double distance, double radius) {
        return evaluate(distance / radius);
    }
}
