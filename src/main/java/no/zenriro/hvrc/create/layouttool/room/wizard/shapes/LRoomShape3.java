/*
 * The L outline of LRoomShape, turned 90 degrees, with width and depth swapped before building.
 */
package no.zenriro.hvrc.create.layouttool.room.wizard.shapes;

import java.util.Collection;

public class LRoomShape3 extends LRoomShape {

    private final static int ANGLE = 90;
   
    
    public LRoomShape3() {
        super("lRoomShape3");
    }

    public Collection generate() {
        return removeEmptyWalls(generate(ANGLE));
    }

}
