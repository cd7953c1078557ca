/*
 * Gives the T outline at 270 degrees, so width and depth swap roles and the stored rotation is
 * -3π/2 radians.
 */
package no.zenriro.hvrc.create.layouttool.room.wizard.shapes;

import java.util.Collection;

public class TRoomShape4 extends TRoomShape {

	private static final int ANGLE = 270;

	public TRoomShape4() {
		super("tRoomShape4");
	}

	/**
	 * @see no.zenriro.hvrc.create.layouttool.room.wizard.shapes.RoomShape#generate()
	 */
	public Collection generate() {
		return removeEmptyWalls(generate(ANGLE));
	}
}
