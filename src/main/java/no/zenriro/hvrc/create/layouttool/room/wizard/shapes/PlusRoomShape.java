/*
 * Builds a twelve-wall plus outline centred on the origin, grown by one wall thickness on each
 * axis. A vertical arm spans the full depth between x1 and x2, and a horizontal arm spans the full
 * width between z1 and z2. lengthA places the vertical arm's left side from the left edge, and
 * lengthC sets its width beyond one wall thickness. lengthB is the gap from both z edges to the
 * horizontal arm, so that arm is always centred.
 */
package no.zenriro.hvrc.create.layouttool.room.wizard.shapes;

import java.util.ArrayList;
import java.util.Collection;

import org.jogamp.vecmath.Point3d;

/**
 * A room in the shape of a plus 4 way cross (+) configured by 
 * three lengths which specify the smaller horizontal and vertical sections
 * from the edges to the mid-horizontals.
 */
public class PlusRoomShape extends RoomShape {
    

    public PlusRoomShape() {
        super("plusRoomShape");
    }
    
    
    public boolean hasLengthC() {
        return true;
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
        // Prints the three lengths to standard output on every call.
        System.out.println(getClass() + ".generate() " + lengthA + " " + lengthB + " " + lengthC);
        ArrayList walls = new ArrayList();
        float oW = getWidth();
        float oD = getDepth();
        float pW, pD;
        pW = oW + wallThickness;
        pD = oD + wallThickness; 
        double dX = Math.min(pW, Math.max(0, lengthA));
        // lengthC is capped by the width left over after lengthA and one wall thickness.
        double dC = Math.min(Math.max(0, pW-dX-wallThickness), Math.max(0, lengthC));
        // Capping lengthB at half the grown depth keeps z1 at or below z2. At the cap, both meet
        // at 0, and the two x-edge walls between them have zero length.
        double dZ = Math.min(pD/2, Math.max(0, lengthB));
        
        double w  = -pW/2;
        double x1 = w + dX;
        // Because dC is capped, x2 never passes x.
        double x2 = x1 + dC + wallThickness;
        double x  = pW/2;
        double y  = -pD/2;
        double z1  = y + dZ;
        double z2  =  pD/2 - dZ;
        // Worked example: width 6, depth 6, thickness 0.2, lengthA 2, lengthB 2, lengthC 1.8 give
        // dC 1.8, x1 -1.1, x2 0.9, x 3.1, z1 -1.1 and z2 1.1.
        double z =  pD/2 ;
  
        walls.add(createWallDefinition(new Point3d(w, 0, z1), new Point3d(x1, 0, z1)));
        walls.add(createWallDefinition(new Point3d(x1, 0, z1), new Point3d(x1, 0, y )));
        walls.add(createWallDefinition(new Point3d(x1, 0, y), new Point3d(x2, 0, y )));
        walls.add(createWallDefinition(new Point3d(x2, 0, y), new Point3d(x2, 0, z1 )));
        walls.add(createWallDefinition(new Point3d(x2, 0, z1), new Point3d( x, 0, z1 )));
        walls.add(createWallDefinition(new Point3d( x, 0, z1), new Point3d( x, 0, z2 )));
        walls.add(createWallDefinition(new Point3d( x, 0, z2), new Point3d( x2, 0, z2 )));
        walls.add(createWallDefinition(new Point3d( x2, 0, z2), new Point3d( x2, 0, z )));
        walls.add(createWallDefinition(new Point3d( x2, 0, z), new Point3d( x1, 0, z )));
        walls.add(createWallDefinition(new Point3d( x1, 0, z), new Point3d( x1, 0, z2 )));
        walls.add(createWallDefinition(new Point3d( x1, 0, z2), new Point3d( w, 0, z2 )));
        walls.add(createWallDefinition(new Point3d( w, 0, z2), new Point3d( w, 0, z1 )));

        return removeEmptyWalls(walls);
    }
    

}
