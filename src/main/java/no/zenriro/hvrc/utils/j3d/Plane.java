package no.zenriro.hvrc.utils.j3d;

import org.jogamp.vecmath.Matrix3f;
import org.jogamp.vecmath.Tuple3d;
import org.jogamp.vecmath.Tuple3f;
import org.jogamp.vecmath.Tuple4f;
import org.jogamp.vecmath.Vector4f;

/**
 * Mutable infinite plane.
 */
public class Plane {

	public final Vec3 pos = new Vec3();
	/**
	 * The defaults describe the plane y = 0.
	 */
	public final Vec3 normal = new Vec3(0, 1, 0);

	public Plane() {
	}

	public Plane(Plane plane) {
		pos.set(plane.pos);
		normal.set(plane.normal);
	}

	public Plane(Tuple3d position, Tuple3d direction) {
		this(new Vec3(position), new Vec3(direction));
	}

	public Plane(Tuple3f position, Tuple3f direction) {
		setPosition(position);
		setNormal(direction);
	}

	public Plane(Tuple4f plane) {
		normal.set(plane.x, plane.y, plane.z);
		// From Ax + By + Cz + D = 0, pos = -D * (A,B,C) lies on the plane when (A,B,C) is unit
		// length. (0,1,0,-3) gives pos (0,3,0). The normal is not normalized here.
		pos.scale(-plane.w, normal);
	}

	public Plane setPosition(Tuple3f position) {
		pos.set(position);
		return this;
	}

	public Plane setNormal(Tuple3f direction) {
		normal.set(direction);
		// A zero normal is kept as zero rather than normalized, because normalizing would divide
		// by zero.
		if (normal.lengthSquared() != 0) {
			normal.normalize();
		}
		return this;
	}

	public float distanceTo(Tuple3f point) {
		// This is a signed distance, positive on the normal's side, and it assumes a unit normal.
		return new Vec3(point).sub_(pos).dot(normal);
	}

	public Tuple3f projectPoint(Tuple3f point) {
		float distanceToPoint = distanceTo(point);
		Tuple3f moveAmount = new Vec3(normal).scale_(distanceToPoint);
		// The argument itself is moved onto the plane and returned.
		point.sub(moveAmount);
		return point;
	}

	public Plane transform(Mat4 matrix) {
		matrix.transformAsPoint(pos);
		matrix.transformAsVector(normal);
		// The normal is renormalized because the matrix may scale it.
		normal.normalize();
		return this;
	}

	/**
	 * Return the Plane's plane equation (Ax + By + Cz + D = 0) in the form
	 * (x = A, y = B, z = C, w = D).
	 */
	public Vector4f toEquation() {
		// D = -pos·normal. pos (0,3,0) with normal (0,1,0) gives D = -3.
		return new Vector4f(normal.x, normal.y, normal.z, -pos.dot(normal));
	}

	/**
	 * Return the Plane's orientation as a rotation matrix.
	 * 
	 * The y unit vector maps to the normal.
	 */
	public Matrix3f getRotationMatrix() {
		Vec3 n1 = getMostOrthogonalToVector(normal);
		Vec3 n2 = new Vec3().cross_(n1, normal);
		Matrix3f matrix = new Matrix3f(n1.x, normal.x, n2.x, n1.y, normal.y, n2.y, n1.z, normal.z, n2.z);
		return matrix;
	}

	/** return vector that is perpendicular (approx) to the given vector */
	private Vec3 getMostOrthogonalToVector(Vec3 v) {
		float[] coords = v.toFloats();
		int choice = 0;
		for (int i = 0; i < 3; ++i) {
			// This picks the axis with the smallest component, and ties keep the earlier axis. Its
			// unit vector minus its projection onto v is then returned. For v = (0,1,0) this gives
			// (1,0,0).
			if (Math.abs(coords[i]) < Math.abs(coords[choice])) {
				choice = i;
			}
		}
		float proj = coords[choice];
		float[] ortho = new float[] { 0, 0, 0 };
		ortho[choice] = 1.0f;
		for (int i = 0; i < 3; ++i) {
			ortho[i] -= proj * coords[i];
		}
		Vec3 result = new Vec3(ortho);
		result.normalize();
		return result;
	}

	/**
	 * Returns a String that represents the value of this plane.
	 */
	@Override
	public String toString() {
		return "Plane pos" + pos + " normal" + normal;
	}

}
