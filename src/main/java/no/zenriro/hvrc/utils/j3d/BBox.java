package no.zenriro.hvrc.utils.j3d;

import org.jogamp.java3d.BoundingBox;
import org.jogamp.java3d.Bounds;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Tuple3f;

/**
 * An axis-aligned box (a Java3D BoundingBox) with Vec3 accessors. The "lower center" and "upper
 * center" are the middles of the bottom and top faces (y is up).
 */
public class BBox extends BoundingBox {

	/**
	 * An empty box: lower (1, 1, 1) above upper (-1, -1, -1). Combining skips it; transforming it
	 * gives the box -1..1 moved by the transform.
	 */
	public BBox() {
		super(new Point3d(1, 1, 1), new Point3d(-1, -1, -1));
	}

	public BBox(Bounds bounds) {
		super(bounds);
	}

	/** The union of the boxes. */
	public BBox(Bounds[] bounds) {
		super(bounds);
	}

	public BBox(Point3d lower, Point3d upper) {
		super(lower, upper);
	}

	public BBox(Tuple3f lower, Tuple3f upper) {
		super(new Point3d(lower), new Point3d(upper));
	}

	/** The box around packed x, y, z coordinates; empty when there are none. */
	public BBox(float[] coords) {
		this();
		if (coords.length >= 3) {
			Point3d lower = new Point3d(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
			Point3d upper = new Point3d(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
			for (int i = 0; i + 2 < coords.length; i += 3) {
				lower.x = Math.min(lower.x, coords[i]);
				lower.y = Math.min(lower.y, coords[i + 1]);
				lower.z = Math.min(lower.z, coords[i + 2]);
				upper.x = Math.max(upper.x, coords[i]);
				upper.y = Math.max(upper.y, coords[i + 1]);
				upper.z = Math.max(upper.z, coords[i + 2]);
			}
			setLower(lower);
			setUpper(upper);
		}
	}

	public static BBox fromCenterAndSize(Tuple3f center, Tuple3f size) {
		Vec3 half = new Vec3(size).scale(0.5);
		return new BBox(new Vec3(center).sub_(half), new Vec3(center).add_(half));
	}

	public Vec3 getLower() {
		Point3d p = new Point3d();
		getLower(p);
		return new Vec3(p);
	}

	public Vec3 getUpper() {
		Point3d p = new Point3d();
		getUpper(p);
		return new Vec3(p);
	}

	public Vec3 getCenter() {
		return new Vec3(getLower()).interpolate_(getUpper(), 0.5f);
	}

	/** upper - lower */
	public Vec3 getSize() {
		return getUpper().sub_(getLower());
	}

	/** Middle of the bottom face. */
	public Vec3 getLowerCenter() {
		return getCenter().setY_(getLower().y);
	}

	/** Middle of the top face. */
	public Vec3 getUpperCenter() {
		return getCenter().setY_(getUpper().y);
	}

	/** True when p lies inside the box or on its faces. */
	public boolean intersect(Tuple3f p) {
		return intersect(new Point3d(p));
	}
}
