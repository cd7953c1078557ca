/*
 * The cut-corner outline of AngledRoomShape, turned 270 degrees, so width and depth are swapped
 * before building.
 */
package no.zenriro.hvrc.create.layouttool.room.wizard.shapes;

import java.util.Collection;

public class AngledRoomShape4 extends AngledRoomShape {    

    private final static int ANGLE = 270;
    
    public AngledRoomShape4() {
        super("angledRoomShape4");
    }
    
     public Collection generate() {
        return removeEmptyWalls(generate(ANGLE));
    }
  
}
