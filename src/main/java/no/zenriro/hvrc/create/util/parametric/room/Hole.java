/*
 * Holds the eight corners of a hole as Point3f properties, four on the front face and four on the
 * back, each starting at the origin. Corner changes need no recalculation, so the change hook does
 * nothing. getCoordinates hands the corners out as copies in a fixed order.
 */
package no.zenriro.hvrc.create.util.parametric.room;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;

import org.jogamp.vecmath.Point3f;

public class Hole extends DefaultPropertyOwner {

    public final Property<Point3f> HOLE_FRONT_UPPER_LEFT = addObjectProperty("holeFrontUpperLeft", new Point3f());
    public final Property<Point3f> HOLE_FRONT_LOWER_LEFT = addObjectProperty("holeFrontLowerLeft", new Point3f());
    public final Property<Point3f> HOLE_FRONT_LOWER_RIGHT = addObjectProperty("holeFrontLowerRight", new Point3f());
    public final Property<Point3f> HOLE_FRONT_UPPER_RIGHT = addObjectProperty("holeFrontUpperRight", new Point3f());
    public final Property<Point3f> HOLE_BACK_UPPER_LEFT = addObjectProperty("holeBackUpperLeft", new Point3f());
    public final Property<Point3f> HOLE_BACK_LOWER_LEFT = addObjectProperty("holeBackLowerLeft", new Point3f());
    public final Property<Point3f> HOLE_BACK_LOWER_RIGHT = addObjectProperty("holeBackLowerRight", new Point3f());
    public final Property<Point3f> HOLE_BACK_UPPER_RIGHT = addObjectProperty("holeBackUpperRight", new Point3f());
    

    protected void ownerPropertyChange(PropertyChangeEvent evt) {
    	
    }
    
    /**
     * Order is front upper-left, lower-left, lower-right, upper-right, then the back face in the
     * same order; each entry is a new Point3f, so editing the array leaves the properties
     * unchanged.
     */
    public Point3f[] getCoordinates() {
        return new Point3f[]{
            new Point3f(HOLE_FRONT_UPPER_LEFT.get()),
            new Point3f(HOLE_FRONT_LOWER_LEFT.get()),
            new Point3f(HOLE_FRONT_LOWER_RIGHT.get()),
            new Point3f(HOLE_FRONT_UPPER_RIGHT.get()),
            new Point3f(HOLE_BACK_UPPER_LEFT.get()),
            new Point3f(HOLE_BACK_LOWER_LEFT.get()),
            new Point3f(HOLE_BACK_LOWER_RIGHT.get()),
            new Point3f(HOLE_BACK_UPPER_RIGHT.get())
        };
    }
}
