/*
 * Moves a Java 3D view platform so that an axis-aligned box of coordinates fits the field of view
 * when seen from one of six fixed directions. goToPredefinedViewpoint wraps min and max in a
 * bounding box. The first fitView derives a camera distance from the enclosing sphere, the field
 * of view and the clip settings. The second fitView builds the target rotation and position and
 * hands them to a ViewpointTransition. The class registers itself as that transition's frame
 * listener and relays frame updates and the transition end to its own listeners. The transform and
 * vector fields are reused scratch state, and centerP3d is written by the first fitView and read
 * by the second.
 */
package no.zenriro.hvrc.navigation.tools.predefinedviewpoints.j3d;

import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import no.zenriro.hvrc.navigation.navigation.viewpointtransition.FrameUpdateListener;
import no.zenriro.hvrc.navigation.navigation.viewpointtransition.ViewpointTransition;
import no.zenriro.hvrc.navigation.tools.predefinedviewpoints.PredefinedViewpoint;
import no.zenriro.hvrc.navigation.tools.predefinedviewpoints.Viewpoint;
import no.zenriro.hvrc.utils.j3d.Mat4;

import org.jogamp.java3d.BoundingBox;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.View;
import org.jogamp.vecmath.AxisAngle4d;
import org.jogamp.vecmath.Matrix3d;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;

public class J3DPredefinedViewpoint extends PredefinedViewpoint implements FrameUpdateListener {
	
	/**
	 * Lower bound on the camera distance; it is applied after the back-clip clamp, so it wins when
	 * the back clip distance is below 5.
	 */
	private static final double MIN_DISTANCE = 5;
	/**
	 * Per-viewpoint rotations filled once by setupTransforms; frontT3D is never changed and stays
	 * identity.
	 */
	private Transform3D topT3D = new Transform3D();
	private Transform3D bottomT3D = new Transform3D();
	private Transform3D leftT3D = new Transform3D();
	private Transform3D rightT3D = new Transform3D();
	private Transform3D frontT3D = new Transform3D();
	private Transform3D backT3D = new Transform3D();
	private View view;
	private TransformGroup viewTG;
	private BoundingSphere boundingSphere;
	private Transform3D viewT3D = new Transform3D();
	private Point3d centerP3d = new Point3d();
	private Transform3D objWorldT3D = new Transform3D();
	private Transform3D objT3D = new Transform3D();
	private Vector3d objV3d = new Vector3d(); // objWorld + obj
	private Vector3d boundsV3d = new Vector3d();
	/**
	 * Starts as (0, 0, distance) and is then rotated into the chosen viewpoint's direction.
	 */
	private Vector3d translateCamAwayFromObjectV3d = new Vector3d();
	private Matrix3d cameraRotM3d = new Matrix3d();
	private Transform3D cameraRotT3D = new Transform3D();
	private Transform3D cameraTransT3D = new Transform3D();
	private ViewpointTransition viewpointTransition;
	/**
	 * Example: a 1920-pixel-wide screen gives 1920 / 90 = 21.33 inches, times 0.0254 is 0.542 m,
	 * halved is 0.271, so the scale is about 3.69.
	 */
	private double physicalToVpcScale;
	/**
	 * Synchronized list; dispatch iterates over an array copy, so a listener may add or remove
	 * listeners while being notified.
	 */
	private List<FrameUpdateListener> frameUpdateListeners;
	
	public J3DPredefinedViewpoint(View view, TransformGroup viewTG) {
		this.view = view;
		this.viewTG = viewTG;
		// The transition reports back to this object, which forwards its calls to
		// frameUpdateListeners.
		viewpointTransition = new ViewpointTransition(viewTG);
		viewpointTransition.setFrameUpdateListener(this);
		
		// Determine system-defined physical to virtual coordinate scaling factor,
		// which the default calculated viewPolicy object will use. Comments
		// for the calculation are as follows.
		
		// Typical computer monitor resolution is 90 pixels per inch
		// (0.0254 meter per inch).
		// Scale the default physical blocking distance to equivalent
		// virtual coordinate distance by dividing by pixel size.
		physicalToVpcScale =
			1.0 /
			(
				(
					(double)Toolkit.getDefaultToolkit().getScreenSize().width
					/
					90.0
				) *
				0.0254 /
				2.0
			);
		
		setupTransforms();
		
		frameUpdateListeners = Collections.synchronizedList(new ArrayList<FrameUpdateListener>());
	}
	
	/**
	 * For TOP, a rotation of -π/2 about X maps the offset (0, 0, d) to (0, d, 0), which puts the
	 * camera above the centre. The same rotation turns the -Z viewing direction into -Y, so the
	 * camera looks down.
	 */
	private void setupTransforms() {
		backT3D.setRotation(new AxisAngle4d(0, 1, 0, - Math.PI));
		leftT3D.setRotation(new AxisAngle4d(0, 1, 0, - Math.PI/2));
		rightT3D.setRotation(new AxisAngle4d(0, 1, 0,  Math.PI/2));
		bottomT3D.setRotation(new AxisAngle4d(1, 0, 0,  Math.PI/2));
		topT3D.setRotation(new AxisAngle4d(1, 0, 0,  - Math.PI/2));
	}
	
	/**
	 * min and max each need at least three elements for the Point3d constructor.
	 */
	public void goToPredefinedViewpoint(Viewpoint viewpoint, double min[], double max[]) {
		Point3d minP3d = new Point3d(min);
		Point3d maxP3d = new Point3d(max);
		fitView(viewpoint, new BoundingBox(minP3d, maxP3d), new TransformGroup());
	}
	
	/**
	 * Null and already registered listeners are ignored.
	 */
	public void addFrameUpdateListener(FrameUpdateListener l) {
		if(l != null && !frameUpdateListeners.contains(l))
			frameUpdateListeners.add(l);
	}
	
	public void removeFrameUpdateListener(FrameUpdateListener l) {
		frameUpdateListeners.remove(l);
	}

	public void viewerPositionUpdated(Mat4 currentMat4) {
		for(FrameUpdateListener l : frameUpdateListeners.toArray(new FrameUpdateListener[0]))
			l.viewerPositionUpdated(currentMat4);
	}

	public void transitionEnded(Mat4 currentMat4,
			double distance) {
		for(FrameUpdateListener l : frameUpdateListeners.toArray(new FrameUpdateListener[0]))
			l.transitionEnded(currentMat4, distance);
	}
	
	/**
	 * Example: a radius of 10 and a field of view of π/4 give d = 10 / tan(π/8) ≈ 24.14. If the
	 * front-clip check does not push it out, it is then clamped to at most the back clip distance
	 * and at least MIN_DISTANCE.
	 */
	private void fitView(Viewpoint viewpoint, BoundingBox bounds, TransformGroup obj) {
		boundingSphere = new BoundingSphere(bounds);
		
		double boundsRange = boundingSphere.getRadius();
		boundingSphere.getCenter(centerP3d);
		double fieldOfView = view.getFieldOfView();
		
		// This is the distance at which the sphere's radius spans half the field of view.
		double d = boundsRange / Math.tan(fieldOfView / 2.0);
		double pd = view.getFrontClipDistance();     // The local variable pd represents logical coordinate value
																 // of physical (meters) front clipping plane distance.
		if (view.getFrontClipPolicy() == View.VIRTUAL_EYE)
		{
		  if ( d <= pd )               // Does nearest plane of object bounds (if centered on the origin)
			  d = pd + d;				 // allow being forced past physical-blocking plane?
		}      
		else if (view.getFrontClipPolicy() == View.VIRTUAL_SCREEN)
		{
		  // Under VIRTUAL_SCREEN the front clip distance is converted with physicalToVpcScale
		  // before it is compared; any other clip policy leaves d unchanged.
		  if ( d <= pd * physicalToVpcScale )        // Does nearest plane of object bounds (if centered on the origin)
		  {
			d = pd * physicalToVpcScale + d;		 // allow being forced past physical-blocking plane?
		  }
		}
		// Example: with a back clip distance of 100, d = 24.14 stays 24.14, d = 2 becomes 5, and d
		// = 300 becomes 100.
		double distance = Math.max(Math.min(d, view.getBackClipDistance()), MIN_DISTANCE);

		fitView(viewpoint, distance, obj);
	}

	private void fitView(Viewpoint viewpoint, double distance, TransformGroup obj) {
		viewTG.getTransform(viewT3D);

		// objV3d becomes the translation of the object's world transform plus the bounds centre,
		// and it is the point the camera will face.
		obj.getLocalToVworld(objWorldT3D);
		obj.getTransform(objT3D);
		objWorldT3D.mul(objT3D);
		objWorldT3D.get(objV3d);
		boundsV3d.set(centerP3d);
		objV3d.add(centerP3d);
		translateCamAwayFromObjectV3d.set(0.0, 0.0, distance);

		switch(viewpoint) {
		case TOP :
			viewT3D.set(topT3D);
			break;
		case BOTTOM :
			viewT3D.set(bottomT3D);
			break;
		case LEFT :
			viewT3D.set(leftT3D);
			break;
		case RIGHT :
			viewT3D.set(rightT3D);
			break;
		case FRONT :
			viewT3D.set(frontT3D);
			break;
		case BACK :
			viewT3D.set(backT3D);
			break;
		default:
			System.err.println(getClass() + " unsupported viewpoitn " + viewpoint);
		}

		// Multiplying the rotation by a pure translation and reading back the translation rotates
		// the offset (0, 0, distance) into the viewpoint's axis.
		viewT3D.get(cameraRotM3d);
		cameraRotT3D.setIdentity();
		cameraTransT3D.setIdentity();
		cameraRotT3D.set(cameraRotM3d);
		cameraTransT3D.set(translateCamAwayFromObjectV3d);
		cameraRotT3D.mul(cameraTransT3D);
		cameraRotT3D.get(translateCamAwayFromObjectV3d);
		objV3d.add(translateCamAwayFromObjectV3d);
		// The target keeps the viewpoint's rotation and sits distance units from the centre along
		// that rotated axis.
		viewT3D.setTranslation(objV3d);

		// The distance given here is later passed out through transitionEnded to the frame
		// listeners.
		viewpointTransition.transitionTo(viewTG, viewT3D, distance, 1000);
	}
}
