/*
 * Stores a local transform as a translation, Euler angles in degrees, a scale and a pivot point,
 * with an optional parent that supplies a world matrix. It converts between these fields and Mat4
 * matrices in both local and world space. World space is handled by walking up through each
 * parent's getWorldTransform. It also provides linear and Hermite interpolation between instances,
 * dropping to world space when the instances have different parents.
 */
package no.zenriro.hvrc.utils.j3d;

import no.zenriro.hvrc.utils.util.MathUtils;

import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Quat4d;
import org.jogamp.vecmath.Quat4f;
import org.jogamp.vecmath.Tuple3f;

public class TransformData {

	/**
	 * Anything that can be a parent, including another TransformData, only has to supply its world
	 * matrix.
	 */
	public interface TransformParent {
		public Mat4 getWorldTransform();
	}

	/**
	 * A null parent means the local transform is also the world transform.
	 */
	public TransformParent parent = null;
	public final Vec3 translation = new Vec3();
	public final Vec3 eulerDeg = new Vec3();
	public final Vec3 scale = new Vec3(1f, 1f, 1f);
	public final Vec3 pivot = new Vec3();

	public TransformData() {
	}

	public TransformData(TransformData transformData) {
		set(transformData);
	}

	/**
	 * Copies the parent reference rather than the parent, so both instances follow the same parent
	 * afterwards.
	 */
	public void set(TransformData transformData) {
		this.parent = transformData.parent;
		this.translation.set(transformData.translation);
		this.eulerDeg.set(transformData.eulerDeg);
		this.scale.set(transformData.scale);
		this.pivot.set(transformData.pivot);
	}

	/**
	 * Leaves the parent and the pivot unchanged.
	 */
	public void set(Vec3 translation, Vec3 eulerDeg, Vec3 scale) {
		this.translation.set(translation);
		this.eulerDeg.set(eulerDeg);
		this.scale.set(scale);
	}

	public void set(TransformParent parent, Vec3 translation, Vec3 eulerDeg, Vec3 scale) {
		this.parent = parent;
		this.translation.set(translation);
		this.eulerDeg.set(eulerDeg);
		this.scale.set(scale);
	}

	public void setTranslation(Tuple3f translation) {
		this.translation.set(translation);
	}

	public void setEulerDeg(Tuple3f eulerDeg) {
		this.eulerDeg.set(eulerDeg);
	}

	public void setScale(Tuple3f scale) {
		this.scale.set(scale);
	}

	public void setPivot(Tuple3f pivot) {
		this.pivot.set(pivot);
	}

	/**
	 * Returns a copy, so changing the result leaves this data untouched; the other getters below
	 * do the same.
	 */
	public Vec3 getPivot() {
		return new Vec3(this.pivot);
	}

	/**
	 * Splits a matrix back into the fields, keeping the current pivot fixed; the pivot must be set
	 * before this call because the translation depends on it.
	 */
	public TransformData setLocalTransform(Transform3D transform) {
		// Many Euler triples describe the same rotation, so the stored angles are replaced only
		// when the quaternions differ exactly; an unchanged rotation keeps the caller's original
		// angles.
		Quat4f quat1 = Mat4.getQuat4f(Mat4.fromEulerDeg(eulerDeg));
		Quat4f quat2 = Mat4.getQuat4f(transform);
		if (!quat1.equals(quat2)) {
			eulerDeg.set(Mat4.getEulerDeg(transform));
		}
		scale.set(Mat4.getScale(transform));
		// With a zero pivot the pivot terms cancel, so the matrix translation is the stored
		// translation.
		if (pivot.equals(new Vec3())) {
			translation.set(Mat4.getTranslation(transform));
		} else {
			// Rebuilds the pivot part of getLocalTransform without the translation, then
			// multiplies the input by its inverse; what remains is the pure translation term.
			Mat4 pivotMat = new Mat4();
			pivotMat.translate(pivot);
			pivotMat.rotateEulerDeg(eulerDeg);
			pivotMat.scale(scale);
			pivotMat.translate(new Vec3(pivot).scale_(-1));
			pivotMat.invert();
			Mat4 transMat = new Mat4(transform);
			transMat.mul(pivotMat);
			translation.set(transMat.getTranslation());
		}
		return this;
	}

	/**
	 * Builds the matrix in the order translate, move to the pivot, rotate, scale, move back, so
	 * rotation and scale act about the pivot rather than the origin.
	 */
	public Mat4 getLocalTransform() {
		Mat4 localTrans = new Mat4();
		localTrans.translate(translation);
		localTrans.translate(pivot);
		localTrans.rotateEulerDeg(eulerDeg);
		localTrans.scale(scale);
		localTrans.translate(new Vec3(pivot).scale_(-1));
		return localTrans;
	}

	/**
	 * Removes the parent's world matrix by multiplying its inverse on the left, leaving the local
	 * matrix; that matrix is inverted in place, so the parent has to return a fresh matrix on
	 * every call.
	 */
	public void setWorldTransform(Transform3D transform) {
		if (this.parent == null) {
			setLocalTransform(transform);
		} else {
			Mat4 parentTrans = this.parent.getWorldTransform();
			parentTrans.invert();
			parentTrans.mul(transform);
			setLocalTransform(parentTrans);
		}
	}

	/**
	 * Recurses up the parent chain, with each parent's world matrix multiplied on the left of this
	 * local matrix.
	 */
	public Mat4 getWorldTransform() {
		Mat4 localTrans = getLocalTransform();
		if (this.parent == null) {
			return localTrans;
		} else {
			Mat4 parentTrans = this.parent.getWorldTransform();
			parentTrans.mul(localTrans);
			return parentTrans;
		}
	}

	/**
	 * Gives a frame whose origin sits at the pivot rather than at the local origin.
	 */
	public Mat4 getWorldTransformAtPivot() {
		Mat4 worldTrans = getWorldTransform();
		worldTrans.translate(pivot);
		return worldTrans;
	}

	public Vec3 getTranslation() {
		return new Vec3(this.translation);
	}

	public Vec3 getEulerDeg() {
		return new Vec3(this.eulerDeg);
	}

	public Vec3 getScale() {
		return new Vec3(this.scale);
	}

	/**
	 * Stores only the Euler form, so a rotation that is read back may show different angles for
	 * the same orientation.
	 */
	public void setQuat4f(Quat4f rotation) {
		Mat4 rotMat = new Mat4();
		rotMat.set(rotation);
		eulerDeg.set(rotMat.getEulerDeg());
	}

	public Quat4f getQuat4f() {
		Quat4f rotation = new Quat4f();
		Mat4 rotMat = new Mat4();
		rotMat.setEulerDeg(eulerDeg);
		rotMat.get(rotation);
		return rotation;
	}

	public Mat4 getParentWorldTransform() {
		if (parent == null) {
			return new Mat4();
		} else {
			return parent.getWorldTransform();
		}
	}

	/**
	 * The result always takes the other instance's parent, and its pivot is interpolated first
	 * because setWorldTransform uses the pivot; with t = 0.25, pivots (0,0,0) and (4,0,0) give
	 * (1,0,0).
	 */
	public TransformData interpolate(TransformData transformData, float t, boolean euler) {
		TransformData outTransformData = new TransformData();
		outTransformData.parent = transformData.parent;
		outTransformData.pivot.interpolate(pivot, transformData.pivot, t);
		if (parent == transformData.parent) {
			outTransformData.translation.interpolate_(translation, transformData.translation, t);
			outTransformData.scale.interpolate_(scale, transformData.scale, t);
			if (euler) {
				outTransformData.eulerDeg.interpolate(eulerDeg, transformData.eulerDeg, t);
			} else {
				// The quaternion path interpolates through the shortest rotation, whereas
				// per-angle interpolation can take the long way round when the angles wrap.
				Quat4d q0 = Mat4.fromEulerDeg(eulerDeg).getQuat4d();
				Quat4d q1 = Mat4.fromEulerDeg(transformData.eulerDeg).getQuat4d();
				q0.interpolate(q1, (double) t);
				outTransformData.eulerDeg.set(Mat4.fromQuat4d(q0).getEulerDeg());
			}
		} else {
			// With different parents the fields cannot be mixed directly, so the world matrices
			// are blended and then expressed relative to the other instance's parent.
			outTransformData.setWorldTransform(Mat4.interpolate(getWorldTransform(), transformData.getWorldTransform(), t));
		}
		return outTransformData;
	}

	/**
	 * Hermite interpolation between p1 and p2 that uses p0 and p3 as neighbours; the result takes
	 * p2's parent and keeps a zero pivot.
	 */
	public static TransformData interpolateHermite(TransformData p0, TransformData p1, TransformData p2, TransformData p3, MathUtils.HermitConstants hc, boolean euler) {
		TransformData data = new TransformData();
		data.parent = p2.parent;
		if (p0.parent == p1.parent && p0.parent == p2.parent && p0.parent == p3.parent) {
			data.translation.set(MathUtils.interpolateTuple(p0.translation, p1.translation, p2.translation, p3.translation, hc));
			data.scale.set(MathUtils.interpolateTuple(p0.scale, p1.scale, p2.scale, p3.scale, hc));
			if (euler) {
				data.eulerDeg.set(MathUtils.interpolateTuple(p0.eulerDeg, p1.eulerDeg, p2.eulerDeg, p3.eulerDeg, hc));
			} else {
				// The quaternion path interpolates only between p1 and p2 at hc.t, so p0 and p3
				// have no effect on rotation here.
				Quat4f q0 = p1.getQuat4f();
				q0.interpolate(p2.getQuat4f(), hc.t);
				data.setQuat4f(q0);
			}
		} else {
			// Different parents: interpolate in world space
			Mat4 worldTrans0 = p0.getWorldTransform();
			Mat4 worldTrans1 = p1.getWorldTransform();
			Mat4 worldTrans2 = p2.getWorldTransform();
			Mat4 worldTrans3 = p3.getWorldTransform();

			Vec3 interpTranslation = MathUtils.interpolateTuple(worldTrans0.getTranslation(), worldTrans1.getTranslation(), worldTrans2.getTranslation(), worldTrans3.getTranslation(), hc);
			Vec3 interpScale = MathUtils.interpolateTuple(worldTrans0.getScale3(), worldTrans1.getScale3(), worldTrans2.getScale3(), worldTrans3.getScale3(), hc);
			Mat4 worldTrans = new Mat4();
			worldTrans.setTranslation((Tuple3f) interpTranslation);
			worldTrans.setScale(interpScale);
			if (euler) {
				worldTrans.setEuler(MathUtils.interpolateTuple(worldTrans0.getEuler(), worldTrans1.getEuler(), worldTrans2.getEuler(), worldTrans3.getEuler(), hc));
			} else {
				Quat4f q0 = worldTrans1.getQuat4f();
				q0.interpolate(worldTrans2.getQuat4f(), hc.t);
				worldTrans.setRotation(q0);
			}
			data.setWorldTransform(worldTrans);
		}
		return data;
	}

	@Override
	public int hashCode() {
		// Combines the five fields with factor 29 from seed 5; the parent uses its own hashCode
		// while equals compares it by identity, which is consistent because the same object gives
		// the same hash.
		int factor = 29;
		int hash = 5;
		hash = factor * hash + (parent != null ? parent.hashCode() : 0);
		hash = factor * hash + (translation != null ? translation.hashCode() : 0);
		hash = factor * hash + (eulerDeg != null ? eulerDeg.hashCode() : 0);
		hash = factor * hash + (scale != null ? scale.hashCode() : 0);
		hash = factor * hash + (pivot != null ? pivot.hashCode() : 0);
		return hash;
	}

	/**
	 * Each part uses its own tolerance, and the angles are compared through the largest per-axis
	 * angle difference in degrees; the parent must be the same object.
	 */
	public boolean epsilonEquals(Object object, float epsilonPos, float epsilonAngle, float epsilonScale, float epsilonPivot) {
		if (object == null) {
			return false;
		}
		if (getClass() != object.getClass()) {
			return false;
		}
		final TransformData other = (TransformData) object;
		if (parent != other.parent) {
			return false;
		}
		if (!translation.epsilonEquals(other.translation, epsilonPos)) {
			return false;
		}
		if (Vec3.getAngleDifDeg(eulerDeg, other.eulerDeg).max() > epsilonAngle) {
			return false;
		}
		if (!scale.epsilonEquals(other.scale, epsilonScale)) {
			return false;
		}
		if (!pivot.epsilonEquals(other.pivot, epsilonPivot)) {
			return false;
		}
		return true;
	}

	@Override
	public boolean equals(Object object) {
		if (object == null) {
			return false;
		}
		if (getClass() != object.getClass()) {
			return false;
		}
		final TransformData other = (TransformData) object;
		if (this.parent != other.parent) {
			return false;
		}
		if (this.translation != other.translation && (this.translation == null || !this.translation.equals(other.translation))) {
			return false;
		}
		if (this.eulerDeg != other.eulerDeg && (this.eulerDeg == null || !this.eulerDeg.equals(other.eulerDeg))) {
			return false;
		}
		if (this.scale != other.scale && (this.scale == null || !this.scale.equals(other.scale))) {
			return false;
		}
		if (this.pivot != other.pivot && (this.pivot == null || !this.pivot.equals(other.pivot))) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "TransformData (" + parent + ", " + translation + ", " + eulerDeg + ", " + scale + ", " + pivot + ")";
	}
}
