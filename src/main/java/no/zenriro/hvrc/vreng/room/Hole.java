/*
 * Describes an opening in a wall line as editable properties: a type, a position along and up the
 * line, and a width and height with defaults. remove asks the owning line to drop the hole, so
 * line must be set first.
 */
package no.zenriro.hvrc.vreng.room;

import java.util.concurrent.atomic.AtomicLong;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;

public class Hole extends DefaultPropertyOwner {
	private static final AtomicLong nextId = new AtomicLong();
	/**
	 * The counter is shared by all holes, and each new one takes the current value before it is
	 * decremented, giving ids 0, -1, -2 and so on.
	 */
	public long id = nextId.getAndDecrement();
	public final Property<Type> type = addObjectProperty("Type", Type.DOOR);
	public final Property<Float> x = addObjectProperty("X", 25f);
	public final Property<Float> y = addObjectProperty("Y", 0f);
	public final Property<Float> width = addObjectProperty("Width", 25f);
	public final Property<Float> height = addObjectProperty("Height", 25f);

	public LineStrip.Line line;

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}

	public boolean remove() {
		return line.removeHole(this);
	}

	public enum Type {
		DOOR, WINDOW
	}
}
