/*
 * The L outline of LRoomShape, turned 270 degrees, with width and depth swapped before building.
 */
package no.zenriro.hvrc.create.layouttool.room.wizard.shapes;

import java.util.Collection;

public class LRoomShape4 extends LRoomShape {

    private final static int ANGLE = 270;
   
    
    public LRoomShape4() {
        super("lRoomShape4");
    }

    public Collection generate() {
        return removeEmptyWalls(generate(ANGLE));
    }
  
}
