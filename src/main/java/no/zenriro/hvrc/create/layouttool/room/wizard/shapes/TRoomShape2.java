/*
 * Gives the T outline at 90 degrees, so width and depth swap roles and the stored rotation is -π/2
 * radians.
 */
package no.zenriro.hvrc.create.layouttool.room.wizard.shapes;

import java.util.Collection;

public class TRoomShape2 extends TRoomShape {

	private static final int ANGLE = 90;

	public TRoomShape2() {
		super("tRoomShape2");
	}

	/**
	 * @see no.zenriro.hvrc.create.layouttool.room.wizard.shapes.RoomShape#generate()
	 */
	public Collection generate() {
		return removeEmptyWalls(generate(ANGLE));
	}
}
