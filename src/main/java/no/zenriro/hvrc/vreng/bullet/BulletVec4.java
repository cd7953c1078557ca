/*
 * Converts four-component vectors between JogAmp vecmath and the javax.vecmath type JBullet
 * expects, copying x, y, z and w into a new object.
 */
package no.zenriro.hvrc.vreng.bullet;

import javax.vecmath.Vector4f;

public class BulletVec4 extends Vector4f {
	
	public BulletVec4(org.jogamp.vecmath.Vector4f vector) {
		this(vector.x, vector.y, vector.z, vector.w);
	}
	
	public BulletVec4(float x, float y, float z, float w) {
		super(x, y, z, w);
	}
	
	public static org.jogamp.vecmath.Vector4f toVector4f(Vector4f vector) {
		return new org.jogamp.vecmath.Vector4f(vector.x, vector.y, vector.z, vector.w);
	}
}
