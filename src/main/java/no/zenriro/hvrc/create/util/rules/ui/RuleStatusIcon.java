/*
 * Paints a fixed 10×10 status dot: a filled black circle with a smaller circle of the given color
 * inside, which leaves a one-pixel black rim.
 */
package no.zenriro.hvrc.create.util.rules.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

// simple icon
public class RuleStatusIcon implements Icon {
    Color color;
    int width = 10;
    int height = 10;

    public RuleStatusIcon(Color color) {
        this.color = color;
    }

    @Override
    public void paintIcon(Component component, Graphics g, int i, int j) {
        g.setColor(Color.BLACK);
        g.fillOval(i, j, width, height);
        g.setColor(color);
        // Example: at (i, j) the colored oval is drawn at (i+1, j+1) with size 8×8.
        g.fillOval(i + 1, j + 1, width - 2, height - 2);
    }

    @Override
    public int getIconWidth() {
        return width;
    }

    @Override
    public int getIconHeight() {
        return height;
    }
}
