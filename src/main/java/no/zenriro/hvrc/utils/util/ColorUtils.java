package no.zenriro.hvrc.utils.util;

import java.awt.Color;

/**
 * Utility methods for colors.
 */
public final class ColorUtils {

	/**
	 * Returns a contrasting color based on the color given, either dark grey
	 * or greyish white, depending on luminance of the given color
	 * 
	 * @param activeColor
	 *            the color to base the contrasting color on
	 * 
	 * @return the contrasting color
	 */
	public static Color getContrastingGreyscaleColor(final Color activeColor) {
		// Perceived luminance above 0.5 means a light color, so dark grey 35 is returned;
		// otherwise light grey 220 is.
		final int color = (getLuminance(activeColor, true) > 0.5 ? 35 : 220);

		return new Color(color, color, color);
	}

	/**
	 * Returns a contrasting color based on the color given, either black or
	 * white, depending on luminance of the given color.
	 * 
	 * @param activeColor
	 *            the color to base the contrasting color on
	 * 
	 * @return the contrasting color
	 */
	public static Color getContrastingBlackOrWhiteColor(final Color activeColor) {
		return (getLuminance(activeColor, true) > 0.5 ? Color.BLACK : Color.WHITE);
	}

	/**
	 * Converts a {@link Color} to black or white, depending on which has better
	 * contrast, using W3C WCAG 2.0 guidelines.
	 * 
	 * WCAG determines if contrast is sufficient by computing the effective
	 * luminance of given color and determining if this luminance is more
	 * similar to white or to black.
	 * 
	 * @param inputColor
	 *            the input color
	 * 
	 * @return color black or white, depending on which has better contrast,
	 *         using W3C WCAG 2.0
	 */
	public static Color wcag2BlackOrWhite(final Color inputColor) {
		// 0.179 is about where the WCAG contrast ratio (L1+0.05)/(L2+0.05) is the same against
		// black and against white: sqrt(1.05*0.05) - 0.05 ≈ 0.179.
		return getLuminance(inputColor, false) > 0.179 ? Color.BLACK : Color.WHITE;
	}

	/**
	 * Compute the luminance of a given color, either as weighted perceived
	 * luminance, or the official W3C definition used in contrast ratios.
	 * 
	 * @param color
	 *            the color
	 * @param asPerceivedLuminance
	 *            if true, uses weighted perceived luminance, otherwise, uses the
	 *            official W3C definition
	 * 
	 * @return the luminance
	 */
	public static double getLuminance(final Color color, final boolean asPerceivedLuminance) {
		double luminance;

		// Example: pure red (255,0,0) gives 0.299 here and 0.2126 by the W3C formula.
		if (asPerceivedLuminance) {
			// Use simple luminance option:
			luminance = ((0.299 * color.getRed()) + (0.587 * color.getGreen()) + (0.114 * color.getBlue())) / 255.0;
		} else {
			// Use W3C definition (as per WCAG 2.0):
			final double gammaR = color.getRed() / 255.0;
			// Undoes the sRGB transfer curve: low values use the linear segment, and the rest use
			// the 2.4 power.
			final double rsRGB = gammaR <= 0.04045 ? gammaR / 12.92
					: Math.pow((gammaR + 0.055) / 1.055, 2.4);
			final double gammaG = color.getGreen() / 255.0;
			final double gsRGB = gammaG <= 0.04045 ? gammaG / 12.92
					: Math.pow((gammaG + 0.055) / 1.055, 2.4);
			final double gammaB = color.getBlue() / 255.0;
			final double bsRGB = gammaB <= 0.04045 ? gammaB / 12.92
					: Math.pow((gammaB + 0.055) / 1.055, 2.4);
			luminance = (0.2126 * rsRGB) + (0.7152 * gsRGB) + (0.0722 * bsRGB);
		}

		return luminance;
	}
}
