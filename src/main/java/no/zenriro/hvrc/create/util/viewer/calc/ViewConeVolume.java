package no.zenriro.hvrc.create.util.viewer.calc;


import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Plane;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vred.tools.ConvexVolume;

/**
 * Utilities for creating convex volumes matching a viewcone.
 */
public class ViewConeVolume {

	/**
	 * Creates a convex volume matching a viewccone with the tip at (0,0,0).
	 * @param horizontalFov the horizontal field of view in degrees
	 * @param upAngle the angle in degrees towards the positive y axis.
	 * @param downAngle the angle in degrees towards the negative y axis.
	 * @return the created convex volume
	 */
	public static ConvexVolume create(float horizontalFov, float upAngle, float downAngle) {
		// All four side planes pass through the origin. Their normals are the axis normals rotated
		// by half the horizontal field of view about y, or by the up and down angles about x. For
		// horizontalFov 90 the left normal is rotated by -45 degrees. The cap at z = 20 with a +z
		// normal cuts the cone off 20 units along +z.
		ConvexVolume volume = new ConvexVolume();
		//Left plane
		volume.planes.add(new Plane(new Vec3(), new Mat4().rotateEulerDeg(0, -horizontalFov / 2.0f, 0).transformAsVector(new Vec3(-1, 0, 0))));
		//Right plane
		volume.planes.add(new Plane(new Vec3(), new Mat4().rotateEulerDeg(0, horizontalFov / 2.0f, 0).transformAsVector(new Vec3(1, 0, 0))));
		//Bottom plane
		volume.planes.add(new Plane(new Vec3(), new Mat4().rotateEulerDeg(downAngle, 0, 0).transformAsVector(new Vec3(0, -1, 0))));
		//Top plane
		volume.planes.add(new Plane(new Vec3(), new Mat4().rotateEulerDeg(-upAngle, 0, 0).transformAsVector(new Vec3(0, 1, 0))));
		//Limit plane at a fixed distance
		volume.planes.add(new Plane(new Vec3(0, 0, 20), new Vec3(0, 0, 1)));
		return volume;
	}

	/**
	 * Creates a convex volume matching a transformed viewccone with its tip at (0,0,0).
	 * @param transform the transform to apply to the created convex volume
	 * @param horizontalFov the horizontal field of view in degrees
	 * @param upAngle the angle in degrees towards the positive y axis.
	 * @param downAngle the angle in degrees towards the negative y axis.
	 * @return the created convex volume
	 */
	public static ConvexVolume create(Mat4 transform, float horizontalFov, float upAngle, float downAngle) {
		// Builds the same five planes as the untransformed create, then transforms each plane in
		// place.
		ConvexVolume volume = new ConvexVolume();
		//Left plane
		volume.planes.add(new Plane(new Vec3(), new Mat4().rotateEulerDeg(0, -horizontalFov / 2.0f, 0).transformAsVector(new Vec3(-1, 0, 0))));
		//Right plane
		volume.planes.add(new Plane(new Vec3(), new Mat4().rotateEulerDeg(0, horizontalFov / 2.0f, 0).transformAsVector(new Vec3(1, 0, 0))));
		//Bottom plane
		volume.planes.add(new Plane(new Vec3(), new Mat4().rotateEulerDeg(downAngle, 0, 0).transformAsVector(new Vec3(0, -1, 0))));
		//Top plane
		volume.planes.add(new Plane(new Vec3(), new Mat4().rotateEulerDeg(-upAngle, 0, 0).transformAsVector(new Vec3(0, 1, 0))));
		//Limit plane at a fixed distance
		volume.planes.add(new Plane(new Vec3(0, 0, 20), new Vec3(0, 0, 1)));
		for (Plane p : volume.planes)
		{
			p.transform(transform);
		}
		return volume;
	}
}
