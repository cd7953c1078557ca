/*
 * Gives the U outline at 180 degrees: width and depth keep their roles and the stored rotation is
 * -π radians.
 */
package no.zenriro.hvrc.create.layouttool.room.wizard.shapes;

import java.util.Collection;

public class URoomShape3 extends URoomShape {

	private static final int ANGLE = 180;

	public URoomShape3() {
		super("uRoomShape3");
	}

	/**
	 * @see no.zenriro.hvrc.create.layouttool.room.wizard.shapes.RoomShape#generate()
	 */
	public Collection generate() {
		return removeEmptyWalls(generate(ANGLE));
	}
}
