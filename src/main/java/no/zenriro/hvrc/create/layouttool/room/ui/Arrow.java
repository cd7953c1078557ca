/*
 * Fills a polygon given by integer point arrays under its own affine transform, then puts back the
 * previous graphics transform so later drawing is not shifted or rotated by the arrow's placement.
 */
package no.zenriro.hvrc.create.layouttool.room.ui;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

@SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "This is not an issue")
public class Arrow {
	private AffineTransform affineTransform;
	private int[] xPoints;
	private int[] yPoints;

	public Arrow(AffineTransform affineTransform, int[] xPoints, int[] yPoints) {
		this.affineTransform = affineTransform;
		this.xPoints = xPoints;
		this.yPoints = yPoints;
	}

	public void paint(Graphics2D g2d, Color color) {
		// Saving the current transform first lets the arrow's transform be composed onto it and
		// undone afterwards.
		AffineTransform temp = g2d.getTransform();
		g2d.transform(affineTransform);
		g2d.setColor(color);
		g2d.fillPolygon(xPoints, yPoints, xPoints.length);
		g2d.setTransform(temp);
	}

}
