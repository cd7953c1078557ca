package no.zenriro.hvrc.viewer.util.headlight.j3d;

import no.zenriro.hvrc.viewer.util.headlight.Headlight;

import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.DirectionalLight;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3f;

/**
 * Java3D headlight: a white directional light along the view direction, placed below the view
 * TransformGroup so it follows the viewer. It starts switched off.
 */
public class J3DHeadlight extends Headlight {

	private DirectionalLight light;

	/**
	 * @param viewTG the view TransformGroup; if it is live it must allow extending its children
	 */
	public J3DHeadlight(TransformGroup viewTG) {
		light = new DirectionalLight(false, new Color3f(1.0f, 1.0f, 1.0f), new Vector3f(0.0f, 0.0f, -1.0f));
		light.setCapability(DirectionalLight.ALLOW_STATE_WRITE);
		// Infinite bounds light the scene wherever the viewer goes.
		light.setInfluencingBounds(new BoundingSphere(new Point3d(), Double.POSITIVE_INFINITY));
		BranchGroup lightBG = new BranchGroup();
		lightBG.addChild(light);
		viewTG.addChild(lightBG);
	}

	public void setHeadlightState(boolean state) {
		light.setEnable(state);
	}
}
