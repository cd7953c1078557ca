package no.zenriro.hvrc.vred.animationexporter;

import org.jogamp.vecmath.Quat4f;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;

/**
 * Translation, rotation and scale of an object relative to its parent.
 */
public class TRS
{
	public Vec3 translation = new Vec3();
	public Quat4f rotation = new Quat4f(0, 0, 0, 1);
	public Vec3 scale = new Vec3(1, 1, 1);

	/** The local transform: scale, then rotation, then translation. */
	public Mat4 getLocalTransform()
	{
		Mat4 m = new Mat4();
		m.setTranslation(translation);
		m.setRotation(rotation);
		m.setScale(scale);
		return m;
	}

	@Override
	public String toString()
	{
		return "TRS(" + translation + ", " + rotation + ", " + scale + ")";
	}
}
