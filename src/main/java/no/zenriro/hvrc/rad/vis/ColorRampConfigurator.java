package no.zenriro.hvrc.rad.vis;

/**
 * Editable recipe of a colour ramp: a scheme, the top of the range and how many levels fill it.
 * The public fields are what the property editor shows.
 */
public class ColorRampConfigurator implements Cloneable {
    public enum Scheme {
        TRAFFIC_LIGHTS, SPECTRUM, GRAYSCALE
    }

    public Scheme scheme = Scheme.TRAFFIC_LIGHTS;
    /**
     * Value of the top level.
     */
    public float rangeLimit = 1f;
    /**
     * Number of levels; traffic lights always have three.
     */
    public int levelCount = 3;
    /**
     * Factor between neighbouring levels; 10 gives one level per decade.
     */
    public float levelFactor = 10f;

    public ColorRampConfigurator() {
    }

    public ColorRampConfigurator(Scheme scheme, float rangeLimit, int levelCount, float levelFactor) {
        this.scheme = scheme;
        this.rangeLimit = rangeLimit;
        this.levelCount = levelCount;
        this.levelFactor = levelFactor;
    }

    public void setRangeLimit(float rangeLimit) {
        this.rangeLimit = rangeLimit;
    }

    public ColorRamp get() {
        return ColorRampBuilder.build(this);
    }

    @Override
    public ColorRampConfigurator clone() {
        return new ColorRampConfigurator(scheme, rangeLimit, levelCount, levelFactor);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ColorRampConfigurator c && c.scheme == scheme && c.rangeLimit == rangeLimit
                && c.levelCount == levelCount && c.levelFactor == levelFactor;
    }

    @Override
    public int hashCode() {
        return scheme.hashCode() * 31 + Float.hashCode(rangeLimit) * 7 + levelCount;
    }

    @Override
    public String toString() {
        return scheme + " " + rangeLimit;
    }
}
