/*
 * Builds a five-wall outline: a rectangle centred on the origin whose corner at negative x and
 * negative z is cut by a diagonal wall. lengthA is the length of the wall kept along the
 * negative-z edge, and lengthB the length kept along the negative-x edge. Subclasses reuse
 * generate(int) with another angle, which sets the rotation and swaps width and depth for quarter
 * turns.
 */
package no.zenriro.hvrc.create.layouttool.room.wizard.shapes;

import java.util.ArrayList;
import java.util.Collection;

import org.jogamp.vecmath.Point3d;

public class AngledRoomShape extends RoomShape {    

    private final static int ANGLE = 0;

    
    
    public AngledRoomShape() {
        this("angledRoomShape");
    }
    
    protected AngledRoomShape(String id) {
        super(id);
    }
    

    public boolean hasLengthC() {
        return false;
    }
    
    public boolean hasLengthB() {
        return true;
    }
    
    public boolean hasLengthA() {
        return true;
    }
    
    public boolean hasWalls() {
        return true;
    }
    
    
    public Collection generate() {
        return removeEmptyWalls(generate(ANGLE));
    }
    

    /**
     * A quarter turn exchanges the axes, so for 90 and 270 the outline is built with width and
     * depth swapped. A turn of 180 keeps them. The rotation is stored as minus the angle in
     * radians.
     */
    protected ArrayList generate(int angle) {
        setRotation((float)Math.toRadians(-angle));
        ArrayList walls = new ArrayList();
        float oW, oD;
        if (angle!=0 && angle!=180) {
            oW = getDepth();
            oD = getWidth();
        }
        else {
            oW = getWidth();
            oD = getDepth();
        }

        double w = -oW/2;
        double x = oW/2;
        // lengthA is clamped to 0..width. For example, width 4 and lengthA 1 give x = 2 and dx =
        // 1, so the negative-z wall runs from 1 to 2.
        double dx = x - Math.min(oW, Math.max(0, lengthA));
        double y = -oD/2;
        double z = oD/2;
        // Same clamping for lengthB against the depth. Depth 3 and lengthB 1 give z = 1.5 and dZ =
        // 0.5.
        double dZ = z - Math.min(oD, Math.max(0, lengthB));
  
        walls.add(createWallDefinition(new Point3d(dx, 0, y), new Point3d( x, 0, y )));
        walls.add(createWallDefinition(new Point3d( x, 0, y), new Point3d( x, 0, z )));
        walls.add(createWallDefinition(new Point3d( x, 0, z), new Point3d( w, 0, z )));
        walls.add(createWallDefinition(new Point3d( w, 0, z), new Point3d( w, 0, dZ )));
        // The diagonal joins (w, dZ) to (dx, y). No wall thickness is added in this shape.
        walls.add(createWallDefinition(new Point3d( w, 0, dZ), new Point3d( dx, 0, y )));
        

        return walls;
    }

    
}
