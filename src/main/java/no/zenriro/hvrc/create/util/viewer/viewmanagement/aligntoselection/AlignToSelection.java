package no.zenriro.hvrc.create.util.viewer.viewmanagement.aligntoselection;

import no.zenriro.hvrc.navigation.navigation.viewpointtransition.ViewpointTransition;

import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.View;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;

/**
 * Moves the camera to look at a selection from along the selection's local +y axis, keeping the
 * current camera-to-selection distance.
 */
public class AlignToSelection {
	
	// current view specific variables
	private TransformGroup viewTG;    // used to gain access to viewTransformGroup3D
	private Transform3D viewT3D;      // transform of current view
	private Transform3D objT3D;       // transform of current selection
	private Transform3D t3D;          // the new view transform
	private Vector3d up;              // direction of '+y' in local view coordinates

	// supplementary variables
	private Vector3d altUp;           // needed when camera is about to be aligned along
	                                  // the +/-y axis. Will otherwise give a degenerate 
	                                  // view transform
	private Vector3d objPos;          // position of *direct* selection
	private Vector3d viewPos;         // position of original view
	private Vector3d localUp;		  // local variable

	
	private ViewpointTransition viewpointTransition;
	private int transitionTime = 1000;

	public AlignToSelection(View view, TransformGroup viewTG) {
		// set view specific variables
		this.viewTG = viewTG;
		viewT3D = new Transform3D();
		objT3D = new Transform3D();
		t3D = new Transform3D();
		up = new Vector3d(0,1,0);

		// set default values
		altUp = new Vector3d(0,1,-0.01);   // bit distorted
		objPos = new Vector3d();
		viewPos = new Vector3d();
		localUp = new Vector3d();
		
		viewpointTransition = new ViewpointTransition(viewTG);
	}
	
	/**
	* Query the AlignToSelection.
	* 
	* @param objT3D 
	* 		The object transform to which the camera is to align to.
	* @param t3D
	* 		The local alignment transform; receives the new view transform.
	* @return the distance between the view and the selection
	*/
	public double alignToSelection(Transform3D objT3D, Transform3D t3D) {

		// Both transforms are kept by reference, and align() changes them in place.
		this.objT3D = objT3D;
		this.t3D = t3D;
		return align();
	}
	

	private double align() {
		// Must come before objPos and localUp are read, because both are taken from the combined
		// transform.
		objT3D.mul(t3D);        // compute world coordinates of local alignment vector
		viewTG.getTransform(viewT3D);
				
		localUp.set(up);
		objT3D.transform(localUp); // local up into world coordinates
		
		objT3D.get(objPos);
		viewT3D.get(viewPos);
		Point3d objPos3d = new Point3d(objPos);
		Point3d viewPos3d = new Point3d(viewPos);
		double distance = viewPos3d.distance(objPos3d);

		// Places the eye that many distance units along local up. For example, a distance of 5 and
		// a local up of (0,2,0) give an offset of (0,5,0).
		localUp.normalize();
		localUp.scale(distance);
		Point3d eye = new Point3d();
		eye.add(objPos, localUp);
		
		// angle() lies in [0, pi], so this is true when local up lies within half of altUp's tilt
		// of +y or -y, which keeps it clear of altUp as well.
		double upAngle = up.angle(localUp);
		if (Math.min(upAngle, Math.PI - upAngle) < up.angle(altUp) / 2) {
			t3D.lookAt(eye, new Point3d(objPos), altUp); // degenerate matrix when working along axes
		} else {
			t3D.lookAt(eye, new Point3d(objPos), up);
		}
		
		// lookAt yields a world-to-eye matrix, but the view TransformGroup needs its inverse.
		t3D.invert();
		this.viewpointTransition.transitionTo(viewTG, t3D, transitionTime);
		return distance;
	}

	public ViewpointTransition getViewpointTransition() {
		return viewpointTransition;
	}


}
