/*
 * Holds a transform as translation, Euler angles in degrees and scale, in final Vec3 fields that
 * setters fill in place rather than replace. getLocalTransform builds a Mat4 by calling translate,
 * rotate and scale in that order. setLocalTransform takes the parts back from a Transform3D and
 * keeps the stored angles when they yield the same quaternion. interpolate and interpolateHermite
 * blend keyframes, either per angle or through quaternions.
 */
package no.zenriro.hvrc.utils.j3d;

import no.zenriro.hvrc.utils.util.MathUtils;

import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Quat4d;
import org.jogamp.vecmath.Quat4f;
import org.jogamp.vecmath.Tuple3f;

public class PosRotScale {
	public final Vec3 translation = new Vec3();
	public final Vec3 eulerDeg = new Vec3();
	/**
	 * Scale starts at (1, 1, 1), so a fresh object does not shrink what it is applied to.
	 */
	public final Vec3 scale = new Vec3(1, 1, 1);

	public PosRotScale() {
	}

	public PosRotScale(PosRotScale base) {
		set(base);
	}

	public void set(PosRotScale base) {
		translation.set(base.translation);
		eulerDeg.set(base.eulerDeg);
		scale.set(base.scale);
	}

	public void set(Vec3 translation, Vec3 eulerDeg, Vec3 scale) {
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

	/**
	 * Only an exactly equal quaternion keeps the stored angles; any floating-point difference
	 * replaces them with angles read from tx. Returns this so calls can be chained.
	 */
	public PosRotScale setLocalTransform(Transform3D tx) {
		// work out rotation - but only do it if this is different.
		// because java3d does not preserve Euler angles exactly, we need to do this check
		Mat4 mat = Mat4.fromEulerDeg(eulerDeg);
		Quat4f eulerQuat = Mat4.getQuat4f(mat);
		Quat4f txQuat = Mat4.getQuat4f(tx);
		if (!eulerQuat.equals(txQuat))
			eulerDeg.set(Mat4.getEulerDeg(tx));

		scale.set(Mat4.getScale(tx));
		translation.set(Mat4.getTranslation(tx));
		return this;
	}

	public Mat4 getLocalTransform() {
		Mat4 mat = new Mat4();
		mat.translate(translation);
		mat.rotateEulerDeg(eulerDeg);
		mat.scale(scale);
		return mat;
	}

	public Vec3 getTranslation() {
		return new Vec3(translation);
	}

	public Vec3 getEulerDeg() {
		return new Vec3(eulerDeg);
	}

	public Vec3 getScale() {
		return new Vec3(scale);
	}

	/**
	 * Only the angles change; translation and scale are left untouched.
	 */
	public void setQuat4f(Quat4f quat) {
		Mat4 mat = new Mat4();
		mat.set(quat);
		eulerDeg.set(mat.getEulerDeg());
	}

	public Quat4f getQuat4f() {
		Quat4f quat = new Quat4f();

		Mat4 mat = new Mat4();
		mat.setEulerDeg(eulerDeg);
		mat.get(quat);

		return quat;
	}

	/**
	 * Translation and scale are blended from this toward p2 by t. With the quaternion branch,
	 * rotation follows vecmath's slerp along the shorter arc, so blending from 350 to 10 degrees
	 * about one axis passes through 0, not 180.
	 */
	public PosRotScale interpolate(PosRotScale p2, float t, boolean linearInterpolateEulerAngles) {
		PosRotScale p = new PosRotScale();
		p.translation.interpolate(translation, p2.translation, t);
		p.scale.interpolate(scale, p2.scale, t);
		if (linearInterpolateEulerAngles) {
			p.eulerDeg.interpolate(eulerDeg, p2.eulerDeg, t);
		} else {
			Mat4 m1 = Mat4.fromEulerDeg(eulerDeg);
			Mat4 m2 = Mat4.fromEulerDeg(p2.eulerDeg);
			Quat4d q1 = m1.getQuat4d();
			Quat4d q2 = m2.getQuat4d();
			// q1 is overwritten with the blend and converted back to angles through a new matrix.
			q1.interpolate(q2, (double) t);
			m1 = Mat4.fromQuat4d(q1);
			p.eulerDeg.set(m1.getEulerDeg());
		}
		return p;
	}

	/**
	 * Translation, scale and linear angles use the Hermite blend of all four keys with h; the
	 * quaternion branch uses only p1, p2 and h.t, so rotation then ignores p0 and p3.
	 */
	public static PosRotScale interpolateHermite(PosRotScale p0, PosRotScale p1, PosRotScale p2, PosRotScale p3, MathUtils.HermitConstants h, boolean linearInterpolateEulerAngles) {
		PosRotScale p = new PosRotScale();

		p.translation.set(MathUtils.interpolateTuple(p0.translation, p1.translation, p2.translation, p3.translation, h));
		p.scale.set(MathUtils.interpolateTuple(p0.scale, p1.scale, p2.scale, p3.scale, h));
		if (linearInterpolateEulerAngles) {
			p.eulerDeg.set(MathUtils.interpolateTuple(p0.eulerDeg, p1.eulerDeg, p2.eulerDeg, p3.eulerDeg, h));
		} else {
			Quat4f q1 = p1.getQuat4f();
			Quat4f q2 = p2.getQuat4f();
			q1.interpolate(q2, h.t);
			p.setQuat4f(q1);
		}
		return p;
	}

	@Override
	public int hashCode() {
		int hash = 5;
		// The fields are final and initialised at declaration, so these null checks never fire;
		// the hash combines the three vectors with factor 29.
		hash = 29 * hash + (this.translation != null ? this.translation.hashCode() : 0);
		hash = 29 * hash + (this.eulerDeg != null ? this.eulerDeg.hashCode() : 0);
		hash = 29 * hash + (this.scale != null ? this.scale.hashCode() : 0);
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		// Compares exact classes, so a subclass instance never equals a plain PosRotScale.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final PosRotScale other = (PosRotScale) obj;
		if (this.translation != other.translation && (this.translation == null || !this.translation.equals(other.translation))) {
			return false;
		}
		if (this.eulerDeg != other.eulerDeg && (this.eulerDeg == null || !this.eulerDeg.equals(other.eulerDeg))) {
			return false;
		}
		if (this.scale != other.scale && (this.scale == null || !this.scale.equals(other.scale))) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " (" + translation + ", " + eulerDeg + ", " + scale + ")";
	}
}
