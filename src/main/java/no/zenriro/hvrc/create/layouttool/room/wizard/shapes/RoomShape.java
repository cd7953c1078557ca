package no.zenriro.hvrc.create.layouttool.room.wizard.shapes;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ResourceBundle;

import no.zenriro.hvrc.create.util.parametric.room.POWall;
import no.zenriro.hvrc.create.util.parametric.room.WallDefinition;

import org.jogamp.vecmath.Point3d;

/**
 * Represents one of the predefined room shapes. This class is abstract, and to implement a room shape you must
 * create a subclass.
 */
public abstract class RoomShape {

	/** Identifier of shape */
	private String id = null;

	/** Width of room */
	protected float width = 10;

	/** Depth of room */
	protected float depth = 10;

	/** Height of room */
	protected float height = 2.4f; // 2.4 meters default

	/**
	 * Length value that can be used by subclass to parametize its shape. How this value is used depends on the
	 * implementation of the {@link RoomShape}.
	 */
	protected float lengthA = 0f;

	/** Length value. See lengthA. */
	protected float lengthB = 0f;

	/** Length value. See lengthA. */
	protected float lengthC = 0f;

	protected boolean hasGround = true;

	protected boolean hasFloor = true;

	protected boolean hasCeiling = false;

	protected boolean hasWalls = true;

	protected float floorThickness = 0.1f; //10cm thick floor

	protected float ceilingThickness = 0.1f; //10cm thick ceiling

	protected float wallThickness = 0.1f; //10cm thick walls

	/**
	 * Stored as a factor, not a percent: 1.5 means the ground is 50 % larger than the room. The
	 * getter and setter convert to and from percent.
	 */
	protected float groundDimensionsMultiplier = 1.5f;

	/**
	 * Always at least 1, because setNumberOfStoreys ignores values below 1.
	 */
	protected int numberOfStoreys = 1;

	/** Path to image for display of shape */
	private final static String imagePath = "no/zenriro/hvrc/create/layouttool/room/"
			+ "wizard/shapes/images/";

	/**
	 * Rotation in radians. The shape subclasses set it from their generation angle, so 90 degrees
	 * stores -PI/2.
	 */
	private float rotation = 0f;

	/**
	 * Constructor
	 * 
	 * @param id Identifier of the layout shape. This value is used as the message-resource identifier for the name
	 *           displayed in the UI, and to find URL's for icons.
	 */
	public RoomShape(String id) {
		this.id = id;
	}

	/**
	 * Returns <code>true</code> if this shape implementation use the <em>A</em> length value. <br>
	 * <b>Note:</b> If this method return <code>false</code> then the <em>A</em> length property is ignored.
	 */
	public abstract boolean hasLengthA();

	/**
	 * Returns <code>true</code> if this shape implementation use the <em>B</em> length value. <br>
	 * <b>Note:</b> If this method return <code>false</code> then the <em>B</em> length property is ignored.
	 */
	public abstract boolean hasLengthB();

	/**
	 * Returns <code>true</code> if this shape implementation use the <em>C</em> length value. <br>
	 * <b>Note:</b> If this method return <code>false</code> then the <em>C</em> length property is ignored.
	 */
	public abstract boolean hasLengthC();

	/**
	 * Returns identifier of shape
	 */
	public final String getId() {
		return id;
	}

	/**
	 * Set identifier of shape
	 */
	public final void setId(String id) {
		this.id = id;
	}

	/**
	 * Returns width
	 */
	public final float getWidth() {
		return this.width;
	}

	/**
	 * Set width
	 * 
	 * @param value Width
	 */
	public final void setWidth(float value) {
		// Negative input is stored as its magnitude, so -4 becomes 4. Height, depth and the
		// thickness setters do the same. The A, B and C lengths are stored as given.
		this.width = Math.abs(value);
	}

	/**
	 * Returns height
	 */
	public final float getHeight() {
		return this.height;
	}

	/**
	 * Set height
	 * 
	 * @param value Height
	 */
	public final void setHeight(float value) {
		this.height = Math.abs(value);
	}

	/**
	 * Returns depth
	 */
	public final float getDepth() {
		return this.depth;
	}

	/**
	 * Set depth
	 * 
	 * @param value Depth
	 */
	public final void setDepth(float value) {
		this.depth = Math.abs(value);
	}

	/**
	 * Returns line length value. The meaning of this value depend on the actual shape implementation.
	 */
	public final float getA() {
		return lengthA;
	}

	/**
	 * Set <em>A</em> length value
	 * 
	 * @param lengthA Length value.
	 */
	public void setA(float lengthA) {
		// The sign is kept here. TRoomShape and URoomShape clamp negative lengths to 0 when
		// generating.
		this.lengthA = lengthA;
	}

	/**
	 * Returns line length value. The meaning of this value depend on the actual shape implementation.
	 */
	public final float getB() {
		return lengthB;
	}

	/**
	 * Set <em>B</em> length value
	 * 
	 * @param lengthB Length value.
	 */
	public void setB(float lengthB) {
		this.lengthB = lengthB;
	}

	/**
	 * Returns line length value. The meaning of this value depend on the actual shape implementation.
	 */
	public final float getC() {
		return lengthC;
	}

	/**
	 * Set <em>C</em> length value
	 * 
	 * @param lengthC Length value.
	 */
	public void setC(float lengthC) {
		this.lengthC = lengthC;
	}

	/**
	 * Returns <code>true</code> if the room has a floor
	 */
	public final boolean hasFloor() {
		return hasFloor;
	}

	public void setHasFloor(boolean hasFloor) {
		this.hasFloor = hasFloor;
	}

	/**
	 * Returns <code>true</code> if the room has a ground
	 */
	public final boolean hasGround() {
		return hasGround;
	}

	public final void setHasGround(boolean hasGround) {
		this.hasGround = hasGround;
	}

	/**
	 * Returns <code>true</code> if the room has ceiling
	 */
	public final boolean hasCeiling() {
		return hasCeiling;
	}

	public final void setHasCeiling(boolean hasCeiling) {
		this.hasCeiling = hasCeiling;
	}

	/**
	 * @return thickness of floor
	 */
	public final float getFloorThickness() {
		return floorThickness;
	}

	/**
	 * @param value Thickness of floor
	 */
	public final void setFloorThickness(float value) {
		this.floorThickness = Math.abs(value);
	}

	/**
	 * @return thickness of ceiling
	 */
	public final float getCeilingThickness() {
		return ceilingThickness;
	}

	/**
	 * Set thickness of ceiling
	 * 
	 * @param value Thickness of ceiling
	 */
	public final void setCeilingThickness(float value) {
		this.ceilingThickness = Math.abs(value);
	}

	/**
	 * @return thickness of walls
	 */
	public final float getWallThickness() {
		return wallThickness;
	}

	/**
	 * @param value Thickness of walls
	 */
	public final void setWallThickness(float value) {
		this.wallThickness = Math.abs(value);
	}

	/**
	 * Returns the percentage by which the ground dimensions exceed the dimensions of the room. If the room has no
	 * ground then this value is 1.
	 */
	public final float getGroundDimensionsMultiplier() {
		// Without ground the result is 1, whatever multiplier is stored.
		if (!this.hasGround)
			return 1;
		// Converts the factor to percent: 1.5 gives |150 - 100| = 50.
		return Math.abs((this.groundDimensionsMultiplier * 100) - 100);
	}

	/**
	 * Set the ground dimensions multiplier from a percentage added to the room dimensions.
	 * 
	 * @param value Percentage
	 */
	public final void setGroundDimensionsMultiplier(float value) {
		if (this.groundDimensionsMultiplier < 0) {
			this.groundDimensionsMultiplier = 1;
		} else {
			// Converts percent to a factor: 50 gives 1.5. The sign of the value is dropped, so -50
			// also gives 1.5.
			this.groundDimensionsMultiplier = 1 + Math.abs(value / 100f);
		}
	}

	public final URL getIcon() {
		// Looked up through the system class loader as imagePath + id + "-icon.png". Returns null
		// when the resource is absent.
		return (ClassLoader.getSystemResource(imagePath + id + "-icon.png"));
	}

	public final URL getDiagram() {
		return (ClassLoader.getSystemResource(imagePath + id + "-diag.png"));
	}

	public final String getName() {
		// getBundle throws MissingResourceException when the bundle cannot be found. getString
		// throws it when the id has no entry.
		ResourceBundle b = ResourceBundle.getBundle("no/zenriro/hvrc/create/layouttool/room/wizard/shapes/shapes");
		return b.getString(this.id);
	}

	/**
	 * 
	 * @return number of floors & ceilings generated by wall generation
	 */
	public int getNumberOfStoreys() {
		return numberOfStoreys;
	}

	/**
	 * Set number of storeys; values below 1 are ignored.
	 */
	public void setNumberOfStoreys(int numberOfStoreys) {
		if (numberOfStoreys > 0)
			this.numberOfStoreys = numberOfStoreys;
	}

	/**
	 * @return true if layout has walls, false otherwise
	 */
	public boolean hasWalls() {
		return hasWalls;
	}

	public void setHasWalls(boolean hasWalls) {
		this.hasWalls = hasWalls;
	}

	/**
	 * Every wall the shapes create goes through here, so each one gets the plain WALL type.
	 */
	protected WallDefinition createWallDefinition(Point3d start, Point3d end) {
		WallDefinition w = new WallDefinition(start, end);
		w.setWallType(POWall.WallType.WALL);
		return w;
	}

	/**
	 * Remove empty walls from the wall list
	 * 
	 * @param l list with wall definitions
	 * @return list with wall definitions minus the one's with zero length.
	 */
	protected ArrayList removeEmptyWalls(ArrayList l) {
		WallDefinition wd;
		Point3d start;
		Point3d end;

		// Walks from the end so that removing an entry does not shift the indices still to be
		// visited.
		for (int i = l.size() - 1; i >= 0; i--) {
			wd = (WallDefinition) l.get(i);
			end = new Point3d(wd.getEndP3d());
			start = new Point3d(wd.getStartP3d());
			// Uses exact point equality, so only walls whose ends coincide exactly are dropped.
			// The list passed in is changed in place and returned.
			if (end.equals(start)) {
				l.remove(i);
			}
		}
		return l;
	}

	/**
	 * Generates the walls of the shape.
	 * 
	 * @return Collection with WallDefinition's
	 */
	public abstract Collection generate();

	/**
	 * Calls getName, so it throws whenever getName throws for this id.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("type = ");
		sb.append(this.getName());
		sb.append('\n');
		sb.append("width = ");
		sb.append(this.width);
		sb.append('\n');
		sb.append("depth = ");
		sb.append(this.depth);
		sb.append('\n');
		sb.append("height = ");
		sb.append(this.height);
		sb.append('\n');
		sb.append("a = ");
		sb.append(this.lengthA);
		sb.append('\n');
		sb.append("b = ");
		sb.append(this.lengthB);
		sb.append('\n');
		sb.append("c = ");
		sb.append(this.lengthC);
		sb.append('\n');
		sb.append("hasGround = ");
		sb.append(this.hasGround);
		sb.append('\n');
		sb.append("hasFloor = ");
		sb.append(this.hasFloor);
		sb.append('\n');
		sb.append("hasCeiling = ");
		sb.append(this.hasCeiling);
		sb.append('\n');
		sb.append("hasWalls = ");
		sb.append(this.hasWalls);
		sb.append('\n');
		sb.append("floorThickness = ");
		sb.append(this.floorThickness);
		sb.append('\n');
		sb.append("ceilingThickness = ");
		sb.append(this.ceilingThickness);
		sb.append('\n');
		sb.append("wallThickness = ");
		sb.append(this.wallThickness);
		sb.append('\n');
		sb.append("groundDimensionsMultiplier = ");
		sb.append(this.groundDimensionsMultiplier);
		sb.append('\n');
		sb.append("numberOfStoreys = ");
		sb.append(this.numberOfStoreys);
		sb.append('\n');
		return sb.toString();
	}

	public float getRotation() {
		return rotation;
	}

	public void setRotation(float rotation) {
		this.rotation = rotation;
	}
}
