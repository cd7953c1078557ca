/*
 * Java 2D helpers that treat Point2D.Float as a 2D vector. scale and add change their first
 * argument and return it, so the projection methods copy points with createCopy before scaling and
 * leave the caller's points unchanged.
 */
package no.zenriro.hvrc.utils.swing;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.geom.Point2D;

public class J2DUtils {
    
    public static Polygon createPolygon(Point2D.Float... points) {
        Polygon polygon = new Polygon();
        for(Point2D.Float point : points) {
            // Rounds to the nearest integer because Polygon stores int coordinates.
            polygon.addPoint(Math.round(point.x), Math.round(point.y));
        }
        return polygon;
    }
    
    public static Point2D.Float interpolate(Point2D.Float p1, Point2D.Float p2, float t) {
        return new Point2D.Float(
            p1.x + t * (p2.x - p1.x),
            p1.y + t * (p2.y - p1.y));
    }
    
    public static void drawLine(Graphics2D g, Point2D.Float p1, Point2D.Float p2) {
        g.drawLine(Math.round(p1.x), Math.round(p1.y), Math.round(p2.x), Math.round(p2.y));
    }
    
    /**
     * @return Distance from lp1 of the projection of p onto the line between lp1 and lp2. 
     */
    public static float getProjectToLineDistance(Point2D.Float p, Point2D.Float lp1, Point2D.Float lp2) {
        Point2D.Float ld = new Point2D.Float(lp2.x - lp1.x, lp2.y - lp1.y);
        Point2D.Float pd = new Point2D.Float(p.x - lp1.x, p.y - lp1.y);
        float lenLd = length(ld);
        // A zero-length line has no direction, so 0 is returned instead of dividing by zero.
        if(lenLd <= 0) {
            return 0;
        }
        // The dot product with the unit direction is a signed distance: lp1 (0,0), lp2 (4,0) and p
        // (3,5) give 3, and a p behind lp1 gives a negative value.
        return dot(scale(1.0f / lenLd, createCopy(ld)), pd); 
    }
    
    public static Point2D.Float projectToLine(Point2D.Float p, Point2D.Float lp1, Point2D.Float lp2) {
        Point2D.Float ld = new Point2D.Float(lp2.x - lp1.x, lp2.y - lp1.y);
        Point2D.Float pd = new Point2D.Float(p.x - lp1.x, p.y - lp1.y);
        float lenLd = length(ld);
        if(lenLd <= 0) {
            // Returns p itself, not a copy, when the line has zero length.
            return p;
        }
        Point2D.Float ldUnit = scale(1.0f / lenLd, createCopy(ld));
        // The result is lp1 plus the signed distance times the unit direction; the example above
        // gives (3,0).
        return scaleAdd(dot(ldUnit, pd), ldUnit, lp1);
    }
    
    public static Point2D.Float scale(float s, Point2D.Float p) {
        p.x *= s;
        p.y *= s;
        return p;
    }
    
    public static Point2D.Float add(Point2D.Float p0, Point2D.Float p1) {
        p0.x += p1.x;
        p0.y += p1.y;
        return p0;
    }
    
    public static float dot(Point2D.Float p0, Point2D.Float p1) {
        return p0.x * p1.x + p0.y * p1.y;
    }
    
    public static float length(Point2D.Float p) {
        return (float)Math.sqrt(p.x * p.x + p.y * p.y);
    }
    
    public static Point2D.Float createCopy(Point2D.Float p) {
        return new Point2D.Float(p.x, p.y);
    }
    
    /**
     * Copies p0 first, so neither argument changes; the result is s times p0 plus p1.
     */
    public static Point2D.Float scaleAdd(float s, Point2D.Float p0, Point2D.Float p1) {
        return add(scale(s, createCopy(p0)), p1);
    }
    
    public static void drawShadowedText(Graphics2D g, String text, int x, int y) {
        Composite savedComposite = g.getComposite();
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
        g.setPaint(Color.BLACK);
        
        // Eight one-pixel offsets in translucent black form an outline around the glyphs.
        g.drawString(text, x - 1, y - 1);
        g.drawString(text, x + 1, y - 1);
        g.drawString(text, x + 1, y + 1);
        g.drawString(text, x - 1, y + 1);
        g.drawString(text, x + 0, y - 1);
        g.drawString(text, x + 0, y + 1);
        g.drawString(text, x - 1, y + 0);
        g.drawString(text, x + 1, y + 0);
        
        g.setComposite(savedComposite);
        // The composite is restored, but the paint is left white for the caller.
        g.setPaint(Color.WHITE);
        g.drawString(text, x, y);
    }
}
