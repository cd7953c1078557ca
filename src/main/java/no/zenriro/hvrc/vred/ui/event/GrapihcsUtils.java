package no.zenriro.hvrc.vred.ui.event;

import java.awt.Graphics;
import java.awt.geom.Point2D;

/**
 * Utility methods.
 */
public class GrapihcsUtils {

    /**
     * Draw a recursive Cardinal Spline.
     * 
     * @param g
     *                 Graphics object.
     * @param tension
     *                 Tangent scale at the point p1.
     * @param continuity
     *                 Tangent scale at the point p2.
     * @param p0
     *                 First control point for determining the slope at p1.
     * @param p1
     *                 The first point on the line that will be intersected by the spline.
     * @param p2
     *                 The second point on the line that will be intersected by the spline.
     * @param p3
     *                 Second control point for determining the slope at p2.
     */
    public static void drawCardinalSpline(Graphics g, float tension, float continuity, Point2D.Float p0,
            Point2D.Float p1, Point2D.Float p2, Point2D.Float p3) {

        // Tangents at p1 and p2
        Point2D.Float mPt0 = new Point2D.Float(tension * (p2.x - p0.x), tension * (p2.y - p0.y));
        // With 1.0, as EventGraph passes, each tangent is the full difference p2 - p0 and p3 - p1.
        Point2D.Float mPt1 = new Point2D.Float(continuity * (p3.x - p1.x), continuity * (p3.y - p1.y));

        Point2D.Float temp = new Point2D.Float();
        // Splitting at t = 0.5 before recursing draws at least two segments, even when p1 and p2
        // are closer than the 6 px threshold.
        calculateSplineCoord(p1, p2, mPt0, mPt1, 0.5f, temp);
        drawCardinalSplineRecursive(g, p1, temp, p1, p2, mPt0, mPt1, 0.0f, 0.5f);
        drawCardinalSplineRecursive(g, temp, p2, p1, p2, mPt0, mPt1, 0.5f, 1.0f);
    }

    private static void drawCardinalSplineRecursive(Graphics g, Point2D.Float pA, Point2D.Float pB, Point2D.Float p1,
            Point2D.Float p2, Point2D.Float mPt0, Point2D.Float mPt1, float tA, float tB) {
        // Halves the parameter range until the chord between samples is under 6 px, so longer
        // curves produce more segments.
        if (pA.distance(pB) < 6) {
            g.drawLine(Math.round(pA.x), Math.round(pA.y), Math.round(pB.x), Math.round(pB.y));
        }
        else {
            float tM = (tA + tB) / 2f;

            Point2D.Float pM = new Point2D.Float();
            calculateSplineCoord(p1, p2, mPt0, mPt1, tM, pM);

            drawCardinalSplineRecursive(g, pA, pM, p1, p2, mPt0, mPt1, tA, tM);
            drawCardinalSplineRecursive(g, pM, pB, p1, p2, mPt0, mPt1, tM, tB);
        }
    }

    private static void calculateSplineCoord(Point2D.Float p1, Point2D.Float p2, Point2D.Float mPt0,
            Point2D.Float mPt1, float t, Point2D.Float out) {
        // Hermite basis functions
        float h00 = (2 * (t * t * t)) - (3 * (t * t)) + 1;
        float h01 = (-2 * (t * t * t)) + (3 * (t * t));
        float h10 = (t * t * t) - (2 * (t * t)) + t;
        float h11 = (t * t * t) - (t * t);

        out.x = (h00 * p1.x) + (h01 * p2.x) + (h10 * mPt0.x) + (h11 * mPt1.x);
        out.y = (h00 * p1.y) + (h01 * p2.y) + (h10 * mPt0.y) + (h11 * mPt1.y);
    }

}
