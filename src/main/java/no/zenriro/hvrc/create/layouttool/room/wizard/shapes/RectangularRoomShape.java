/*
 * Builds a closed four-wall rectangle centred on the origin at height 0, with no adjustable
 * lengths.
 */
package no.zenriro.hvrc.create.layouttool.room.wizard.shapes;

import java.util.ArrayList;
import java.util.Collection;

import org.jogamp.vecmath.Point3d;

public class RectangularRoomShape extends RoomShape {

    
    public RectangularRoomShape() {
        super("rectangularRoomShape");
    }
    

    public boolean hasLengthC() {
        return false;
    }
    
    public boolean hasLengthB() {
        return false;
    }
    
    public boolean hasLengthA() {
        return false;
    }
    
    public boolean hasWalls() {
        return true;
    }

    public Collection generate() {
        ArrayList walls = new ArrayList();
        // Each side is grown by one wall thickness. For example, width 4 and thickness 0.2 put the
        // corners at x = ±2.1.
        double that_w = getWidth() + wallThickness;
        double that_d = getDepth() + wallThickness;
        // bottom left -> top left
        walls.add(createWallDefinition(new Point3d(-that_w/2,0,-that_d/2), new Point3d( -that_w/2,0,that_d/2 )));
        // top left -> top right
        walls.add(createWallDefinition(new Point3d( -that_w/2,0,that_d/2), new Point3d( that_w/2,0,that_d/2 )));
        // top right -> bottom right
        walls.add(createWallDefinition(new Point3d( that_w /2,0,that_d /2), new Point3d( that_w /2,0,-that_d /2 )));
        // bottom right -> bottom left
        walls.add(createWallDefinition(new Point3d( that_w /2,0,-that_d/2), new Point3d( -that_w/2,0,-that_d /2 )));
        return removeEmptyWalls(walls);
    }

    
}
