package no.zenriro.hvrc.viewer.util.ambientlight.j3d;

import no.zenriro.hvrc.viewer.util.ambientlight.AmbientLight;

import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;

/**
 * Java3D ambient light placed below the view TransformGroup. It starts switched off.
 */
public class J3DAmbientLight extends AmbientLight {

	private org.jogamp.java3d.AmbientLight light;

	/**
	 * @param viewTG the view TransformGroup; if it is live it must allow extending its children
	 */
	public J3DAmbientLight(TransformGroup viewTG) {
		light = new org.jogamp.java3d.AmbientLight(false, new Color3f(0.5f, 0.5f, 0.5f));
		light.setCapability(org.jogamp.java3d.AmbientLight.ALLOW_STATE_WRITE);
		// Infinite bounds light the scene wherever the viewer goes.
		light.setInfluencingBounds(new BoundingSphere(new Point3d(), Double.POSITIVE_INFINITY));
		BranchGroup lightBG = new BranchGroup();
		lightBG.addChild(light);
		viewTG.addChild(lightBG);
	}

	public void setAmbientLightState(boolean state) {
		light.setEnable(state);
	}
}
