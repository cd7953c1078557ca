package no.zenriro.hvrc.utils.j3d;

import org.jogamp.java3d.Node;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.AxisAngle4d;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Matrix3d;
import org.jogamp.vecmath.Matrix3f;
import org.jogamp.vecmath.Matrix4f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Quat4d;
import org.jogamp.vecmath.Quat4f;
import org.jogamp.vecmath.Tuple3f;
import org.jogamp.vecmath.Vector3d;

/**
 * A Transform3D with chainable helpers.
 * <p>
 * Storage and arrays are those of Transform3D: row-major, column vectors, translation in the last
 * column. {@link #translate}, {@link #rotateEuler}, {@link #scale} and {@link #rotate} multiply on
 * the right (this = this * M), so {@code new Mat4().translate(t).rotateEulerDeg(r).scale(s)} is
 * T * R * S. A name ending in '_' is the chainable form of the Transform3D method of the same name.
 * <p>
 * Euler angles (x, y, z) are in radians (degrees for the *Deg methods) and mean R = Ry * Rx * Rz:
 * y is the heading about the world up axis, x the pitch and z the roll. Decomposed angles have x
 * in -PI/2 to PI/2. This differs from Transform3D.setEuler(Vector3d), which uses Rz * Ry * Rx.
 * Setting Euler angles keeps translation and scale.
 * <p>
 * Forward is -Z (the direction a Java3D view looks), up is +Y and right is +X.
 */
public class Mat4 extends Transform3D {

	public Mat4() {
	}

	public Mat4(Transform3D t) {
		super(t);
	}

	public Mat4(Matrix4f m) {
		super(m);
	}

	/** 16 values, row by row. */
	public Mat4(float[] rowMajor) {
		super(rowMajor);
	}

	/** The transform of the group itself. */
	public Mat4(TransformGroup tg) {
		tg.getTransform(this);
	}

	/** World transform of a live node, including a TransformGroup's own transform. */
	public Mat4(Node node) {
		node.getLocalToVworld(this);
		if (node instanceof TransformGroup)
			mul(new Mat4((TransformGroup) node));
	}

	// ------------------------------------------------------------ factories

	public static Mat4 fromTranslation(Tuple3f t) {
		return new Mat4().setTranslation_(t);
	}

	public static Mat4 fromScale(double s) {
		return new Mat4().setScale_(s);
	}

	public static Mat4 fromEuler(double x, double y, double z) {
		return new Mat4().setEuler(x, y, z);
	}

	public static Mat4 fromEulerDeg(double x, double y, double z) {
		return fromEuler(Math.toRadians(x), Math.toRadians(y), Math.toRadians(z));
	}

	public static Mat4 fromEulerDeg(Tuple3f deg) {
		return fromEulerDeg(deg.x, deg.y, deg.z);
	}

	public static Mat4 fromQuat4d(Quat4d q) {
		Mat4 m = new Mat4();
		m.set(q);
		return m;
	}

	public static Mat4 fromAxisAngle(AxisAngle4d a) {
		Mat4 m = new Mat4();
		m.set(a);
		return m;
	}

	/** Local-to-world transform of a live node (above the node's own transform). */
	public static Mat4 fromLocalToVworld(Node node) {
		Mat4 m = new Mat4();
		node.getLocalToVworld(m);
		return m;
	}

	/** Placed at point with its +Y axis turned (the shortest way) onto normal. */
	public static Mat4 fromBottomHeavy(Tuple3f point, Tuple3f normal) {
		return new Mat4(alignY(normal)).setTranslation_(point);
	}

	/**
	 * Placed at point with its +Y axis turned onto normal, keeping the heading (rotation about Y)
	 * and the scale of current.
	 */
	public static Mat4 fromBottomHeavyPreserveYRot(Tuple3f point, Tuple3f normal, Transform3D current) {
		Mat4 m = new Mat4(alignY(normal));
		m.rotateEuler(0, getEuler(current).y, 0);
		m.scale(getScale(current));
		return m.setTranslation_(point);
	}

	private static Transform3D alignY(Tuple3f normal) {
		Vec3 up = new Vec3(0, 1, 0);
		Vec3 n = new Vec3(normal).normalize_();
		Vec3 axis = new Vec3().cross_(up, n);
		Transform3D r = new Transform3D();
		if (axis.lengthSquared() > 1e-12f)
			r.set(new AxisAngle4d(new Vector3d(axis), up.angle(n)));
		else if (n.y < 0)
			r.rotX(Math.PI);
		return r;
	}

	// ------------------------------------------------------------ static helpers on Transform3D

	/** The transform of world relative to parentWorld: inverse(parentWorld) * world. */
	public static Mat4 calculateDifference(Transform3D world, Transform3D parentWorld) {
		Mat4 m = new Mat4(parentWorld).invert_();
		m.mul(world);
		return m;
	}

	/** Turns world into the local transform under parentWorld, in place, and returns it. */
	public static Transform3D calculateLocal(Transform3D world, Transform3D parentWorld) {
		world.set(calculateDifference(world, parentWorld));
		return world;
	}

	/** Distance between the translations. */
	public static float distance(Transform3D t1, Transform3D t2) {
		return getTranslation(t1).distance(getTranslation(t2));
	}

	/**
	 * Translation and scale are interpolated linearly and rotation spherically; t = 0 gives t1 and
	 * t = 1 gives t2.
	 */
	public static Mat4 interpolate(Transform3D t1, Transform3D t2, double t) {
		Quat4d q = getQuat4d(t1);
		q.interpolate(getQuat4d(t2), t);
		Vec3 scale = new Vec3().interpolate_(getScale(t1), getScale(t2), (float) t);
		Vec3 translation = new Vec3().interpolate_(getTranslation(t1), getTranslation(t2), (float) t);
		Mat4 m = new Mat4();
		m.set(q);
		m.setScale(scale);
		return m.setTranslation_(translation);
	}

	public static Vec3 getTranslation(Transform3D t) {
		Vector3d v = new Vector3d();
		t.get(v);
		return new Vec3(v);
	}

	public static void setTranslation(Transform3D t, Tuple3f translation) {
		t.setTranslation(new Vector3d(translation.x, translation.y, translation.z));
	}

	/** Per-axis scale. */
	public static Vec3 getScale(Transform3D t) {
		Vector3d v = new Vector3d();
		t.getScale(v);
		return new Vec3(v);
	}

	public static Quat4f getQuat4f(Transform3D t) {
		Quat4f q = new Quat4f();
		t.get(q);
		return q;
	}

	public static Quat4d getQuat4d(Transform3D t) {
		Quat4d q = new Quat4d();
		t.get(q);
		return q;
	}

	public static Vec3 getEuler(Transform3D t) {
		Matrix3d m = new Matrix3d();
		t.get(m);
		double sx = -m.m12;
		double x = Math.asin(Math.max(-1, Math.min(1, sx)));
		double y, z;
		if (Math.abs(sx) < 0.9999999) {
			y = Math.atan2(m.m02, m.m22);
			z = Math.atan2(m.m10, m.m11);
		} else {
			// Pitch straight up or down: heading and roll share one axis, so all goes to heading.
			y = Math.atan2(-m.m20, m.m00);
			z = 0;
		}
		return new Vec3(x, y, z);
	}

	public static Vec3 getEulerDeg(Transform3D t) {
		Vec3 e = getEuler(t);
		return new Vec3(Math.toDegrees(e.x), Math.toDegrees(e.y), Math.toDegrees(e.z));
	}

	public static void setEuler(Transform3D t, double x, double y, double z) {
		double cx = Math.cos(x), sx = Math.sin(x);
		double cy = Math.cos(y), sy = Math.sin(y);
		double cz = Math.cos(z), sz = Math.sin(z);
		Matrix3d m = new Matrix3d(
				cy * cz + sy * sx * sz, -cy * sz + sy * sx * cz, sy * cx,
				cx * sz, cx * cz, -sx,
				-sy * cz + cy * sx * sz, sy * sz + cy * sx * cz, cy * cx);
		t.setRotation(m);
	}

	public static void setEulerDeg(Transform3D t, Tuple3f deg) {
		setEuler(t, Math.toRadians(deg.x), Math.toRadians(deg.y), Math.toRadians(deg.z));
	}

	/** Unit -Z axis of the transform. */
	public static Vec3 getForward(Transform3D t) {
		return getAxis(t, 2).negate_();
	}

	/** Unit +Y axis of the transform. */
	public static Vec3 getUp(Transform3D t) {
		return getAxis(t, 1);
	}

	/** Unit +X axis of the transform. */
	public static Vec3 getRight(Transform3D t) {
		return getAxis(t, 0);
	}

	private static Vec3 getAxis(Transform3D t, int column) {
		Matrix3d m = new Matrix3d();
		t.getRotationScale(m);
		Vector3d v = new Vector3d();
		m.getColumn(column, v);
		return new Vec3(v).normalize_();
	}

	// ------------------------------------------------------------ chainable Transform3D operations

	public Mat4 set_(Transform3D t) {
		set(t);
		return this;
	}

	public Mat4 set_(Matrix3f m) {
		set(m);
		return this;
	}

	public Mat4 invert_() {
		invert();
		return this;
	}

	/** this = this * t */
	public Mat4 mul_(Transform3D t) {
		mul(t);
		return this;
	}

	/** this = this * inverse(t) */
	public Mat4 mulInverse_(Transform3D t) {
		mulInverse(t);
		return this;
	}

	public Mat4 setTranslation(Tuple3f t) {
		setTranslation(this, t);
		return this;
	}

	public Mat4 setTranslation_(Tuple3f t) {
		return setTranslation(t);
	}

	public Mat4 setScale_(double s) {
		setScale(s);
		return this;
	}

	public Mat4 setScale_(Vector3d s) {
		setScale(s);
		return this;
	}

	/** Per-axis scale; rotation and translation are kept. */
	public Mat4 setScale(Tuple3f s) {
		return setScale(s.x, s.y, s.z);
	}

	public Mat4 setScale(double x, double y, double z) {
		setScale(new Vector3d(x, y, z));
		return this;
	}

	public Mat4 setEuler(Tuple3f euler) {
		return setEuler(euler.x, euler.y, euler.z);
	}

	public Mat4 setEuler(double x, double y, double z) {
		setEuler(this, x, y, z);
		return this;
	}

	public Mat4 setEulerDeg(Tuple3f deg) {
		setEulerDeg(this, deg);
		return this;
	}

	// ------------------------------------------------------------ right-multiplied operations

	public Mat4 translate(double x, double y, double z) {
		Transform3D t = new Transform3D();
		t.setTranslation(new Vector3d(x, y, z));
		return mul_(t);
	}

	public Mat4 translate(Tuple3f t) {
		return translate(t.x, t.y, t.z);
	}

	public Mat4 rotateEuler(double x, double y, double z) {
		return mul_(fromEuler(x, y, z));
	}

	public Mat4 rotateEuler(Tuple3f euler) {
		return rotateEuler(euler.x, euler.y, euler.z);
	}

	public Mat4 rotateEulerDeg(double x, double y, double z) {
		return mul_(fromEulerDeg(x, y, z));
	}

	public Mat4 rotateEulerDeg(Tuple3f deg) {
		return rotateEulerDeg(deg.x, deg.y, deg.z);
	}

	public Mat4 rotate(AxisAngle4d a) {
		return mul_(fromAxisAngle(a));
	}

	public Mat4 rotate(AxisAngle4f a) {
		return rotate(new AxisAngle4d(a));
	}

	public Mat4 scale(double s) {
		return scale(s, s, s);
	}

	public Mat4 scale(double x, double y, double z) {
		return mul_(new Mat4().setScale(x, y, z));
	}

	public Mat4 scale(Tuple3f s) {
		return scale(s.x, s.y, s.z);
	}

	/** Sets this to Transform3D's view transform (world to eye) and returns it. */
	public Mat4 lookAt(Tuple3f eye, Tuple3f center, Tuple3f up) {
		lookAt(new Point3d(eye), new Point3d(center), new Vector3d(up));
		return this;
	}

	/** The inverse of lookAt: an object at eye whose -Z points at center. */
	public Mat4 lookAtInv(Tuple3f eye, Tuple3f center, Tuple3f up) {
		return lookAt(eye, center, up).invert_();
	}

	/** View transform looking along dir from eye. */
	public Mat4 lookAtDir(Tuple3f eye, Tuple3f dir, Tuple3f up) {
		return lookAt(eye, new Vec3(eye).add_(dir), up);
	}

	/**
	 * View transform looking along dir from this transform's translation, with +Y up; a dir along
	 * Y (a light shining straight down) has -Z up instead, as +Y would give no frame.
	 */
	public Mat4 lookAtDir(Tuple3f dir) {
		boolean alongY = Math.abs(dir.x) + Math.abs(dir.z) <= 1e-6f * Math.abs(dir.y);
		return lookAtDir(getTranslation(), dir, alongY ? new Vec3(0, 0, -1) : new Vec3(0, 1, 0));
	}

	// ------------------------------------------------------------ queries

	/** The transform of this relative to parentWorld, as a new matrix. */
	public Mat4 diff(Transform3D parentWorld) {
		return calculateDifference(this, parentWorld);
	}

	/** Distance between the translations. */
	public float distance(Transform3D t) {
		return distance(this, t);
	}

	/** Transforms p in place as a point and returns it. */
	public <T extends Tuple3f> T transformAsPoint(T p) {
		Point3d d = new Point3d(p);
		transform(d);
		p.set(d);
		return p;
	}

	/** Transforms v in place as a direction (no translation) and returns it. */
	public <T extends Tuple3f> T transformAsVector(T v) {
		Vector3d d = new Vector3d(v);
		transform(d);
		v.set(d);
		return v;
	}

	public Vec3 getTranslation() {
		return getTranslation(this);
	}

	public Vec3 getScale3() {
		return getScale(this);
	}

	public Vec3 getEuler() {
		return getEuler(this);
	}

	public Vec3 getEulerDeg() {
		return getEulerDeg(this);
	}

	public Vec3 getForward() {
		return getForward(this);
	}

	public Vec3 getUp() {
		return getUp(this);
	}

	public Vec3 getRight() {
		return getRight(this);
	}

	public Quat4f getQuat4f() {
		return getQuat4f(this);
	}

	public Quat4d getQuat4d() {
		return getQuat4d(this);
	}

	/** The normalized rotation. */
	public Matrix3f getMatrix3f() {
		Matrix3f m = new Matrix3f();
		get(m);
		return m;
	}

	/** The normalized rotation. */
	public Matrix3d getMatrix3d() {
		Matrix3d m = new Matrix3d();
		get(m);
		return m;
	}

	public Matrix4f getMatrix4f() {
		Matrix4f m = new Matrix4f();
		get(m);
		return m;
	}

	/** 16 values, row by row. */
	public float[] toFloats() {
		float[] f = new float[16];
		get(f);
		return f;
	}

	public boolean containsNanOrInfinity() {
		double[] d = new double[16];
		get(d);
		for (double v : d)
			if (!Double.isFinite(v))
				return true;
		return false;
	}
}
