/*
 * Turns on antialiasing for any Graphics2D. It also lazily builds one shared, configured
 * Graphics2D over a 1×1 image; synchronized so that it is created only once.
 */
package no.zenriro.hvrc.create.layouttool.room.ui;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public class GraphicsConfiguration {
	private static Graphics2D g;
	
	public static synchronized Graphics2D getGraphics() {
		if (g == null) {
			g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
			configure(g);
		}
		return g;
	}
	
	public static void configure(Graphics2D g2d) {
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	}
}
