package no.zenriro.hvrc.vreng.bullet;

import javax.vecmath.Matrix3f;

/**
 * Converts between jogamp vecmath 3x3 matrices and the javax.vecmath matrices JBullet uses.
 */
public class BulletMatrix3 extends Matrix3f {

	public BulletMatrix3(org.jogamp.vecmath.Matrix3f m) {
		super(m.m00, m.m01, m.m02, m.m10, m.m11, m.m12, m.m20, m.m21, m.m22);
	}

	public static org.jogamp.vecmath.Matrix3f toMatrix3f(Matrix3f m) {
		return new org.jogamp.vecmath.Matrix3f(m.m00, m.m01, m.m02, m.m10, m.m11, m.m12, m.m20, m.m21, m.m22);
	}
}
