/*
 * A JLabel painted over a tiled gray and white checkerboard, with the label's own text and icon
 * drawn on top of it.
 */
package no.zenriro.hvrc.utils.swing;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;

public class CheckeredLabel extends JLabel {

    public static BufferedImage createCheckeredImage() {
        return createCheckeredImage(16, new Color(0xB0B0B0), Color.WHITE);
    }

    /**
     * Fills the whole tile dark, then makes the top right and bottom left quadrants light, so
     * tiling it gives alternating squares; the default size of 16 makes each square 8 pixels.
     */
    public static BufferedImage createCheckeredImage(int size, Color dark, Color light) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(dark);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(light);
        g.fillRect(size / 2, 0, size / 2, size / 2);
        g.fillRect(0, size / 2, size / 2, size / 2);
        return image;
    }

    @Override
    public void paintComponent(Graphics g) {
        // The tile is rebuilt on each paint, and it covers the whole label before
        // super.paintComponent draws the text and icon.
        BufferedImage bufferedImage = createCheckeredImage();
        TexturePaint patternPaint = new TexturePaint(bufferedImage, new Rectangle2D.Double(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight()));
        Graphics2D g2d = (Graphics2D) g;
        g2d.setPaint(patternPaint);
        g2d.fillRect(0, 0, getWidth(), getHeight());
        super.paintComponent(g);
    }
}
