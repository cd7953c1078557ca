/*
 * Gives the U outline at 90 degrees, so width and depth swap roles and the stored rotation is -π/2
 * radians.
 */
package no.zenriro.hvrc.create.layouttool.room.wizard.shapes;

import java.util.Collection;

public class URoomShape2 extends URoomShape {

	private static final int ANGLE = 90;

	public URoomShape2() {
		super("uRoomShape2");
	}

	/**
	 * @see no.zenriro.hvrc.create.layouttool.room.wizard.shapes.RoomShape#generate()
	 */
	public Collection generate() {
		return removeEmptyWalls(generate(ANGLE));
	}
}
