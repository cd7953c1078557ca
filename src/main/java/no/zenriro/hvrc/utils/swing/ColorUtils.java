/*
 * Color arithmetic helpers that clamp each channel to 0..255, so results saturate instead of
 * making the Color constructor throw.
 */
package no.zenriro.hvrc.utils.swing;

import java.awt.Color;

import no.zenriro.hvrc.utils.util.MathUtils;

public class ColorUtils {
    
    public static Color create(int r, int g, int b) {
        int R = MathUtils.clamp(r, 0, 255);
        int G = MathUtils.clamp(g, 0, 255);
        int B = MathUtils.clamp(b, 0, 255);
        return new Color(R, G, B);
    }
    
    /**
     * Each channel is multiplied and truncated before the clamp: red 200 times 1.5 gives 300,
     * stored as 255.
     */
    public static Color scale(Color color, float a) {
        return create(
            (int)(color.getRed() * a),
            (int)(color.getGreen() * a),
            (int)(color.getBlue() * a));
    }
    
    public static Color add(Color color, int a) {
        return create(
            color.getRed() + a,
            color.getGreen() + a,
            color.getBlue() + a);
    }
    
    public static Color add(Color color, int r, int g, int b) {
        return create(
            color.getRed() + r,
            color.getGreen() + g,
            color.getBlue() + b);
    }    
    
    /**
     * A t of 0 gives c1 and a t of 1 gives c2; red 100 to 200 at t 0.25 gives 125, and a t outside
     * 0..1 extrapolates, then clamps.
     */
    public static Color interpolate(float t, Color c1, Color c2) {
        return create(
            (int)(c1.getRed() + t * (c2.getRed() - c1.getRed())),
            (int)(c1.getGreen() + t * (c2.getGreen() - c1.getGreen())),
            (int)(c1.getBlue() + t * (c2.getBlue() - c1.getBlue())));
    }
}
