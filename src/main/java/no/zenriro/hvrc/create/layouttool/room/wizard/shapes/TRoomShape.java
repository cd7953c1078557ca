/*
 * Builds the floor plan of a T-shaped room as eight wall segments at height zero, traced so each
 * one starts where the last ended and the eighth closes at the first corner. A bar runs along the
 * zMin edge, B deep, and a stem rises from it to the far z edge, C wide and A in from xMax.
 * generate(int) does the geometry for one quarter-turn angle and is shared by the 90, 180 and 270
 * degree subclasses. generate() then drops zero-length segments.
 */
package no.zenriro.hvrc.create.layouttool.room.wizard.shapes;

import java.util.ArrayList;
import java.util.Collection;

import org.jogamp.vecmath.Point3d;

public class TRoomShape extends RoomShape {

	private static final int ANGLE = 0;

	public TRoomShape() {
		super("tRoomShape");
	}

	protected TRoomShape(String s) {
		super(s);
	}

	/**
	 * @see no.zenriro.hvrc.create.layouttool.room.wizard.shapes.RoomShape#hasLengthC()
	 */
	public boolean hasLengthC() {
		return true;
	}

	/**
	 * @see no.zenriro.hvrc.create.layouttool.room.wizard.shapes.RoomShape#hasLengthB()
	 */
	public boolean hasLengthB() {
		return true;
	}

	/**
	 * @see no.zenriro.hvrc.create.layouttool.room.wizard.shapes.RoomShape#hasLengthA()
	 */
	public boolean hasLengthA() {
		return true;
	}

	/**
	 * Always reports true, whatever setHasWalls stored.
	 */
	public boolean hasWalls() {
		return true;
	}

	/**
	 * @see no.zenriro.hvrc.create.layouttool.room.wizard.shapes.RoomShape#generate()
	 */
	public Collection generate() {
		return removeEmptyWalls(generate(ANGLE));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see no.zenriro.hvrc.create.layouttool.room.wizard.shapes.RoomShape#generate()
	 */
	protected ArrayList generate(int angle) {
		// The angle is stored as negative radians, so 90 becomes -π/2. For 90 and 270 the width
		// and depth swap roles.
		this.setRotation((float) Math.toRadians(-angle));

		ArrayList walls = new ArrayList();

		float tDepth = ((angle == 0) || (angle == 180)) ? getWidth() : getDepth();
		float tWidth = ((angle == 0) || (angle == 180)) ? getDepth() : getWidth();

		// lengths are clamped against the inner room dimensions
		double lenA = Math.min(tDepth, Math.max(0, lengthA));
		// C only gets what A leaves, so the stem never passes xMin; e.g. width 10, A 8, C 5 gives
		// C 2.
		double lenC = Math.min(tDepth - lenA, Math.max(0, lengthC));
		double lenB = Math.min(tWidth, Math.max(0, lengthB));

		tDepth += this.wallThickness;
		tWidth += this.wallThickness;

		// With width and depth 10, A 3, B 4, C 2 and wall 0.1: x spans -5.05 to 5.05, xInner is
		// 2.05, xNextToInner is -0.05 and zShort is -0.95, so the stem is C plus one wall
		// thickness wide.
		double xMin = -tDepth / 2, xMax = tDepth / 2, xInner = xMax - lenA, xNextToInner = xInner - (lenC + wallThickness);

		double zMin = -tWidth / 2, zLong = tWidth / 2, zShort = zMin + lenB + wallThickness;

		// An A of zero, or A plus C using the full length, makes one bar-end segment zero-length;
		// generate() removes it.
		walls.add(createWallDefinition(new Point3d(xMin, 0, zMin), new Point3d(xMax, 0, zMin)));
		walls.add(createWallDefinition(new Point3d(xMax, 0, zMin), new Point3d(xMax, 0, zShort)));
		walls.add(createWallDefinition(new Point3d(xMax, 0, zShort), new Point3d(xInner, 0, zShort)));
		walls.add(createWallDefinition(new Point3d(xInner, 0, zShort), new Point3d(xInner, 0, zLong)));
		walls.add(createWallDefinition(new Point3d(xInner, 0, zLong), new Point3d(xNextToInner, 0, zLong)));
		walls.add(createWallDefinition(new Point3d(xNextToInner, 0, zLong), new Point3d(xNextToInner, 0, zShort)));
		walls.add(createWallDefinition(new Point3d(xNextToInner, 0, zShort), new Point3d(xMin, 0, zShort)));
		walls.add(createWallDefinition(new Point3d(xMin, 0, zShort), new Point3d(xMin, 0, zMin)));

		return walls;
	}
}
