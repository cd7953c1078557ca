/*
 * The cut-corner outline of AngledRoomShape, turned 90 degrees, so width and depth are swapped
 * before building.
 */
package no.zenriro.hvrc.create.layouttool.room.wizard.shapes;

import java.util.Collection;

public class AngledRoomShape2 extends AngledRoomShape {    

    private final static int ANGLE = 90;
   
    public AngledRoomShape2() {
        super("angledRoomShape2");
    }
    
    public Collection generate() {
        return removeEmptyWalls(generate(ANGLE));
    }
}
