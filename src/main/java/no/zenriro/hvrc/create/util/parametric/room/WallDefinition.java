/*
 * Holds the parameters of one straight wall segment: its two endpoints, height, thickness, floor
 * and ceiling thicknesses, colour, an optional door or window hole, and its scene-graph children.
 * Each time an endpoint is set, calculateRotation recomputes three things: the unit direction, an
 * axis-angle rotation about the vertical axis, and an absolute Y rotation that includes the parent
 * rotation given through setNewYRotation. getRotation, getDirection and getEndpointRotation return
 * the internal objects, and later recalculations or setters overwrite those objects in place.
 */
package no.zenriro.hvrc.create.util.parametric.room;

import java.util.ArrayList;
import java.util.Collection;

import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.AxisAngle4d;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3d;

public class WallDefinition {

	private Point3f startP3d, endP3d;

	/**
	 * Rotation about +Y or -Y that turns the +X axis toward the wall direction; calculateRotation
	 * rewrites it in place.
	 */
	private AxisAngle4d rotation = new AxisAngle4d();
	// The unit vector, from start to end.
	private Vector3d directionV3d = new Vector3d();

	private Color3f color;
	private String name;
	private Collection<TransformGroup> children;

	private float height = 2.4f;
	private Transform3D endPointRotation = new Transform3D();
	private Point3d[] startPoints;
	private float thickness;

	private float floorThickness = 0;
	private float ceilingThickness = 0;

	private boolean isLast;
	private float mitreCut;
	/**
	 * Absolute rotation in radians, parentY plus the wall's own angle, lying in (parentY, parentY
	 * + 2π] once computed.
	 */
	private double yRot = 0;
	private double parentY = 0;
	private boolean visible = true;

	private ArrayList<TransformGroup> splitList;

	private int index;
	
	/**
	 * -1 means unset; getHoleHeight then falls back to a default that depends on the wall type.
	 */
	private float holeHeight = -1;
	
	private static final float defaultDoorHeight = 2.05f;

	private static final float defaultHoleWidth = 0.9f;
	/**
	 * -1 means unset; getHoleWidth then falls back to the default for walls with a hole.
	 */
	private float holeWidth = -1;

	private static final float defaultWindowHeight = 0.9f;

	private POWall.WallType currentType;
	
	/**
	 * Colour defaults to light grey. When setStartP3d runs, the end point is still null, so
	 * calculateRotation returns early; setEndP3d is the first call that computes the rotation.
	 */
	public WallDefinition(Point3d start, Point3d end) {
		color = new Color3f(0.9f, 0.9f, 0.9f);
		setStartP3d(new Point3f(start));
		setEndP3d(new Point3f(end));
	}

	/**
	 * Copies the endpoints, name, colour, height, floor and ceiling thicknesses and parent
	 * rotation. The children collection is shared by reference, and thickness, wall type and hole
	 * sizes keep their defaults. parentY is set before calculateRotation so that yRot includes it.
	 */
	public WallDefinition(WallDefinition wd) {
		startP3d = new Point3f(wd.getStartP3d());
		endP3d = new Point3f(wd.getEndP3d());
		setName(wd.getName());
		setColor(wd.getColor());
		setHeight(wd.getHeight());
		setChildren(wd.getChildren());
		floorThickness = wd.getFloorThickness();
		ceilingThickness = wd.getCeilingThickness();
		parentY = wd.getParentRotation();
		calculateRotation();
	}

	public Point3f getStartP3d() {
		return startP3d;
	}

	public Point3f getEndP3d() {
		return endP3d;
	}

	/**
	 * Returns 0 and leaves rotation, direction and yRot unchanged when an endpoint is null or the
	 * endpoints are at most 1e-5 apart.
	 */
	private double calculateRotation() {
		if ((getStartP3d() == null) || (getEndP3d() == null)) {
			return 0;
		}

		if (getStartP3d().distance(getEndP3d()) <= (float)0.00001) {
			return 0f;
		}

		Vector3d end = new Vector3d(getEndP3d());
		Vector3d start = new Vector3d(getStartP3d());
		Vector3d diffV3d = new Vector3d();

		end.sub(start);
		diffV3d.set(end);

		// Despite its name this is the +X axis, and the wall angle is measured from it.
		Vector3d up = new Vector3d(1, 0, 0);
		up.normalize();
		end.normalize();

		Vector3d conAxs = new Vector3d();
		Vector3d cross = new Vector3d();
		cross.cross(up, end);

		// X cross d has a y component of -d.z, so the axis is +Y for walls heading toward -Z and
		// -Y otherwise, including walls parallel to X.
		if (cross.y > 0) {
			conAxs.set(0, 1, 0);
		} else {
			conAxs.set(0, -1,0);
		}
		
		double angle = diffV3d.angle(up);

		directionV3d.set(diffV3d);
		directionV3d.normalize();

		rotation.set(conAxs, angle);
		// Both cases become one counter-clockwise angle about +Y. Direction (0,0,-1) gives angle
		// π/2 and yRot = parentY + π/2. Direction (0,0,1) also gives angle π/2 but yRot = parentY
		// + 3π/2. Direction (1,0,0) gives parentY + 2π.
		if (conAxs.y > 0) {
			yRot = parentY + angle;
		} else {
			yRot = parentY + (2 * Math.PI - angle);
		}

		return yRot;
	}

	public double getLength() {
		if (getStartP3d() == null) {
			return 0;
		}
		return getStartP3d().distance(getEndP3d());
	}

	public AxisAngle4d getRotation() {
		return rotation;
	}

	public Vector3d getDirection() {
		return directionV3d;
	}

	public void setStartP3d(Point3f p) {
		startP3d = new Point3f(p);
		calculateRotation();
	}

	public void setEndP3d(Point3f p) {
		endP3d = new Point3f(p);
		calculateRotation();
	}

	public void setWallType(POWall.WallType wt) {
		currentType = wt;
	}
	
	public POWall.WallType getWallType() {
		return currentType;
	}

	public Color3f getColor() {
		return color;
	}

	public void setColor(Color3f color) {
		this.color = new Color3f(color);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setChildren(Collection<TransformGroup> c) {
		children = c;
	}

	public Collection<TransformGroup> getChildren() {
		return children;
	}

	public float getHeight() {
		return height;
	}

	public void setHeight(float height) {
		this.height = height;
	}
	
	public void setHoleWidth(float width) {
		holeWidth = width;
	}

	/**
	 * A negative width counts as unset. For any type other than WALL, including a null type, the
	 * default 0.9 is returned; a plain WALL returns the stored value as it is, which is -1 if it
	 * was never set.
	 */
	public float getHoleWidth() {
		if (holeWidth < 0 && currentType != POWall.WallType.WALL) {
			return defaultHoleWidth;
		} else {
			return holeWidth;
		}
	}

	public void setHoleHeight(float height) {
		holeHeight = height;
	}

	/**
	 * An unset height defaults to 2.05 for WALL_WITH_DOOR and to 0.9 for every other type.
	 */
	public float getHoleHeight() {
		if (holeHeight < 0) {
			return (currentType == POWall.WallType.WALL_WITH_DOOR) ? defaultDoorHeight : defaultWindowHeight;
		} else {
			return holeHeight;
		}
	}

	public Transform3D getEndpointRotation() {
		return endPointRotation;
	}

	/**
	 * Copies into the existing transform, so anyone holding the result of getEndpointRotation sees
	 * the change.
	 */
	public void setEndpointRotation(Transform3D t) {
		endPointRotation.set(t);
	}

	public void setStartPoints(Point3d[] points) {
		startPoints = points;
	}

	public Point3d[] getStartPoints() {
		return startPoints;
	}

	public void setThickness(float t) {
		thickness = t;
	}

	public float getThickness() {
		return thickness;
	}

	public void setFloorThickness(float t) {
		floorThickness = t;
	}

	public float getFloorThickness() {
		return floorThickness;
	}

	public void setCeilingThickness(float t) {
		ceilingThickness = t;
	}

	public float getCeilingThickness() {
		return ceilingThickness;
	}

	public void setLast(boolean l) {
		isLast = l;
	}

	public boolean isLast() {
		return isLast;
	}

	public void setMitreCut(float c) {
		mitreCut = c;
	}

	public float getMitreCut() {
		return mitreCut;
	}

	public double getParentRotation() {
		return parentY;
	}

	public void setNewYRotation(double r) {
		parentY = r;
	}

	/**
	 * Recomputes on every call, so the result reflects the latest endpoints and parent rotation; a
	 * degenerate or incomplete wall yields 0.
	 */
	public double getYRotation() {
		return calculateRotation();
	}

	public void setVisible(boolean vis) {
		visible = vis;
	}

	public boolean getVisible() {
		return visible;
	}

	void setSplitList(ArrayList<TransformGroup> list) {
		splitList = list;
	}

	ArrayList<TransformGroup> getSplitList() {
		return splitList;
	}

	/**
	 * True for every type other than WALL, including a null type.
	 */
	public boolean hasHole() {
		return (currentType != POWall.WallType.WALL);
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	public void update() {
		calculateRotation();
	}
}
