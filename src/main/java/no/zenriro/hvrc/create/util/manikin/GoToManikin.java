/*
 * Moves the viewer to a point above and behind a manikin's eyes. gotoManikin builds a transform at
 * the eye location with the eye rotation and offsets it by (0, height, distance) in that rotated
 * frame. It then hands the transform to ManikinViewpointTransition, which animates over
 * transitionTime milliseconds. Height and distance default to 1 and 2.
 */
package no.zenriro.hvrc.create.util.manikin;

import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.View;
import org.jogamp.vecmath.AxisAngle4d;
import org.jogamp.vecmath.Vector3d;

public class GoToManikin {

	/** Viewpoint */
	private View view;

	/** ViewTransformGroup */
	private TransformGroup viewTG;

	/** Handles viewpoint transitions */
	private ManikinViewpointTransition viewpointTransition;

	private int transitionTime = 2000;

	/** The transform for the transition to the manikin */
	private Transform3D gotoManikinT3D;

	private Transform3D tmpT3D;

	private Vector3d gotoManikinV3d;

	private double height;

	private double distance;

	public GoToManikin(View view, TransformGroup viewTG){
		height = 1.0d;
		distance = 2.0d;
		this.view = view;
		this.viewTG = viewTG;
		// Without a view transform group no transition is created, and gotoManikin then returns
		// null.
		if(viewTG!=null)
			viewpointTransition = new ManikinViewpointTransition(viewTG);
		gotoManikinT3D = new Transform3D();
		gotoManikinV3d = new Vector3d();
		tmpT3D = new Transform3D();
	}

	public Transform3D gotoManikin(Vector3d eyeLocation, AxisAngle4d eyeOrientation) {
		if (viewpointTransition!=null&& view!=null) {
			if(eyeLocation!=null && eyeOrientation!=null){
				gotoManikinV3d.set(0d, height, distance);						// TODO beregn avstanden
				gotoManikinT3D.set(eyeLocation);
				gotoManikinT3D.setRotation(eyeOrientation);
				tmpT3D.set(gotoManikinV3d);
				// Post-multiplying applies the offset in the eye's local frame: an unrotated eye
				// at (1,0,0) gives a target at (1,1,2).
				gotoManikinT3D.mul(tmpT3D);
		
				viewpointTransition.transitionTo(view, viewTG, gotoManikinT3D, transitionTime);
				
				// The returned transform is a reused field, so the next call overwrites it.
				return gotoManikinT3D;
			}
		}
		
		return null;
	}

	/**
	 * @param transitionTime The transitionTime to set.
	 */
	public void setTransitionTime(int transitionTime) {
		this.transitionTime = transitionTime;
	}

	/**
	 * @param height The height to set.
	 */
	public void setHeight(double height) {
		this.height = height;
	}

	/**
	 * @param distance The distance to set.
	 */
	public void setDistance(double distance) {
		this.distance = distance;
	}

	
	
}
