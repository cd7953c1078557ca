/*
 * Translation channel of a joint animation. keyValue holds three floats per key, and the keys at
 * i1 and i2 are blended linearly by alpha into the matrix translation.
 */
package no.zenriro.hvrc.vreng.anim;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;

public class PositionInterpolator extends JointInterpolator {

	public PositionInterpolator() {
	}

	public boolean isValid() {
		return super.isValid() && key.length * 3 == keyValue.length;
	}

	protected void interpolate(Mat4 m, int i1, int i2, float alpha) {
		Vec3 pos = new Vec3();
		// For example, x values 1 and 3 with alpha 0.25 give 1 + 0.25 * 2 = 1.5.
		pos.x = keyValue[i1 * 3 + 0] + alpha * (keyValue[i2 * 3 + 0] - keyValue[i1 * 3 + 0]);
		pos.y = keyValue[i1 * 3 + 1] + alpha * (keyValue[i2 * 3 + 1] - keyValue[i1 * 3 + 1]);
		pos.z = keyValue[i1 * 3 + 2] + alpha * (keyValue[i2 * 3 + 2] - keyValue[i1 * 3 + 2]);
		m.setTranslation(pos);
	}
}
