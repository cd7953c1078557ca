/*
 * The L outline of LRoomShape, turned 180 degrees, so width and depth keep their roles.
 */
package no.zenriro.hvrc.create.layouttool.room.wizard.shapes;

import java.util.Collection;

public class LRoomShape2 extends LRoomShape {

    private final static int ANGLE = 180;
   
    public LRoomShape2() {
        super("lRoomShape2");
    }

    public Collection generate() {
        return removeEmptyWalls(generate(ANGLE));
    }

}
