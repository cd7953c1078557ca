/*
 * Builds a six-wall L outline centred on the origin. A full-width strip runs along the positive-z
 * edge and a full-depth strip along the negative-x edge, and the corner at positive x and negative
 * z is cut out. lengthA sets the strip's depth and lengthB the other strip's width, each plus one
 * wall thickness. Subclasses pass other angles to generate(int), which sets the rotation and swaps
 * width and depth for quarter turns.
 */
package no.zenriro.hvrc.create.layouttool.room.wizard.shapes;

import java.util.ArrayList;
import java.util.Collection;

import org.jogamp.vecmath.Point3d;

/**
 * A room shaped like an "L" with lengthA defining the horizontal
 * section and lengthB defining the vertical section 
 */
public class LRoomShape extends RoomShape {

    
    private final static int ANGLE = 0;

    public LRoomShape() {
        this("lRoomShape");
    }
    
    protected LRoomShape(String id) {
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

    
    protected ArrayList generate(int angle) {
        setRotation((float)Math.toRadians(-angle));
        ArrayList walls = new ArrayList();
        
        float oW, oD;
        if (angle!=0 && angle!=180) {
            // rotated
            oW = getDepth();
            oD = getWidth();
        }
        else {
            oW = getWidth();
            oD = getDepth();
        }
        float pW, pD;
        // The outline is grown by one wall thickness on each axis, half on each side of the
        // origin.
        pW = oW + wallThickness;
        pD = oD + wallThickness; 
        
        // lengthA is clamped against the depth and lengthB against the width. At the maximum, dZ
        // reaches y or dx reaches x, and the wall between them has zero length before
        // removeEmptyWalls is applied.
        double zZ = Math.min(oD, Math.max(0, lengthA));
        double xX = Math.min(oW, Math.max(0, lengthB));
        double w = -pW/2;
        double dx = w + xX + wallThickness;
        double x = pW/2;
        double y = -pD/2;
        double z = pD/2;
        // Worked example: width 4, depth 3, thickness 0.2, lengthA 1, lengthB 1.5 give w -2.1, dx
        // -0.4, x 2.1, y -1.6, z 1.6 and dZ 0.4.
        double dZ = z - (zZ + wallThickness);
  
        walls.add(createWallDefinition(new Point3d( w, 0, y), new Point3d(dx, 0, y )));
        walls.add(createWallDefinition(new Point3d(dx, 0, y), new Point3d(dx, 0, dZ )));
        walls.add(createWallDefinition(new Point3d(dx, 0, dZ), new Point3d( x, 0, dZ )));
        walls.add(createWallDefinition(new Point3d( x, 0, dZ), new Point3d( x, 0, z )));
        walls.add(createWallDefinition(new Point3d( x, 0, z), new Point3d( w, 0, z )));
        walls.add(createWallDefinition(new Point3d( w, 0, z), new Point3d( w, 0, y )));
        

        return walls;
    }

    
}
