/*
 * Projects a proposed translation onto a constraint set by an axis vector and a current point.
 * move copies its inputs into static scratch vectors shared by all calls. It takes the single-axis
 * path when exactly one axis component is nonzero, and xyzChanged otherwise.
 */
package no.zenriro.hvrc.create.layouttool.layout.picking;

import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

public class ObjectMover {
	private static Vector3d currentV3d = new Vector3d();
	private static Vector3d translationV3d = new Vector3d();
	private static boolean specialCase = false;

	public static Vector3d move(Vector3f axis, Vector3f current, Vector3d trans) {
		currentV3d.set(current);
		translationV3d.set(trans);
		specialCase = false;
		Vector3d result = null;
		// Single-axis case: that coordinate comes from current and the others from trans. The
		// returned vector is the shared static one, which the next call overwrites.
		if (axis.x != 0 && axis.y == 0 && axis.z == 0) {
			result = xChanged();
			specialCase = true;
		}
		if (axis.x == 0 && axis.y != 0 && axis.z == 0) {
			result = yChanged();
			specialCase = true;
		}
		if (axis.x == 0 && axis.y == 0 && axis.z != 0) {
			result = zChanged();
			specialCase = true;
		}
		if (!specialCase) {
			result = xyzChanged(axis);
		}
		return result;
	}

	private static Vector3d xChanged() {
		translationV3d.x = currentV3d.x;
		return translationV3d;
	}

	private static Vector3d yChanged() {
		translationV3d.y = currentV3d.y;
		return translationV3d;
	}

	private static Vector3d zChanged() {
		translationV3d.z = currentV3d.z;
		return translationV3d;
	}

	private static Vector3d xyzChanged(Vector3f axis) {
		double x = translationV3d.x;
		double y = translationV3d.y;
		double z = translationV3d.z;

		// Only the strictly largest axis component is solved, so that axis·(p−current)=0. For
		// example, axis (2,1,0), current (1,1,1) and trans (5,3,7) give x=(2−1·2)/2=0, so the
		// result is (0,3,7). On a tie for largest, nothing is solved and trans comes back as a new
		// vector.
		if (Math.abs(axis.x) > Math.abs(axis.y)
				&& Math.abs(axis.x) > Math.abs(axis.z)) {
			x = (axis.x * currentV3d.x - axis.y * (translationV3d.y - currentV3d.y) - axis.z
					* (translationV3d.z - currentV3d.z))
					/ axis.x;
		}
		if (Math.abs(axis.y) > Math.abs(axis.z)
				&& Math.abs(axis.y) > Math.abs(axis.x)) {
			y = (axis.y * currentV3d.y - axis.x * (x - currentV3d.x) - axis.z
					* (z - currentV3d.z))
					/ axis.y;
		}
		if (Math.abs(axis.z) > Math.abs(axis.x)
				&& Math.abs(axis.z) > Math.abs(axis.y)) {
			z = (axis.z * currentV3d.z - axis.y * (y - currentV3d.y) - axis.x
					* (x - currentV3d.x))
					/ axis.z;
		}
			return new Vector3d(x, y, z);
	}
}
