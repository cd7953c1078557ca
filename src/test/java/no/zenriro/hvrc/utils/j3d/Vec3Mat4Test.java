/*
 * Tests Vec3 and Mat4 against matrices built from plain Transform3D calls. The areas covered are
 * chained operations, Euler angle conventions, view axes, local and world conversion, arrays and
 * quaternions, interpolation, in-place vector operations and TransformData round trips. The helper
 * methods compare with fixed tolerances, and yxz builds the reference rotation for the Euler
 * tests.
 */
package no.zenriro.hvrc.utils.j3d;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Quat4f;
import org.jogamp.vecmath.Tuple3f;
import org.jogamp.vecmath.Vector3d;
import org.junit.jupiter.api.Test;

/** Vec3 and Mat4 algebra against plain Transform3D. */
class Vec3Mat4Test {

	private static void assertTuple(float x, float y, float z, Tuple3f t) {
		assertEquals(x, t.x, 1e-4f, "x of " + t);
		assertEquals(y, t.y, 1e-4f, "y of " + t);
		assertEquals(z, t.z, 1e-4f, "z of " + t);
	}

	/**
	 * epsilonEquals with 1e-5 per element; both matrices go into the failure message.
	 */
	private static void assertSameMatrix(Transform3D expected, Transform3D actual) {
		assertTrue(expected.epsilonEquals(actual, 1e-5), "expected\n" + expected + "got\n" + actual);
	}

	/** Ry * Rx * Rz from Transform3D's single-axis rotations. */
	private static Transform3D yxz(double x, double y, double z) {
		Transform3D ry = new Transform3D(), rx = new Transform3D(), rz = new Transform3D();
		ry.rotY(y);
		rx.rotX(x);
		rz.rotZ(z);
		// mul multiplies on the right, so a vector is turned about Z first, then X, then Y.
		ry.mul(rx);
		ry.mul(rz);
		return ry;
	}

	@Test
	void chainedOperationsMultiplyOnTheRight() {
		// Each chained call multiplies on the right, matching t·r·s, so a point is scaled, then
		// rotated, then translated.
		Mat4 m = new Mat4().translate(1, 2, 3).rotateEulerDeg(0, 90, 0).scale(2);
		Transform3D t = new Transform3D(), r = new Transform3D(), s = new Transform3D();
		t.setTranslation(new Vector3d(1, 2, 3));
		r.rotY(Math.PI / 2);
		s.setScale(2);
		t.mul(r);
		t.mul(s);
		assertSameMatrix(t, m);

		Point3d p = new Point3d(1, 0, 0);
		t.transform(p);
		Vec3 v = new Vec3(1, 0, 0);
		// (1,0,0) is scaled to (2,0,0), rotated to (0,0,-2) and moved to (1,2,1). transformAsPoint
		// writes into its argument and returns it.
		assertSame(v, m.transformAsPoint(v));
		assertTuple((float) p.x, (float) p.y, (float) p.z, v);
		// transformAsVector leaves out the translation, giving only the rotated and scaled
		// (0,0,-2).
		assertTuple(0, 0, -2, m.transformAsVector(new Vec3(1, 0, 0)));

		// t equals m, so t times m's inverse must be the identity.
		assertSameMatrix(new Mat4(t).mul_(m.invert_()), new Mat4());
	}

	@Test
	void eulerAnglesAreHeadingPitchRoll() {
		double x = 0.3, y = 2.5, z = -0.4;
		Mat4 m = Mat4.fromEuler(x, y, z);
		assertSameMatrix(yxz(x, y, z), m);
		// Headings beyond 90 degrees come back unchanged, pitch stays within +-90.
		assertTuple((float) x, (float) y, (float) z, m.getEuler());
		// A heading of -150 with a pitch of 30 comes back unchanged rather than as an equivalent
		// triple with pitch beyond 90.
		assertTuple(30, -150, 10, Mat4.fromEulerDeg(30, -150, 10).getEulerDeg());

		Mat4 placed = new Mat4().translate(4, 5, 6).scale(2, 3, 4);
		// setEulerDeg replaces only the rotation, keeping the translation and the uneven per-axis
		// scale (2,3,4).
		placed.setEulerDeg(new Vec3(0, 45, 0));
		assertTuple(4, 5, 6, placed.getTranslation());
		assertTuple(2, 3, 4, placed.getScale3());
		assertTuple(0, 45, 0, placed.getEulerDeg());
	}

	@Test
	void axesFollowTheJava3DView() {
		Mat4 m = Mat4.fromEulerDeg(0, 90, 0);
		// A 90° heading maps (x, z) to (z, -x). Forward at identity is therefore -Z (giving -X
		// here), right is +X (giving -Z) and up stays +Y.
		assertTuple(-1, 0, 0, m.getForward());
		assertTuple(0, 1, 0, m.getUp());
		assertTuple(0, 0, -1, m.getRight());

		// A view matrix from lookAtDir, inverted, is a camera at its eye looking along the direction.
		Mat4 camera = new Mat4().translate(1, 2, 3).lookAtDir(new Vec3(0, 0, 5)).invert_();
		assertTuple(1, 2, 3, camera.getTranslation());
		assertTuple(0, 0, 1, camera.getForward());
	}

	@Test
	void localAndWorldTransforms() {
		Mat4 parent = new Mat4().translate(10, 0, 0).rotateEulerDeg(0, 90, 0);
		Mat4 world = new Mat4().translate(10, 0, -2);
		// calculateDifference returns the local matrix with parent·local = world. The parent
		// rotation turns (2,0,0) into (0,0,-2), plus (10,0,0) gives (10,0,-2).
		Mat4 local = Mat4.calculateDifference(world, parent);
		assertSameMatrix(world, new Mat4(parent).mul_(local));
		assertTuple(2, 0, 0, local.getTranslation());

		Mat4 inPlace = new Mat4(world);
		// calculateLocal writes the result into its first argument and returns it.
		assertSame(inPlace, Mat4.calculateLocal(inPlace, parent));
		assertSameMatrix(local, inPlace);
		// distance compares the translations (0,0,-2) and (10,0,-2), which are 10 apart.
		assertEquals(10, new Mat4().translate(0, 0, -2).distance(world), 1e-4f);
	}

	@Test
	void arraysAndQuaternionsMatchTransform3D() {
		Mat4 m = new Mat4().translate(1, 2, 3).rotateEulerDeg(10, 20, 30);
		float[] rows = new float[16];
		m.get(rows);
		// get(float[]) and toFloats give the same row-major order, so index 11 is row 2, column 3:
		// the z translation 3.
		assertArrayEquals(rows, m.toFloats());
		assertSameMatrix(m, new Mat4(m.toFloats()));
		assertEquals(3f, m.toFloats()[11]);

		Quat4f q = new Quat4f();
		m.get(q);
		assertEquals(q, Mat4.getQuat4f(m));

		// The end matrix turns by 90° first and then moves (2,0,0) in its rotated frame, so its
		// translation is (0,0,-2). Half way gives a heading of 45 and a translation of (0,0,-1).
		Mat4 half = Mat4.interpolate(new Mat4(), Mat4.fromEulerDeg(0, 90, 0).translate(2, 0, 0), 0.5);
		assertTuple(0, 45, 0, half.getEulerDeg());
		assertTuple(0, 0, -1, half.getTranslation());
	}

	@Test
	void vectorOperationsChangeInPlace() {
		Vec3 a = new Vec3(3, 4, 0);
		// Subtracting zero leaves (3,4,0), normalising gives (0.6,0.8,0) and scaling gives
		// (6,8,0). Each step returns the same object.
		assertSame(a, a.sub_(new Vec3(0, 0, 0)).normalize_().scale(10.0));
		assertTuple(6, 8, 0, a);
		// clampMax takes the smaller value per component: (1,5,3) against (9,2,9) gives (1,2,3).
		assertTuple(1, 2, 3, new Vec3(1, 5, 3).clampMax(new Vec3(9, 2, 9)));
		// cross_ writes the product of its two arguments into the receiver: X × Y = Z.
		assertTuple(0, 0, 1, new Vec3().cross_(new Vec3(1, 0, 0), new Vec3(0, 1, 0)));
		// The point (2,3,0) projects onto the x axis through the two given points at (2,0,0).
		assertTuple(2, 0, 0, Vec3.projectPointToLine(new Vec3(0, 0, 0), new Vec3(4, 0, 0), new Vec3(2, 3, 0)));

		// Counterclockwise about +Y from +X to -Z is a quarter turn; back is three quarters.
		assertEquals(Math.PI / 2, Vec3.angle2PI(new Vec3(1, 0, 0), new Vec3(0, 0, -1), new Vec3(0, 1, 0)), 1e-5);
		assertEquals(3 * Math.PI / 2, Vec3.angle2PI(new Vec3(0, 0, -1), new Vec3(1, 0, 0), new Vec3(0, 1, 0)), 1e-5);
		// The differences wrap per component: 350 to 10 is 20, 0 to 270 is 90, and 720 is the same
		// angle as 0.
		assertTuple(20, 90, 0, Vec3.getAngleDifDeg(new Vec3(350, 0, 720), new Vec3(10, 270, 0)));
	}

	@Test
	void transformDataRoundTripWithPivot() {
		TransformData data = new TransformData();
		data.setTranslation(new Vec3(1, 2, 3));
		data.setEulerDeg(new Vec3(0, 120, 0));
		data.setScale(new Vec3(2, 2, 2));
		data.setPivot(new Vec3(0.5f, 0, 0));
		Mat4 local = data.getLocalTransform();
		// Rotation and scale act about the pivot, which therefore stays where it was moved to.
		assertTuple(1.5f, 2, 3, local.transformAsPoint(new Vec3(0.5f, 0, 0)));

		TransformData copy = new TransformData();
		// The pivot is set before the matrix is taken apart, matching the one it was built with.
		// The recovered translation (1,2,3) then leaves out the pivot shift.
		copy.setPivot(data.pivot);
		copy.setLocalTransform(local);
		assertTuple(1, 2, 3, copy.translation);
		// A heading of 120, beyond 90, is recovered as given.
		assertTuple(0, 120, 0, copy.eulerDeg);
		assertTuple(2, 2, 2, copy.scale);
	}
}
