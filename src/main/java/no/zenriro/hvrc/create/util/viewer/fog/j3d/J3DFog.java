package no.zenriro.hvrc.create.util.viewer.fog.j3d;

import no.zenriro.hvrc.create.util.viewer.fog.Fog;

import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.LinearFog;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;

/**
 * Java3D implementation of the fog. It makes use of the generic LinearFog. 
 * The fog is created in the constructor, but only attached to the scene
 * when setFogState(true) is called.
 * 
 */
public class J3DFog extends Fog {

	// =========================================================================
    // INSTANCE VARIABLES
	// =========================================================================
	/**
	 * The linear fog implementation in Java3D.
	 */
	private LinearFog fog;
	
	/**
	 * Root group of the fog, added to the parent group.
	 */
	private BranchGroup fogRoot = new BranchGroup();
	
	/**
	 * BranchGroup to which the fog is attached to. It belongs to fogRoot.
	 */
	private BranchGroup fogBG = new BranchGroup();

	// =========================================================================
    // CONSTRUCTORS
	// =========================================================================
	public J3DFog(BranchGroup parent) {
		
		// initialization of fog attributes
		this.fogRoot = new BranchGroup();
		// Java 3D only allows capabilities to be set before a node is live. fogRoot can become
		// live as soon as it joins the parent, so every capability is set before that step.
		this.fogRoot.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		this.fogRoot.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		this.fogRoot.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);

		this.fogBG = new BranchGroup();
		this.fogBG.setCapability(BranchGroup.ALLOW_DETACH);

		this.fog = new LinearFog();
		this.fog.setCapability(LinearFog.ALLOW_COLOR_WRITE);
		this.fog.setCapability(LinearFog.ALLOW_DISTANCE_WRITE);
		this.fog.setCapability(LinearFog.ALLOW_INFLUENCING_BOUNDS_WRITE);
		
		// influencing bounds of the fog
		BoundingSphere sphere = new BoundingSphere(new Point3d(100, 0, 0), 
				java.lang.Double.POSITIVE_INFINITY);
		// An infinite radius makes the fog affect the whole scene, so the centre of the sphere has
		// no effect.
		this.fog.setInfluencingBounds(sphere);

		fogBG.addChild(fog);

		// fogBG is not attached yet, so the fog starts out switched off.
		parent.addChild(fogRoot);
	}
	
	// =========================================================================
    // PUBLIC METHODS
	// =========================================================================
	/**
	 * Wrapper that carries out the fog attribute's change.
	 * @param aColor3f    color (r,g,b) of fog
	 * @param aFrontDistance the distance from the camera where the fog's effect starts
	 * @param aBackDistance the distance from the camera where the fog reaches complete opacity.
	 */
	public void setFog(Color3f aColor3f, double aFrontDistance, double aBackDistance){
		// The values stay on the fog node while it is detached, so they apply the next time the
		// fog is turned on.
		fog.setColor(aColor3f);
		fog.setFrontDistance(aFrontDistance);
		fog.setBackDistance(aBackDistance);		
	}
	
	/** {@inheritDoc} */
	public void setFogState(boolean turnOn) {
		if (turnOn) {
			// A Java 3D node may have only one parent. Adding an fogBG that is already attached
			// would throw, so repeated calls to turn the fog on do nothing.
			if (fogBG.getParent() == null) {
				fogRoot.addChild(fogBG);
			}
		} else
			fogBG.detach();
	}
}
