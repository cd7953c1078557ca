/*
 * Gives the T outline at 180 degrees: width and depth keep their roles and the stored rotation is
 * -π radians.
 */
package no.zenriro.hvrc.create.layouttool.room.wizard.shapes;

import java.util.Collection;

public class TRoomShape3 extends TRoomShape {

	private static final int ANGLE = 180;

	public TRoomShape3() {
		super("tRoomShape3");
	}

	/**
	 * @see no.zenriro.hvrc.create.layouttool.room.wizard.shapes.RoomShape#generate()
	 */
	public Collection generate() {
		return removeEmptyWalls(generate(ANGLE));
	}
}
