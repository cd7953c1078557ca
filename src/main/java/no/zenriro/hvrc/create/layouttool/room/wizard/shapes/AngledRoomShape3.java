/*
 * The cut-corner outline of AngledRoomShape, turned 180 degrees, which keeps width and depth
 * unswapped.
 */
package no.zenriro.hvrc.create.layouttool.room.wizard.shapes;

import java.util.Collection;

public class AngledRoomShape3 extends AngledRoomShape {    

    private final static int ANGLE = 180;
   
    public AngledRoomShape3() {
        super("angledRoomShape3");
    }
    
    public Collection generate() {
        return removeEmptyWalls(generate(ANGLE));
    }
    
}
