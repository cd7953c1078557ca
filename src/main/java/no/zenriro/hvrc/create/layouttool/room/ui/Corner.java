/*
 * A mutable world-space point used as a wall corner, with exact float comparison and copying.
 */
package no.zenriro.hvrc.create.layouttool.room.ui;

import java.awt.geom.Point2D;

public class Corner {
	public float x = 0, y = 0;

	public Corner(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Exact float equality, so corners that differ only by rounding count as different positions.
	 */
	public boolean equalsPosition(Corner c) {
		return this.x == c.x && this.y == c.y;
	}

	public void set(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public Point2D.Float getPointf() {
		return new Point2D.Float(x, y);
	}

	public Corner cloneCorner() {
		return new Corner(this.x, this.y);
	}

	@Override
	public String toString() {
		return "Corner (" + x + "," + y + ")";
	}
}
