package no.zenriro.hvrc.rad.vis;

import java.awt.Color;

import org.jogamp.vecmath.Color4f;

/**
 * Builds colour ramps from their recipes. Levels step down from the range limit by the level
 * factor, so the default factor 10 gives one level per decade.
 */
public class ColorRampBuilder {

    public static ColorRampConfigurator createTrafficLights() {
        return new ColorRampConfigurator(ColorRampConfigurator.Scheme.TRAFFIC_LIGHTS, 1f, 3, 10f);
    }

    public static ColorRampConfigurator createSpectrum() {
        return new ColorRampConfigurator(ColorRampConfigurator.Scheme.SPECTRUM, 1f, 6, 10f);
    }

    public static ColorRamp build(ColorRampConfigurator c) {
        int n = c.scheme == ColorRampConfigurator.Scheme.TRAFFIC_LIGHTS ? 3 : Math.max(1, c.levelCount);
        float factor = c.levelFactor > 1 ? c.levelFactor : 10f;
        float top = c.rangeLimit > 0 ? c.rangeLimit : 1f;
        float[] levels = new float[n];
        Color4f[] colors = new Color4f[n];
        for (int i = 0; i < n; i++) {
            levels[i] = (float) (top / Math.pow(factor, n - 1 - i));
            float f = n == 1 ? 1 : i / (float) (n - 1);
            colors[i] = switch (c.scheme) {
                case TRAFFIC_LIGHTS -> i == 0 ? new Color4f(0, 1, 0, 1) : i == 1 ? new Color4f(1, 1, 0, 1) : new Color4f(1, 0, 0, 1);
                case GRAYSCALE -> new Color4f(f, f, f, 1);
                default -> hue(f);
            };
        }
        return new ColorRamp(levels, colors);
    }

    /**
     * Blue at 0 through green and yellow to red at 1.
     */
    static Color4f hue(float f) {
        Color c = Color.getHSBColor((1 - f) * 2 / 3f, 1, 1);
        return new Color4f(c.getRed() / 255f, c.getGreen() / 255f, c.getBlue() / 255f, 1);
    }
}
