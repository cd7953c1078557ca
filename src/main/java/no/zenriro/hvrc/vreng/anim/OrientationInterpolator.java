/*
 * Rotation channel of a joint animation. keyValue holds four floats per key as an axis-angle (x,
 * y, z, angle). The two bracketing keys are turned into quaternions, blended, and written as the
 * joint matrix's rotation.
 */
package no.zenriro.hvrc.vreng.anim;

import no.zenriro.hvrc.utils.j3d.Mat4;

import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Quat4f;

public class OrientationInterpolator extends JointInterpolator {

	public OrientationInterpolator() {
	}

	public boolean isValid() {
		// Needs exactly four values per key; for example, 3 keys need 12.
		return super.isValid() && key.length * 4 == keyValue.length;
	}

	protected void interpolate(Mat4 m, int i1, int i2, float alpha) {

		AxisAngle4f tmpAxis = new AxisAngle4f(keyValue[i1 * 4 + 0], keyValue[i1 * 4 + 1], keyValue[i1 * 4 + 2], keyValue[i1 * 4 + 3]);
		Quat4f quat1 = new Quat4f();
		quat1.set(tmpAxis);
		tmpAxis.set(keyValue[i2 * 4 + 0], keyValue[i2 * 4 + 1], keyValue[i2 * 4 + 2], keyValue[i2 * 4 + 3]);
		Quat4f quat2 = new Quat4f();
		quat2.set(tmpAxis);

		// Quat4f.interpolate blends along the shortest arc, with alpha 0 giving key i1 and alpha 1
		// giving key i2.
		quat1.interpolate(quat1, quat2, alpha);

		m.setRotation(quat1);
	}

}
