package no.zenriro.hvrc.create.util.viewer.picking;

import no.zenriro.hvrc.utils.j3d.PickUtil;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.CompressedGeometry;
import org.jogamp.java3d.PickInfo;
import org.jogamp.java3d.Text3D;
import org.jogamp.java3d.utils.pickfast.PickIntersection;
import org.jogamp.vecmath.Vector3d;

public class Util
{
	/**
	 * Uses only the first entry of pixi, which must not be empty, and never returns null; the
	 * fallback is world up (0, 1, 0).
	 */
	public static Vector3d getNormal(PickIntersection pickIntersection, PickInfo.IntersectionInfo[] pixi)
	{
		Vector3d normal;
		if (pixi[0].getGeometry() instanceof Text3D || pixi[0].getGeometry() instanceof CompressedGeometry) {
			// use a predefined normal pointing up for flat shapes like image and text to make the ball stay on top of it
			// but this does not work for normal geometry because it is too unstable, hence the ball oscillate
			// between "top" and "below" as the ball move
			normal = new Vector3d(normalWorld);
		}
		else {
			normal = PickUtil.getNormalVW(pickIntersection);
		}

		// if the normal is null, points up in world coordinates
		if (normal == null) {
			normal = new Vector3d(normalWorld);
		}
		return normal;
	}

	/**
	 * Each use wraps it in a new Vector3d, so this shared value is never handed out.
	 */
	private static final Vec3 normalWorld = new Vec3(0.0f, 1.0f, 0.0f);
}
