package no.zenriro.hvrc.utils.gui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An icon with a smaller decoration icon painted in its lower right corner.
 */
public class DecoratedIcon implements Icon {
    private Icon originalIcon;
    private Icon decorationIcon;
    private int diffX;
    private int diffY;

    /**
     * Neither icon may be null, because both sizes are read at once.
     */
    public DecoratedIcon(Icon original, Icon decoration) {
        originalIcon = original;
        decorationIcon = decoration;


        // Use the decoration icon alone if it is bigger than the original icon
        if (decorationIcon.getIconHeight() > originalIcon.getIconHeight() ||
            decorationIcon.getIconWidth() > originalIcon.getIconWidth()) {
            // If the decoration is taller or wider, it replaces the original and nothing is
            // overlaid.
            originalIcon = decoration;
            decorationIcon = null;
        } else {
            // These offsets align the decoration's lower right corner with the original's. E.g. a
            // 32x32 icon with a 16x12 decoration draws it at (x+16, y+20).
            diffX = originalIcon.getIconWidth() - decorationIcon.getIconWidth();
            diffY = originalIcon.getIconHeight() - decorationIcon.getIconHeight();
        }
    }

    public int getIconHeight() {
        return originalIcon.getIconHeight();
    }

    public int getIconWidth() {
        return originalIcon.getIconWidth();
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        originalIcon.paintIcon(c, g, x, y);
        // Null only when the decoration replaced the original in the constructor.
        if(decorationIcon!=null)
            decorationIcon.paintIcon(c, g, x + diffX, y + diffY);
    }
}
