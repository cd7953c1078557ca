/*
 * Gives the U outline at 270 degrees, so width and depth swap roles and the stored rotation is
 * -3π/2 radians.
 */
package no.zenriro.hvrc.create.layouttool.room.wizard.shapes;

import java.util.Collection;

public class URoomShape4 extends URoomShape {

	private static final int ANGLE = 270;

	public URoomShape4() {
		super("uRoomShape4");
	}

	/**
	 * @see no.zenriro.hvrc.create.layouttool.room.wizard.shapes.RoomShape#generate()
	 */
	public Collection generate() {
		return removeEmptyWalls(generate(ANGLE));
	}
}
