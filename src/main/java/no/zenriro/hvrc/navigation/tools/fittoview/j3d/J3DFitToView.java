package no.zenriro.hvrc.navigation.tools.fittoview.j3d;

import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import no.zenriro.hvrc.navigation.navigation.viewpointtransition.FrameUpdateListener;
import no.zenriro.hvrc.navigation.navigation.viewpointtransition.ViewpointTransition;
import no.zenriro.hvrc.navigation.tools.fittoview.FitToView;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;

import org.jogamp.java3d.BoundingBox;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.View;
import org.jogamp.vecmath.Matrix3d;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;

/**
 * J3DFitToView adjusts the camera zoom with respect to an
 * object in the Java3D scene graph.
 *
 */

public class J3DFitToView extends FitToView implements FrameUpdateListener{

    /**
     * In milliseconds. Zero or less makes fitView jump at once, without a transition.
     */
    private int transitionTime = 1000; // millis

	private View view;
	private TransformGroup viewTG;
	private BoundingSphere boundingSphere;

	// transforms and vectors used by fitToView
	private Point3d centerP3d = new Point3d();
	private Transform3D objWorldT3D = new Transform3D();
	private Transform3D objT3D = new Transform3D();
	private Vector3d objV3d  = new Vector3d();
	private Vector3d boundsV3d = new Vector3d();
	private Vector3d translateCamAwayFromObjectV3d = new Vector3d();

	// transforms and vactors used to translate and rotation the cam
	private Matrix3d cameraRotM3d = new Matrix3d();
	private Transform3D cameraRotT3D = new Transform3D();
	private Transform3D cameraTransT3D = new Transform3D();

	// transforms and vectors used to decide the fit to view 
	// distance of a bounds in Java3D
	private Vector3d viewV3d = new Vector3d();
	private Point3d viewP3d = new Point3d();
	private Point3d objectP3d = new Point3d();
	
	// fields for zoom transition
	private ViewpointTransition viewpointTransition;
	
	// scaling factor between physical size and VirtualWorld scale
	private double physicalToVpcScale;

	// listeners
	private final List<FrameUpdateListener> frameUpdateListeners;



	/**
	 * Create a new J3DFitToView object which adjusts the position of a camera 
	 * so that an object i 3D space exactly fits into a view.
	 * @param view The view of the Java3D scene.
	 * @param viewTG The viewing platform transform of the Java3D scene.
	 * See also ViewingPlatform.getViewPlatformTransform().
	 */
	public J3DFitToView(View view, TransformGroup viewTG) {
		this.view = view;
		this.viewTG = viewTG;
		viewpointTransition = new ViewpointTransition(viewTG);
		// Frame updates from the transition come back to this object, which passes them on to its
		// own listeners.
		viewpointTransition.setFrameUpdateListener(this);
		// Fixed at construction, so later changes to the screen size are not seen.
		physicalToVpcScale = getPhysicalToVpcScale();
		frameUpdateListeners = Collections.synchronizedList(new ArrayList<FrameUpdateListener>());
	}

	/**
	 * Get physical to VPC scale, derived from the screen width.
	 * @return The scale factor between physical size and VPC size.
	 */
	public static double getPhysicalToVpcScale(){
		double screenPixels = Toolkit.getDefaultToolkit().getScreenSize().width;
		// At 90 pixels per inch and 0.0254 m per inch, a 1920-pixel screen gives 0.542 m; half is
		// 0.271 m, so the scale is about 3.69.
		double screenPhysicalWidth = screenPixels/90.0*0.0254; // assumes 90 DPI
		double eyeSeparation = screenPhysicalWidth/2;
		double physicalToVpc= 1.0/eyeSeparation;
		return physicalToVpc;		
	}
	
	
	/**
	 * Camera moves in space so that it exactly fits the object in the view.
	 * The exact position is calculated using bmin and bmax in Java3D.
	 * @param bmin Minimum corner in [meters,meters,meters]
	 * @param bmax Maximum corner in [meters,meters,meters]
	 */
	public void fitToView(double[] bmin, double[] bmax){
		Point3d lower = new Point3d(bmin);		// meters
		Point3d upper = new Point3d(bmax);		// meters
		BoundingBox bounds = new BoundingBox(lower,upper);
		TransformGroup objectTG = new TransformGroup(); // identity transform
		fitView(bounds, objectTG);
	}	
	

	/**
	 * Camera moves in space so that it exactly fits the object in the view.
	 * The exact position is calculated using the bounds in Java3D.
	 * @param bounds The bounds of the object.
	 * @param objectTG The TransformGroup node of the object.
	 * @return The distance between the camera and the object.
	 */
	public double fitView(BoundingBox bounds, TransformGroup objectTG) {
		// This call also stores the sphere centre in centerP3d, which fitView(radius) reads, so it
		// must run first.
		double radius = calculateFitToViewDistance(bounds);
		fitView(radius,objectTG);
		return radius;
	}

	/**
	 * Camera moves in space so that it exactly fits the object in the view.
	 * The exact position is calculated using the bounds in Java3D.
	 * @param bounds The bounds of the object.
	 * @param objectLocalToVworldT3D Transform from object local to world co-ords
	 * @param objectT3D The Transform3D applied to the object.
	 * @return The distance between the camera and the object.
	 */
	public double fitView(BoundingBox bounds, Transform3D objectLocalToVworldT3D, 
			Transform3D objectT3D) {
		double radius = calculateFitToViewDistance(bounds);
		fitView(radius,objectLocalToVworldT3D,objectT3D);
		return radius;
	}

	
	
	
	/**
	 * Calculate the fit-to-view distance for this object bounds. 
	 * @param bounds
	 * @return
	 */
	private double calculateFitToViewDistance(BoundingBox bounds) {
		boundingSphere = new BoundingSphere(bounds);
		double radius = boundingSphere.getRadius();
		boundingSphere.getCenter(centerP3d);
		return calculateFitToViewDistance(radius,view,physicalToVpcScale);
	}
	
	
	/**
	 * Calculate the fit-to-view distance for a bounding sphere radius. 
	 * @param radius
	 * @param view
	 * @param physicalToVpcScale
	 * @return
	 */
	public static double calculateFitToViewDistance(double radius, View view, double physicalToVpcScale){
		// Field of view is in radians. With radius 1 and a view of pi/2, tan(pi/4) is 1, so dist
		// is 1. With a view of pi/3, dist is about 1.73.
		double dist = radius/Math.tan(view.getFieldOfView()/2);
		
		// correct for display aspect ratio
		Canvas3D aCanvas3D = view.getCanvas3D(0);
		// Needs at least one Canvas3D attached to the view. On a 16:9 canvas, dist is scaled by
		// about 1.78.
		double aspectRatio = aCanvas3D.getPhysicalWidth()/aCanvas3D.getPhysicalHeight();
		if (aspectRatio > 1) // screens width is greater than height
			dist = dist*aspectRatio;

		// avoid that dist is smaller than front clip
		double front = view.getFrontClipDistance();
		// Only the VIRTUAL_EYE and VIRTUAL_SCREEN policies change dist. VIRTUAL_EYE always adds
		// the front distance. VIRTUAL_SCREEN adds it, scaled, only when dist is within it.
		if (view.getFrontClipPolicy() == View.VIRTUAL_EYE)
			dist += front;
		else if ((view.getFrontClipPolicy() == View.VIRTUAL_SCREEN) && 
				dist <= front*physicalToVpcScale)
			dist += front*physicalToVpcScale;
		// Capped at the back clip distance, so a very large object may still not fit.
		dist = Math.min(dist,view.getBackClipDistance());

		return dist;
	}

	

	/**
	 * The camera moves in space so that it is placed directly at the center of 
	 * the object in the view. Used for immersive environments. The centre is 
	 * calculated using the bounds in Java3D.
	 * @param bounds The bounds of the object.
	 * @param objectTG The TransformGroup node of the object.
	 * @return The distance between the camera and the object.
	 */
	public double centerView(BoundingBox bounds, TransformGroup objectTG) {
		// These transforms must be loaded before getCenterViewDistance, which multiplies them in
		// place. fitView then reloads them.
		objectTG.getLocalToVworld(objWorldT3D);
		objectTG.getTransform(objT3D);
    	double radius = getCenterViewDistance(bounds);
		fitView(radius,objectTG);
		return radius;
	}

	
	/**
	 * The camera moves in space so that it is placed directly at the center of 
	 * the object in the view. Used for immersive environments. The centre is 
	 * calculated using the bounds in Java3D.
	 * @param bounds The bounds of the object.
	 * @param objectLocalToVworldT3D Transform from object local to world co-ords
	 * @param objectT3D The Transform3D applied to the object.
	 * @return The distance between the camera and the object.
	 */
	public double centerView(BoundingBox bounds, Transform3D objectLocalToVworldT3D,
			Transform3D objectT3D) {
		objWorldT3D.set(objectLocalToVworldT3D);
		objT3D.set(objectT3D);
    	double radius = getCenterViewDistance(bounds);
		fitView(radius,objectLocalToVworldT3D,objectT3D);
		return radius;
	}
	
	
	/**
	 * USe bounds to get the distance to the centre of the object from the current view
	 * @param bounds
	 * @return
	 */
	private double getCenterViewDistance(BoundingBox bounds) {
		this.boundingSphere = new BoundingSphere(bounds);
		boundingSphere.getCenter(centerP3d);
		// Done in place: objWorldT3D now holds world times local. It must be reloaded before each
		// use, or the product builds up.
		objWorldT3D.mul(objT3D);
		objWorldT3D.get(objV3d);
		boundsV3d.set(centerP3d);
		objV3d.add(centerP3d);
		// The camera's current translation in world coordinates.
		SGUtils.getTransform(viewTG).get(viewV3d);		
		
		viewP3d.set(viewV3d);
		objectP3d.set(objV3d);
		
		// fitView then moves the camera this distance back along its own Z axis from the centre.
		// This keeps the distance and brings the centre into line.
		return viewP3d.distance(objectP3d);
	}
	

	/**
	 * A null objectTG means the bounds are taken as world coordinates.
	 */
	private void fitView(double radius, TransformGroup objectTG) {
		if (objectTG != null) {
			objectTG.getLocalToVworld(objWorldT3D);
			objectTG.getTransform(objT3D);
		} else {
			objWorldT3D.setIdentity();
			objT3D.setIdentity();
		}
		fitView(radius);
	}

	private void fitView(double radius, Transform3D objectLocalToVworldT3D, 
			Transform3D objectT3D) {
		// The caller's transforms are copied, since fitView(radius) multiplies into
		// objWorldT3D in place.
		objWorldT3D.set(objectLocalToVworldT3D);
		objT3D.set(objectT3D);
		fitView(radius);
	}


	private void fitView(double radius) {
		// The current camera rotation is kept; only its translation is replaced below.
		Mat4 finalTransform = SGUtils.getTransform(viewTG);
		objWorldT3D.mul(objT3D);
		objWorldT3D.get(objV3d);
		boundsV3d.set(centerP3d);
		objV3d.add(centerP3d);
		// The camera looks down -Z, so +Z rotated by the camera's rotation puts it behind the
		// centre. With no rotation, centre (1,2,3) and radius 5, the camera ends at (1,2,8).
		translateCamAwayFromObjectV3d.set(0.0f,0.0f,radius);
		finalTransform.get(cameraRotM3d);
		cameraRotT3D.setIdentity();
		cameraTransT3D.setIdentity();
		cameraRotT3D.set(cameraRotM3d);
		cameraTransT3D.set(translateCamAwayFromObjectV3d);
		// Rotation times translation gives a translation part of R*(0,0,radius), which is the
		// rotated offset read out on the next line.
		cameraRotT3D.mul(cameraTransT3D);
		cameraRotT3D.get(translateCamAwayFromObjectV3d);
		objV3d.add(translateCamAwayFromObjectV3d);
		finalTransform.setTranslation(objV3d);
		// With no transition, the transform is set directly and transitionEnded fires on this same
		// thread.
		if (transitionTime>0)
			viewpointTransition.transitionTo(viewTG ,finalTransform,radius, transitionTime);
		else {
			viewTG.setTransform(finalTransform);
			transitionEnded(finalTransform,radius);
		}
	}

	/**
	 * Set transition time for the zoom transition.
	 * @param transitionTime Transition time in millis.
	 */
	public void setTransitionTime(int transitionTime) {
		this.transitionTime = transitionTime;
	}

	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}

	public TransformGroup getViewTG() {
		return viewTG;
	}

	public void setViewTG(TransformGroup viewTG) {
		this.viewTG = viewTG;
	}
	
    
    
    /**
     * Set listener for camera position updates
     * @param cpl A listener class.
     */
    public void addFrameUpdateListener(FrameUpdateListener cpl) {
    	// A listener that is already registered is not added again.
    	if (!frameUpdateListeners.contains(cpl))
        	frameUpdateListeners.add(cpl);
    }

    public void removeFrameUpdateListener(FrameUpdateListener cpl){
    	frameUpdateListeners.remove(cpl);
    }

	@Override
	public void viewerPositionUpdated(Mat4 position) {
		for (FrameUpdateListener frameUpdateListener : frameUpdateListeners.toArray(new FrameUpdateListener[0])) 
			frameUpdateListener.viewerPositionUpdated(position);
	}

	@Override
	public void transitionEnded(Mat4 position, double radius) {
		for (FrameUpdateListener frameUpdateListener : frameUpdateListeners.toArray(new FrameUpdateListener[0])) 
			frameUpdateListener.transitionEnded(position, radius);		
	}


}
