package no.zenriro.hvrc.utils.j3d;

import java.util.List;

import org.jogamp.vecmath.Tuple2f;
import org.jogamp.vecmath.Tuple3d;
import org.jogamp.vecmath.Tuple3f;
import org.jogamp.vecmath.Tuple3i;
import org.jogamp.vecmath.Tuple4f;
import org.jogamp.vecmath.Vector3f;
import org.jogamp.vecmath.Vector4f;

/**
 * A mutable 3D float vector, usable wherever vecmath takes a Vector3f or Tuple3f.
 * <p>
 * Methods change this vector in place and return it, so calls can be chained. A name ending in
 * '_' is the chainable form of the vecmath method of the same name (which returns void), e.g.
 * {@code new Vec3(a).sub_(b).normalize_()}. Static methods with a capital letter return new
 * vectors.
 */
public class Vec3 extends Vector3f {

	private static final long serialVersionUID = 1L;

	public Vec3() {
	}

	public Vec3(double x, double y, double z) {
		super((float) x, (float) y, (float) z);
	}

	public Vec3(float[] xyz) {
		super(xyz);
	}

	public Vec3(Tuple3f t) {
		super(t);
	}

	public Vec3(Tuple3d t) {
		super(t);
	}

	public Vec3(Tuple3i t) {
		super(t.x, t.y, t.z);
	}

	/** z is 0. */
	public Vec3(Tuple2f t) {
		super(t.x, t.y, 0f);
	}

	// ------------------------------------------------------------ chainable vecmath operations

	public Vec3 set_(Tuple3f t) {
		set(t);
		return this;
	}

	/** Sets component index (0 = x, 1 = y, 2 = z) to value. */
	public Vec3 set(int index, float value) {
		switch (index) {
			case 0: x = value; break;
			case 1: y = value; break;
			case 2: z = value; break;
			default: throw new IndexOutOfBoundsException("Vec3 index " + index);
		}
		return this;
	}

	public Vec3 setX_(float x) {
		this.x = x;
		return this;
	}

	public Vec3 setY_(float y) {
		this.y = y;
		return this;
	}

	public Vec3 setZ_(float z) {
		this.z = z;
		return this;
	}

	public Vec3 add_(Tuple3f t) {
		add(t);
		return this;
	}

	public Vec3 add_(Tuple3f t1, Tuple3f t2) {
		add(t1, t2);
		return this;
	}

	public Vec3 add(float dx, float dy, float dz) {
		x += dx;
		y += dy;
		z += dz;
		return this;
	}

	public Vec3 sub_(Tuple3f t) {
		sub(t);
		return this;
	}

	public Vec3 sub_(Tuple3f t1, Tuple3f t2) {
		sub(t1, t2);
		return this;
	}

	public Vec3 sub(float dx, float dy, float dz) {
		x -= dx;
		y -= dy;
		z -= dz;
		return this;
	}

	public Vec3 sub(Tuple3d t) {
		x -= t.x;
		y -= t.y;
		z -= t.z;
		return this;
	}

	public Vec3 negate_() {
		negate();
		return this;
	}

	public Vec3 normalize_() {
		normalize();
		return this;
	}

	public Vec3 scale_(float s) {
		scale(s);
		return this;
	}

	public Vec3 scale(double s) {
		scale((float) s);
		return this;
	}

	/** Per-component scale. */
	public Vec3 scale(double sx, double sy, double sz) {
		x *= sx;
		y *= sy;
		z *= sz;
		return this;
	}

	/** Per-component scale. */
	public Vec3 scale(Tuple3f s) {
		return scale(s.x, s.y, s.z);
	}

	/** this = s * t1 + t2 */
	public Vec3 scaleAdd_(float s, Tuple3f t1, Tuple3f t2) {
		scaleAdd(s, t1, t2);
		return this;
	}

	/** this = v1 x v2 */
	public Vec3 cross_(Vector3f v1, Vector3f v2) {
		cross(v1, v2);
		return this;
	}

	public Vec3 interpolate_(Tuple3f t1, Tuple3f t2, float alpha) {
		interpolate(t1, t2, alpha);
		return this;
	}

	public Vec3 interpolate_(Tuple3f t, float alpha) {
		interpolate(t, alpha);
		return this;
	}

	public Vec3 absolute_() {
		absolute();
		return this;
	}

	public Vec3 clamp_(float min, float max) {
		clamp(min, max);
		return this;
	}

	/** Clamps each component between the matching components of min and max. */
	public Vec3 clamp_(Tuple3f min, Tuple3f max) {
		return clampMin(min).clampMax(max);
	}

	public Vec3 clampMax_(float max) {
		clampMax(max);
		return this;
	}

	public Vec3 clampMin_(float min) {
		clampMin(min);
		return this;
	}

	/** Raises each component to at least the matching component of min. */
	public Vec3 clampMin(Tuple3f min) {
		x = Math.max(x, min.x);
		y = Math.max(y, min.y);
		z = Math.max(z, min.z);
		return this;
	}

	/** Lowers each component to at most the matching component of max. */
	public Vec3 clampMax(Tuple3f max) {
		x = Math.min(x, max.x);
		y = Math.min(y, max.y);
		z = Math.min(z, max.z);
		return this;
	}

	/** Keeps the direction and sets the length. */
	public Vec3 setLength(float length) {
		normalize();
		scale(length);
		return this;
	}

	/** Takes x, y and z; w is ignored. */
	public Vec3 fromVector4f(Vector4f v) {
		set(v.x, v.y, v.z);
		return this;
	}

	// ------------------------------------------------------------ queries

	public float distance(Tuple3f t) {
		return (float) Math.sqrt(distanceSquared(t));
	}

	public float distance(Tuple3d t) {
		return distance(new Vec3(t));
	}

	public float distanceSquared(Tuple3f t) {
		float dx = x - t.x, dy = y - t.y, dz = z - t.z;
		return dx * dx + dy * dy + dz * dz;
	}

	public float sum() {
		return x + y + z;
	}

	/** The largest component. */
	public float max() {
		return Math.max(x, Math.max(y, z));
	}

	public boolean containsNaN() {
		return Float.isNaN(x) || Float.isNaN(y) || Float.isNaN(z);
	}

	public float[] toFloats() {
		return new float[] { x, y, z };
	}

	public double[] toDoubles() {
		return new double[] { x, y, z };
	}

	// ------------------------------------------------------------ static helpers

	public static Vec3 Add(Tuple3f t1, Tuple3f t2) {
		return new Vec3().add_(t1, t2);
	}

	public static Vec3 Negate(Tuple3f t) {
		return new Vec3(t).negate_();
	}

	public static float dot(Vector3f v1, Vector3f v2) {
		return v1.dot(v2);
	}

	/** Angle in radians, 0 to PI. */
	public static float angle(Vector3f v1, Vector3f v2) {
		return v1.angle(v2);
	}

	public static float distance(Tuple3f t1, Tuple3f t2) {
		return new Vec3(t1).distance(t2);
	}

	public static float distance(Tuple3f t1, Tuple3d t2) {
		return new Vec3(t1).distance(new Vec3(t2));
	}

	/**
	 * Angle in radians, 0 to 2 PI, that turns v1 onto v2 counterclockwise about the axis
	 * (looking down the axis from its tip).
	 */
	public static float angle2PI(Vec3 v1, Vec3 v2, Vec3 axis) {
		float angle = v1.angle(v2);
		if (new Vec3().cross_(v1, v2).dot(axis) < 0)
			angle = (float) (2 * Math.PI) - angle;
		return angle;
	}

	/**
	 * Per-axis difference of two sets of angles in degrees, each folded into 0 to 180, so 350 and
	 * 10 differ by 20.
	 */
	public static Vec3 getAngleDifDeg(Tuple3f deg1, Tuple3f deg2) {
		return new Vec3(angleDifDeg(deg1.x, deg2.x), angleDifDeg(deg1.y, deg2.y), angleDifDeg(deg1.z, deg2.z));
	}

	private static float angleDifDeg(float a, float b) {
		float d = Math.abs(a - b) % 360f;
		return d > 180f ? 360f - d : d;
	}

	/** The point on the line through a and b that is closest to p. */
	public static Vec3 projectPointToLine(Tuple3f a, Tuple3f b, Tuple3f p) {
		Vec3 dir = new Vec3(b).sub_(a);
		float len2 = dir.lengthSquared();
		if (len2 == 0f)
			return new Vec3(a);
		float t = new Vec3(p).sub_(a).dot(dir) / len2;
		return dir.scaleAdd_(t, dir, a);
	}

	/** Parses the first three strings as x, y and z. */
	public static Vec3 parse(String[] xyz) {
		return new Vec3(Float.parseFloat(xyz[0].trim()), Float.parseFloat(xyz[1].trim()), Float.parseFloat(xyz[2].trim()));
	}

	/** x, y, z of each tuple in turn. */
	public static float[] toPackedFloats(List<? extends Tuple3f> tuples) {
		float[] floats = new float[tuples.size() * 3];
		int i = 0;
		for (Tuple3f t : tuples) {
			floats[i++] = t.x;
			floats[i++] = t.y;
			floats[i++] = t.z;
		}
		return floats;
	}

	public static float[] tuple2fToPackedFloats(List<? extends Tuple2f> tuples) {
		float[] floats = new float[tuples.size() * 2];
		int i = 0;
		for (Tuple2f t : tuples) {
			floats[i++] = t.x;
			floats[i++] = t.y;
		}
		return floats;
	}

	public static float[] tuple3dToPackedFloats(List<? extends Tuple3d> tuples) {
		float[] floats = new float[tuples.size() * 3];
		int i = 0;
		for (Tuple3d t : tuples) {
			floats[i++] = (float) t.x;
			floats[i++] = (float) t.y;
			floats[i++] = (float) t.z;
		}
		return floats;
	}

	public static float[] tuple4fToPackedFloats(List<? extends Tuple4f> tuples) {
		float[] floats = new float[tuples.size() * 4];
		int i = 0;
		for (Tuple4f t : tuples) {
			floats[i++] = t.x;
			floats[i++] = t.y;
			floats[i++] = t.z;
			floats[i++] = t.w;
		}
		return floats;
	}
}
