/*
 * Holds the four corners of a wall, a back and a front point at each end, as properties created
 * with only their type. Each setter writes both corners of one end with forceSet, and reset sets
 * all four to null. getWallLength returns -1 while any corner is null.
 */
package no.zenriro.hvrc.create.util.parametric.room;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Tuple3f;

public class Wall extends DefaultPropertyOwner {

    public final Property<Point3f> leftBackCorner = addObjectProperty("leftBackCorner", Point3f.class);
    public final Property<Point3f> leftFrontCorner = addObjectProperty("leftFrontCorner", Point3f.class);
    public final Property<Point3f> rightBackCorner = addObjectProperty("rightBackCorner", Point3f.class);
    public final Property<Point3f> rightFrontCorner = addObjectProperty("rightFrontCorner", Point3f.class);

    public void setLeftCorners(Point3f back, Point3f front) {
        leftBackCorner.forceSet(back);
        leftFrontCorner.forceSet(front);
    }

    public void setRightCorners(Point3f back, Point3f front) {
        rightBackCorner.forceSet(back);
        rightFrontCorner.forceSet(front);
    }

    /**
     * With left corners (0,0,0) and (0,0,0.2) and right corners (3,0,0) and (3,0,0.2), the
     * midpoints are (0,0,0.1) and (3,0,0.1), so the length is 3.
     */
    public float getWallLength() {
        if (leftBackCorner.get() == null || leftFrontCorner.get() == null || rightBackCorner.get() == null || rightFrontCorner.get() == null)
            return -1f;
        // distance between the midpoints of the left and right edges
        return new Vec3((Tuple3f) leftBackCorner.get()).interpolate_((Tuple3f) leftFrontCorner.get(), 0.5f).distance(new Vec3((Tuple3f) rightBackCorner.get()).interpolate_((Tuple3f) rightFrontCorner.get(), 0.5f));
    }

    public void reset() {
        leftBackCorner.forceSet(null);
        leftFrontCorner.forceSet(null);
        rightBackCorner.forceSet(null);
        rightFrontCorner.forceSet(null);
    }

    protected void ownerPropertyChange(PropertyChangeEvent evt) {

    }
}
