/*
 * Builds the floor plan of a U-shaped room as eight wall segments at height zero: a rectangle
 * whose zMin side has a rectangular notch cut into it. Each segment starts where the last ended
 * and the eighth closes at the first corner. A sets how far the notch sits from xMin, C sets its
 * width and B its depth. generate(int) handles one quarter-turn angle for the 90, 180 and 270
 * degree subclasses, and generate() drops zero-length segments.
 */
package no.zenriro.hvrc.create.layouttool.room.wizard.shapes;

import java.util.ArrayList;
import java.util.Collection;

import org.jogamp.vecmath.Point3d;

public class URoomShape extends RoomShape {

	private static final int ANGLE = 0;

	public URoomShape() {
		super("uRoomShape");
	}

	protected URoomShape(String s) {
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

	/**
	 * @see no.zenriro.hvrc.create.layouttool.room.wizard.shapes.RoomShape#generate()
	 */
	protected ArrayList generate(int angle) {
		// The angle is stored as negative radians, so 270 becomes -3π/2. For 90 and 270 the width
		// and depth swap roles.
		this.setRotation((float) Math.toRadians(-angle));
		ArrayList walls = new ArrayList();
		float tDepth = ((angle == 0) || (angle == 180)) ? getWidth() : getDepth();
		float tWidth = ((angle == 0) || (angle == 180)) ? getDepth() : getWidth();

		// lengths are clamped against the inner room dimensions
		double lenC = Math.min(tDepth, Math.max(0, Math.max(wallThickness * 2, lengthC)));
		// C is at least two wall thicknesses unless the room is narrower, and A gets only what C
		// leaves; e.g. width 10, wall 0.1, C 0, A 12 gives C 0.2 and A 9.8.
		double lenA = Math.min(tDepth - lenC, Math.max(0, lengthA));
		double lenB = Math.min(tWidth, Math.max(0, lengthB));

		tDepth += this.wallThickness;
		tWidth += this.wallThickness;

		// With width and depth 10, A 3, B 4, C 2 and wall 0.1: xOuterIn is -1.95, xOuterOut is
		// -0.05 and zNextOut is -1.05, so the notch is C minus one wall thickness wide and B deep.
		double xMin = -tDepth / 2, xOuterIn = xMin + lenA + wallThickness, xOuterOut = xOuterIn + lenC - wallThickness, xMax = tDepth / 2;

		double zMin = -tWidth / 2, zNextOut = -tWidth / 2 + lenB, zMax = tWidth / 2;

		// A B of zero makes both notch sides zero-length; generate() removes them.
		walls.add(createWallDefinition(new Point3d(xMin, 0, zMin), new Point3d(xOuterIn, 0, zMin)));
		walls.add(createWallDefinition(new Point3d(xOuterIn, 0, zMin), new Point3d(xOuterIn, 0, zNextOut)));
		walls.add(createWallDefinition(new Point3d(xOuterIn, 0, zNextOut), new Point3d(xOuterOut, 0, zNextOut)));
		walls.add(createWallDefinition(new Point3d(xOuterOut, 0, zNextOut), new Point3d(xOuterOut, 0, zMin)));
		walls.add(createWallDefinition(new Point3d(xOuterOut, 0, zMin), new Point3d(xMax, 0, zMin)));
		walls.add(createWallDefinition(new Point3d(xMax, 0, zMin), new Point3d(xMax, 0, zMax)));
		walls.add(createWallDefinition(new Point3d(xMax, 0, zMax), new Point3d(xMin, 0, zMax)));
		walls.add(createWallDefinition(new Point3d(xMin, 0, zMax), new Point3d(xMin, 0, zMin)));

		return walls;
	}
}
