/*
 * Helpers for handing geometry and transforms to JBullet: centring vertex coordinates, copying an
 * IntArrayList into an int array, and turning a Java 3D Transform3D into a Bullet Transform.
 */
package no.zenriro.hvrc.vreng.bullet;

import com.bulletphysics.linearmath.Transform;
import com.bulletphysics.util.IntArrayList;

import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Matrix3f;
import org.jogamp.vecmath.Vector3f;

public class BulletUtils {

	/**
	 * Shifts the xyz coordinates so that the center of their bounding box lies
	 * at the origin, and returns that former center.
	 */
	public static Vec3 moveToCenterOfMass(float[] coordinates) {
		// Empty input skips the bounding box and returns the zero vector; otherwise the array is
		// read as x, y, z triples, e.g. x values from 0 to 4 have centre 2 and become −2 to 2.
		Vec3 centerOfMass = new Vec3();
		if (coordinates.length > 0) {
			BBox bbox = new BBox(coordinates);
			centerOfMass.set(bbox.getCenter());
			for (int i = 0; i < coordinates.length; i += 3) {
				coordinates[i + 0] -= centerOfMass.x;
				coordinates[i + 1] -= centerOfMass.y;
				coordinates[i + 2] -= centerOfMass.z;
			}
		}
		return centerOfMass;
	}

	public static int[] getInts(IntArrayList arrayList) {
		int[] arrayInts = new int[arrayList.size()];
		for (int i = 0; i < arrayList.size(); i++) {
			arrayInts[i] = arrayList.get(i);
		}
		return arrayInts;
	}

	public static Transform toBulletTransform(Transform3D transform3D) {
		return toBulletTransform(transform3D, new Transform());
	}

	public static Transform toBulletTransform(Transform3D transform3D, Transform transform) {
		Vector3f vector3f = new Vector3f();
		Matrix3f matrix3f = new Matrix3f();
		// Transform3D yields the translation and the normalised rotation, so any scale in the
		// source is not carried into the basis.
		transform3D.get(vector3f);
		transform3D.get(matrix3f);
		transform.origin.set(new BulletVec3(vector3f));
		transform.basis.set(new BulletMatrix3(matrix3f));
		return transform;
	}
}
