/*
 * A shape with no adjustable lengths and no walls. Its generate returns null rather than an empty
 * collection, so a caller receives null.
 */
package no.zenriro.hvrc.create.layouttool.room.wizard.shapes;

import java.util.Collection;

public class EmptyRoomShape extends RoomShape {

    
    public EmptyRoomShape() {
        super("emptyRoomShape");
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
        return false;
    }

    public Collection generate() {
        return null;
    }
 
}
