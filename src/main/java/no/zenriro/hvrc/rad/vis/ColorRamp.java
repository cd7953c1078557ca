package no.zenriro.hvrc.rad.vis;

import java.util.Arrays;

import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Color4f;

/**
 * Maps a value (for example a dose rate) to a colour. The ramp holds ascending levels, each with
 * the colour used from that level up to the next one. Values below the first level get the first
 * colour with alpha 0, so they can be left out.
 */
public class ColorRamp {
    private final float[] levels;
    private final Color4f[] colors;

    /**
     * Traffic lights over 0.01, 0.1 and 1.
     */
    public ColorRamp() {
        this(new float[] {0.01f, 0.1f, 1f}, new Color4f[] {
                new Color4f(0, 1, 0, 1), new Color4f(1, 1, 0, 1), new Color4f(1, 0, 0, 1)});
    }

    /**
     * @param levels ascending values, at least one
     * @param colors one colour per level
     */
    public ColorRamp(float[] levels, Color4f[] colors) {
        if (levels.length == 0 || levels.length != colors.length) {
            throw new IllegalArgumentException("need one colour per level and at least one level");
        }
        this.levels = levels.clone();
        this.colors = new Color4f[colors.length];
        for (int i = 0; i < colors.length; i++) {
            this.colors[i] = new Color4f(colors[i]);
        }
    }

    public int getLevelCount() {
        return levels.length;
    }

    public float getLevel(int i) {
        return levels[i];
    }

    public Color4f getLevelColor(int i) {
        return new Color4f(colors[i]);
    }

    /**
     * Index of the highest level not above value, or -1 below the first level.
     */
    public int getLevelIndex(float value) {
        int i = levels.length - 1;
        while (i >= 0 && value < levels[i]) {
            i--;
        }
        return i;
    }

    /**
     * The colour of the level range holding value.
     */
    public Color3f getColor(float value) {
        Color4f c = getColorWithAlpha(value);
        return new Color3f(c.x, c.y, c.z);
    }

    /**
     * The colour of the level range holding value; below the first level alpha is 0.
     */
    public Color4f getColorWithAlpha(float value) {
        int i = getLevelIndex(value);
        if (i < 0) {
            Color4f c = new Color4f(colors[0]);
            c.w = 0;
            return c;
        }
        return new Color4f(colors[i]);
    }

    /**
     * Blends between the colours of the two levels around value, on a log scale when both are
     * positive. Outside the levels the end colours are used; below the first level alpha is 0.
     */
    public Color4f getInterpolatedColorWithAlpha(float value) {
        int i = getLevelIndex(value);
        if (i < 0) {
            return getColorWithAlpha(value);
        }
        if (i == levels.length - 1) {
            return new Color4f(colors[i]);
        }
        float a = levels[i], b = levels[i + 1];
        float f = a > 0 ? (float) (Math.log(value / a) / Math.log(b / a)) : (value - a) / (b - a);
        Color4f c = new Color4f();
        c.interpolate(colors[i], colors[i + 1], Math.max(0, Math.min(1, f)));
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ColorRamp r && Arrays.equals(levels, r.levels) && Arrays.equals(colors, r.colors);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(levels) * 31 + Arrays.hashCode(colors);
    }

    @Override
    public String toString() {
        return "ColorRamp" + Arrays.toString(levels);
    }
}
