/*
 * Holds the editable settings of a colour map and turns them into a ColorRamp whose levelCount
 * values run from minimum to maximum, each paired with the palette colour at its fraction of the
 * range. clone copies the five fields and equals compares them, so a clone equals its source.
 */
package no.zenriro.hvrc.rad.vis.colormap;

import no.zenriro.hvrc.rad.vis.ColorRamp;

import org.jogamp.vecmath.Color4f;

/**
 * A named colour map sampled into a ramp of levels spread evenly (or logarithmically) between a
 * minimum and a maximum value. The public fields are what the property editor shows.
 */
public class ColorMap implements Cloneable {
    public enum Palette {
        JET, HOT, COOL, GRAY
    }

    public Palette palette = Palette.JET;
    public float minimum = 0.001f;
    public float maximum = 1f;
    public int levelCount = 8;
    public boolean logarithmic = true;

    public ColorMap() {
    }

    public ColorMap(Palette palette, float minimum, float maximum, int levelCount, boolean logarithmic) {
        this.palette = palette;
        this.minimum = minimum;
        this.maximum = maximum;
        this.levelCount = levelCount;
        this.logarithmic = logarithmic;
    }

    public ColorRamp createColorRamp() {
        // A levelCount of zero or less still yields a one-level ramp.
        int n = Math.max(1, levelCount);
        // Logarithmic spacing needs a positive ratio of the bounds, so it falls back to linear
        // unless both are above zero.
        boolean log = logarithmic && minimum > 0 && maximum > 0;
        float[] levels = new float[n];
        Color4f[] colors = new Color4f[n];
        for (int i = 0; i < n; i++) {
            // A single level gets f = 1, so its level is maximum and its colour the palette's top
            // colour.
            float f = n == 1 ? 1 : i / (float) (n - 1);
            // With the defaults (0.001 to 1, 8 levels, logarithmic) level i is 0.001 * 1000^(i/7),
            // from 0.001 at i = 0 to 1 at i = 7; linear spacing over 0 to 1 steps by 1/7.
            levels[i] = log ? (float) (minimum * Math.pow(maximum / minimum, f)) : minimum + f * (maximum - minimum);
            colors[i] = getColor(palette, f);
        }
        return new ColorRamp(levels, colors);
    }

    /**
     * The palette's colour at f in 0..1.
     */
    public static Color4f getColor(Palette palette, float f) {
        switch (palette) {
            case HOT:
                // Red ramps up over the first third, green over the second, blue over the last; f
                // = 0.5 gives (1, 0.5, 0).
                return new Color4f(clamp(3 * f), clamp(3 * f - 1), clamp(3 * f - 2), 1);
            case COOL:
                return new Color4f(f, 1 - f, 1, 1);
            case GRAY:
                return new Color4f(f, f, f, 1);
            default:
                // Three clamped tents offset by a quarter of the range: f = 0 gives (0, 0, 0.5), f
                // = 0.5 gives (0.5, 1, 0.5), f = 1 gives (0.5, 0, 0).
                return new Color4f(clamp(1.5f - Math.abs(4 * f - 3)), clamp(1.5f - Math.abs(4 * f - 2)), clamp(1.5f - Math.abs(4 * f - 1)), 1);
        }
    }

    private static float clamp(float v) {
        return Math.max(0, Math.min(1, v));
    }

    @Override
    public ColorMap clone() {
        return new ColorMap(palette, minimum, maximum, levelCount, logarithmic);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ColorMap c && c.palette == palette && c.minimum == minimum && c.maximum == maximum
                && c.levelCount == levelCount && c.logarithmic == logarithmic;
    }

    @Override
    public int hashCode() {
        // logarithmic is left out of the hash, which still keeps equal maps at equal hashes.
        return palette.hashCode() * 31 + Float.hashCode(minimum) * 17 + Float.hashCode(maximum) + levelCount;
    }

    @Override
    public String toString() {
        return palette + " " + minimum + ".." + maximum;
    }
}
