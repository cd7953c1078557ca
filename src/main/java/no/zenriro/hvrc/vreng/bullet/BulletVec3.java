/*
 * Bridges JogAmp vecmath vectors and the javax.vecmath vectors JBullet uses, copying the three
 * components into a new object either way.
 */
package no.zenriro.hvrc.vreng.bullet;

import javax.vecmath.Vector3f;

public class BulletVec3 extends Vector3f {
	
	public BulletVec3(org.jogamp.vecmath.Vector3f vector) {
		this(vector.x, vector.y, vector.z);
	}
	
	public BulletVec3(float x, float y, float z) {
		super(x, y, z);
	}
	
	public static org.jogamp.vecmath.Vector3f toVector3f(Vector3f vector) {
		return new org.jogamp.vecmath.Vector3f(vector.x, vector.y, vector.z);
	}
}
