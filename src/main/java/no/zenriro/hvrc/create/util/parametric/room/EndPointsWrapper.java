/*
 * Holds a pair of points, the inner end at index 0 and the outer end at index 1, as toString
 * labels them.
 */
package no.zenriro.hvrc.create.util.parametric.room;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.jogamp.vecmath.Point3d;

@SuppressFBWarnings(value = "EI_EXPOSE_REP", justification = "It's ok to expose the endPoints")
public class EndPointsWrapper {
    private Point3d endPoints[] = null;

    /**
     * Keeps only the first two entries, copying their references into a new array, so the Point3d
     * objects stay shared with the caller; fewer than two entries throws.
     */
    public EndPointsWrapper(Point3d endPoints[]) {
        this.endPoints = new Point3d[2];
        this.endPoints[0] = endPoints[0];
        this.endPoints[1] = endPoints[1];
    }

    public Point3d[] getEndPoints() {
        return endPoints;
    }

    public String toString() {
        return endPoints == null ? "" : "Inner: " + endPoints[0] + ", Outer:" + endPoints[1];
    }
}
