/*
 * Paints a short text on a white box under its own affine transform, and tests whether a screen
 * point falls on that box. Both use the same transform, so hit tests match what was drawn.
 */
package no.zenriro.hvrc.create.layouttool.room.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Short text to be painted in the room editor.
 */
public class TextRectangle
{
    private AffineTransform affineTransform;
    private Rectangle2D rect;
    private String displayText;

    public TextRectangle(AffineTransform affineTransform, Rectangle2D rect, String displayText)
    {
        this.affineTransform = affineTransform;
        this.rect = rect;
        this.displayText = displayText;
    }

    public void paint(Graphics2D c, Color color)
    {
        // Save transform.
        AffineTransform oldTransform = c.getTransform();
        // Transform.
        c.transform(affineTransform);
        // Draw text.
        c.setColor(Color.WHITE);
        // The box and the text share the transformed space. The text baseline starts at its
        // origin, so rect must be placed relative to that point to sit behind the text.
        c.fill(rect);
        c.setColor(color);
        c.drawString(displayText, 0, 0);
        // Set old transform.
        c.setTransform(oldTransform);
    }

    public boolean contains(Point screenPoint)
    {
        try
        {
            // Maps the screen point back into the text's local space rather than transforming
            // rect, then tests it there.
            return rect.contains(affineTransform.inverseTransform(screenPoint, null));
        }
        catch(Exception e) // inverseTransform throws NoninvertibleTransformException.
        {
            e.printStackTrace();
            return false;
        }
    }
}
