/*
 * Paints a 256 by 256 image with a black radial gradient whose alpha fades outward from the
 * centre, and loads it as a Java3D texture for the blob shadows.
 */
package no.zenriro.hvrc.create.util.viewer.shadows;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import org.jogamp.java3d.Texture;
import org.jogamp.java3d.utils.image.TextureLoader;

public class GradientTexture {

	public static Texture createGradientTexture() {
		// create gradient
		Point2D.Float center = new Point2D.Float(128, 128);
		// The radius equals the image width, so fractions are measured against 256 pixels: alpha
		// is 2 at the edge midpoints (fraction 0.5) and reaches 0 only beyond 153.6 pixels, near
		// the corners.
		float radius = 256;
		// fractions and colors has to match
		float[] dist = {0.0f, 0.2f, 0.25f, 0.3f, 0.35f, 0.4f, 0.45f, 0.5f, 0.6f, 1.0f};
		Color[] colors = {
				new Color(0,0,0,160), new Color(0,0,0,160), new Color(0,0,0,128), new Color(0,0,0,64), new Color(0,0,0,32), new Color(0,0,0,16), new Color(0,0,0,4), new Color(0,0,0,2), new Color(0,0,0,0), new Color(0,0,0,0)};
		RadialGradientPaint paint = new RadialGradientPaint(center, radius, dist, colors);
		
		// draw the gradient on a image
		BufferedImage gradientImage = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
		Graphics2D ig2 = (Graphics2D)gradientImage.getGraphics();
		try {
			ig2.setPaint(paint);
			ig2.fillRect(0, 0, 256, 256);		
		} finally {
			// Runs even if painting throws, so the graphics context is always released.
			ig2.dispose();
		}
		
		// get a Java3D texture
		TextureLoader textureLoader = new TextureLoader(gradientImage);
		return textureLoader.getTexture();
	}
}
