/*
 * Builds three 4x4 tile paints once, when the class loads: a gray diagonal line for walls, and a
 * centred 2x2 light-gray square for windows and for doors, which use the same pattern. Each anchor
 * rectangle matches the tile size, so the pattern repeats every 4 units of user space.
 */
package no.zenriro.hvrc.create.layouttool.room.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Paint;
import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

public class WallPaint {
	public static final Paint WALL;
	public static final Paint WINDOW;
	public static final Paint DOOR;

	static {
		BufferedImage bi = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
		Graphics g = bi.getGraphics();
		g.setColor(Color.GRAY);
		// The line runs past the 4x4 image and is clipped to the pixels (0,0) through (3,3).
		g.drawLine(0, 0, 10, 10);
		WALL = new TexturePaint(bi, new Rectangle2D.Float(0, 0, bi.getWidth(), bi.getHeight()));
		
		BufferedImage bi1 = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
		Graphics g1 = bi1.getGraphics();
		g1.setColor(Color.LIGHT_GRAY);
		g1.fillRect(1, 1, 2, 2);
		WINDOW = new TexturePaint(bi1, new Rectangle2D.Float(0, 0, bi1.getWidth(), bi1.getHeight()));
		
		BufferedImage bi2 = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
		Graphics g2 = bi2.getGraphics();
		g2.setColor(Color.LIGHT_GRAY);
		g2.fillRect(1, 1, 2, 2);
		DOOR = new TexturePaint(bi2, new Rectangle2D.Float(0, 0, bi2.getWidth(), bi2.getHeight()));
	}

}
