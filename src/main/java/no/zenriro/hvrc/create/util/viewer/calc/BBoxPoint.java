/*
 * Computes named reference points on a bounding box, such as front corners and edge midpoints, in
 * box-local coordinates, and can transform them into world space. When isFixUpAxis is set, the
 * front lies on the maximum-y face and the bottom is reached by reflecting z across zero.
 * Otherwise the front lies on the maximum-z face and the bottom is at y = 0. Left points are the
 * right points mirrored across x = 0. A null box yields the origin for every point.
 */
package no.zenriro.hvrc.create.util.viewer.calc;

import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;

public class BBoxPoint implements ModelPoint {
	private BBox bbox;
	private boolean isFixUpAxis;

	public BBoxPoint(BBox bbox, boolean isFixUpAxis) {
		this.bbox = bbox;
		this.isFixUpAxis = isFixUpAxis;
	}

	@Override
	public Vec3 getPointLocal(Point point) {
		// A Point not handled by the switch returns the origin.
		Vec3 direction = new Vec3();
		switch (point) {
			case FRONT_LEFT: direction.set(getFrontLeftPointLocal()); break;
			case FRONT_CENTER: direction.set(getFrontCenterPointLocal()); break;
			case FRONT_RIGHT: direction.set(getFrontRightPointLocal()); break;
			case FRONT_TOP_LEFT: direction.set(getFrontTopLeftPointLocal()); break;
			case FRONT_TOP_CENTER: direction.set(getFrontTopCenterPointLocal()); break;
			case FRONT_TOP_RIGHT: direction.set(getFrontTopRightPointLocal()); break;
			case FRONT_BOTTOM_LEFT: direction.set(getFrontBottomLeftPointLocal()); break;
			case FRONT_BOTTOM_CENTER: direction.set(getFrontBottomCenterPointLocal()); break;
			case FRONT_BOTTOM_RIGHT: direction.set(getFrontBottomRightPointLocal()); break;
			case TOP_CENTER: direction.set(getTopCenterPointLocal()); break;
		}
		return direction;
	}

	private Vec3 getTopCenterPointLocal() {
		Vec3 direction = new Vec3();
		if (bbox != null) {
			Vec3 topLeftWorld = bbox.getUpper();
			if (isFixUpAxis) {
				// In fix-up mode the z of the top point comes from the lower corner, so the top
				// sits at minimum z.
				topLeftWorld.z = bbox.getLower().z;
			}
			Vec3 center = bbox.getUpperCenter();
			direction.set(center.x, topLeftWorld.y, center.z);
		}
		return direction;
	}

	private Vec3 getFrontTopCenterPointLocal() {
		Vec3 direction = new Vec3();
		if (bbox != null) {
			Vec3 topLeftWorld = bbox.getUpper();
			if (isFixUpAxis) {
				topLeftWorld.z = bbox.getLower().z;
			}
			// x comes from the centre of the upper face; y and z come from the upper corner as
			// adjusted above.
			direction.set(bbox.getUpperCenter().x, topLeftWorld.y, topLeftWorld.z);
		}
		return direction;
	}

	private Vec3 getFrontCenterPointLocal() {
		Vec3 direction = new Vec3();
		if (bbox != null) {
			Vec3 center = bbox.getCenter();
			Vec3 topLeftWorld = bbox.getUpper();
			if (isFixUpAxis) {
				// Fix-up mode puts the front on the maximum-y face, otherwise on the maximum-z
				// face, with the other two axes taken from the box centre.
				direction.set(center.x, topLeftWorld.y, center.z);
			} else {
				direction.set(center.x, center.y, topLeftWorld.z);
			}
		}
		return direction;
	}

	private Vec3 getFrontRightPointLocal() {
		Vec3 direction = new Vec3();
		if (bbox != null) {
			Vec3 center = bbox.getCenter();
			Vec3 topLeftWorld = bbox.getUpper();
			if (isFixUpAxis) {
				direction.set(topLeftWorld.x, topLeftWorld.y, center.z);
			} else {
				direction.set(topLeftWorld.x, center.y, topLeftWorld.z);
			}
		}
		return direction;
	}

	private Vec3 getFrontLeftPointLocal() {
		Vec3 direction = getFrontRightPointLocal();
		// Mirrored across x = 0: an upper x of 2 gives a left x of -2.
		direction.x = direction.x*-1;
		return direction;
	}

	private Vec3 getFrontBottomCenterPointLocal() {
		Vec3 direction = getFrontTopCenterPointLocal();
		if (isFixUpAxis) {
			// Fix-up mode reflects z across zero to reach the bottom; otherwise the bottom is
			// placed at y = 0.
			direction.z = direction.z*-1;
		} else {
			direction.y = 0;
		}
		return direction;
	}

	private Vec3 getFrontTopRightPointLocal() {
		Vec3 direction = new Vec3();
		if (bbox != null) {
			Vec3 topLeftWorld = bbox.getUpper();
			if (isFixUpAxis) {
				topLeftWorld.z = bbox.getLower().z;
			}
			direction.set(topLeftWorld.x, topLeftWorld.y, topLeftWorld.z);
		}
		return direction;
	}

	private Vec3 getFrontTopLeftPointLocal() {
		Vec3 direction = getFrontTopRightPointLocal();
		direction.x = direction.x*-1;
		return direction;
	}

	private Vec3 getFrontBottomRightPointLocal() {
		Vec3 direction = getFrontTopRightPointLocal();
		if (isFixUpAxis) {
			direction.z = direction.z*-1;
		} else {
			direction.y = 0;
		}
		return direction;
	}

	private Vec3 getFrontBottomLeftPointLocal() {
		Vec3 direction = getFrontBottomRightPointLocal();
		direction.x = direction.x*-1;
		return direction;
	}

	/**
	 * Point on the bounding box transformed to world space.
	 */
	@Override
	public Vec3 getPointWorld(Point point, Mat4 transform) {
		return transform.transformAsPoint(getPointLocal(point));
	}
}
