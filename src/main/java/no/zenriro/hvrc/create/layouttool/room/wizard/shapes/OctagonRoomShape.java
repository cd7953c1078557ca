/*
 * Builds an eight-wall outline centred on the origin: a rectangle of the given width and depth
 * with all four corners cut by diagonal walls. lengthA is the length of the straight walls on the
 * two z edges, and lengthB that of the straight walls on the two x edges. Both are centred on the
 * axes. No wall thickness or rotation is applied.
 */
package no.zenriro.hvrc.create.layouttool.room.wizard.shapes;

import java.util.ArrayList;
import java.util.Collection;

import org.jogamp.vecmath.Point3d;

/**
 * A room cut of on four sides using the same lengthA and lengthB for both
 * sides of each corner.
 * 
 */
public class OctagonRoomShape extends RoomShape {
    

    public OctagonRoomShape() {
        super("octagonRoomShape");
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
        ArrayList walls = new ArrayList();
        float oW = getWidth();
        float oD = getDepth();
        
        // Each length is clamped between zero and the matching side. With both at full size, each
        // diagonal has zero length and is passed to removeEmptyWalls with the rest, leaving a
        // rectangle.
        double lA = Math.min(oW, Math.max(0, lengthA));
        double lB = Math.min(oD, Math.max(0, lengthB));
        
        double c1X = -oW/2;
        double c1Y = -oD/2;
        // This reduces to x1 = -lA/2 and x2 = lA/2. For example, width 4 and lengthA 2 give x1 -1
        // and x2 1.
        double x1  = c1X + (oW-lA)/2;
        double x2  = oW/2 - (oW-lA)/2;
        
        double c2X =  oW/2;
        double c2Y = -oD/2;
        // Likewise y1 = -lB/2 and y2 = lB/2, so the side walls are centred on z = 0.
        double y1  = c2Y + (oD-lB)/2;
        double y2  =  oD/2 - (oD-lB)/2;
        
        double c3Y = oD/2;
         
        double c4Y = oD/2;
        
        // Walls go around in order from the corner at negative x and negative z, so each wall
        // starts where the previous one ended.
        walls.add(createWallDefinition(new Point3d(c1X, 0, y1), new Point3d(x1, 0, c1Y)));
        walls.add(createWallDefinition(new Point3d(x1, 0, c1Y), new Point3d( x2, 0, c2Y )));
        walls.add(createWallDefinition(new Point3d( x2, 0, c2Y), new Point3d(  c2X, 0, y1 )));

        walls.add(createWallDefinition(new Point3d( c2X, 0, y1 ), new Point3d(c2X, 0, y2)));
        
        walls.add(createWallDefinition(new Point3d( c2X, 0, y2 ), new Point3d(x2, 0, c3Y)));
        walls.add(createWallDefinition(new Point3d( x2,  0, c3Y), new Point3d(x1, 0, c4Y)));
        walls.add(createWallDefinition(new Point3d( x1,  0, c4Y), new Point3d(c1X, 0, y2)));
        
        walls.add(createWallDefinition(new Point3d(c1X, 0, y2), new Point3d(c1X, 0, y1)));
           
        return removeEmptyWalls(walls);
    }
    

}
