/*
 * Sizes the legend by measuring every label with the font metrics of a throwaway 1x1 image. It
 * then paints a translucent black background and puts the unit on the top line. Below that comes
 * one row per ramp level, with level 0 at the bottom.
 */
package no.zenriro.hvrc.rad.vis.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.text.NumberFormat;

import no.zenriro.hvrc.rad.vis.ColorRamp;

import org.jogamp.vecmath.Color4f;

/**
 * A legend of a colour ramp: one coloured box per level, highest on top, each labelled with the
 * level value, and the unit above them.
 */
public class ColorRampImage {
    private static final int BOX = 16;
    private static final int GAP = 4;

    public static BufferedImage create(ColorRamp colorRamp, String unit) {
        Font font = new Font(Font.SANS_SERIF, Font.BOLD, 12);
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(6);
        int n = colorRamp.getLevelCount();
        String[] labels = new String[n];
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D pg = probe.createGraphics();
        FontMetrics fm = pg.getFontMetrics(font);
        int textWidth = fm.stringWidth(unit);
        for (int i = 0; i < n; i++) {
            labels[i] = "\u2265 " + nf.format(colorRamp.getLevel(i));
            // A row needs the box, a gap and its label, so the widest such row, or the unit if
            // wider, sets the text width.
            textWidth = Math.max(textWidth, BOX + GAP + fm.stringWidth(labels[i]));
        }
        pg.dispose();
        int lineHeight = Math.max(BOX, fm.getHeight()) + GAP;
        // The height holds n level rows plus the unit row, each lineHeight tall, with a GAP margin
        // at the top.
        BufferedImage img = new BufferedImage(textWidth + 2 * GAP, (n + 1) * lineHeight + GAP, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(new Color(0, 0, 0, 128));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setFont(font);
        g.setColor(Color.WHITE);
        g.drawString(unit, GAP, GAP + fm.getAscent());
        for (int i = 0; i < n; i++) {
            // Row n - i puts level 0 on the last row and level n - 1 directly under the unit.
            int y = GAP + (n - i) * lineHeight;
            Color4f c = colorRamp.getLevelColor(i);
            g.setColor(new Color(c.x, c.y, c.z));
            g.fillRect(GAP, y, BOX, BOX);
            g.setColor(Color.WHITE);
            // The baseline centres the text's ascent minus its descent on the box.
            g.drawString(labels[i], GAP + BOX + GAP, y + (BOX + fm.getAscent() - fm.getDescent()) / 2);
        }
        g.dispose();
        return img;
    }
}
