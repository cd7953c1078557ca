package no.zenriro.hvrc.create.util.viewer.viewmanagement.ui;

import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import no.zenriro.hvrc.create.util.viewer.camera.CameraHandler;
import no.zenriro.hvrc.create.util.viewer.viewmanagement.Viewpoint;
import no.zenriro.hvrc.navigation.tools.fittoview.j3d.J3DFitToView;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;

import org.jogamp.java3d.BoundingBox;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.View;
import org.jogamp.vecmath.Matrix3d;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;

/**
 * 
 * This class is responsible for defining the standard viewpoints such as front and back
 * views based on information in the associated <code>BoundingBox</code> which describes
 * the bounding range of the associated geometry
 *
 */
public class ViewpointGenerator {
	
	private View view;
	private TransformGroup viewTG;
	private Transform3D viewT3D = new Transform3D();
	private Point3d centerP3d = new Point3d();
	private Transform3D objWorldT3D = new Transform3D();
	private Vector3d objV3d = new Vector3d();
	private Vector3d boundsV3d = new Vector3d();
	private Vector3d translateCamAwayFromObjectV3d = new Vector3d();
	private Matrix3d cameraRotM3d = new Matrix3d();
	private Transform3D cameraRotT3D = new Transform3D();
	private Transform3D cameraTransT3D = new Transform3D();
	private double physicalToVpcScale;
	
	/* 
	 * Viewpoint transforms keyed on the view type names
	 */
	private Hashtable<String, Transform3D> viewpoints;
	
	/**
	 * Used as the target height for the front, side and back views.
	 */
	private double avatarHeight = 1.6;
	
	/**
	 * Leaves viewTG set to the last orientation used for fitting, which is the top view.
	 */
	public ViewpointGenerator(View view, TransformGroup viewTG, BoundingBox bbox) {
		this.view = view;
		this.viewTG = viewTG;
		viewpoints = new Hashtable<String, Transform3D>();
		// Half the screen width in metres at an assumed 90 pixels per inch, inverted. For example,
		// 1920 px gives 1920/90*0.0254/2 ≈ 0.271 m, so the scale is about 3.69.
		this.physicalToVpcScale = 1.0 / (Toolkit.getDefaultToolkit().getScreenSize().width / 90.0 * 0.0254 / 2.0);
		
		Transform3D objectTransform = new Transform3D(); // view transform applied before each fit
		
		Vector3d translation = new Vector3d();
		translation.z = 1;
		objectTransform.setTranslation(translation);
		// Only the rotation set on viewTG matters, because fitView keeps that rotation and
		// replaces the translation.
		viewTG.setTransform(objectTransform);
		fitView(bbox, CameraHandler.ViewType.FRONT.toString(), true);
		// Front view done
		
		// Explore Viewpoint: rotated about the x axis, fitted to a scaled-down box
		BBox exploreBBox = new BBox(bbox);
		// The explore view fits to a box shrunk to 75% of its width and depth and 50% of its
		// height.
		exploreBBox.transform(new Mat4().setScale_(new Vector3d(0.75, 0.5, 0.75)));
		Mat4 explore = new Mat4(objectTransform);
		explore.rotX(Math.toRadians(-25));			
		viewTG.setTransform(explore);
		fitView(exploreBBox, CameraHandler.ViewType.EXPLORE.toString(), false);
		
		// Right Viewpoint: rotated about y axis
		objectTransform.rotY(Math.toRadians(90));
		translation.z = -1;
		// rotY and rotX replace the whole transform, so each orientation is absolute and has zero
		// translation.
		viewTG.setTransform(objectTransform);
		fitView(bbox, CameraHandler.ViewType.RIGHT.toString(), true);
		
		// 	Back Viewpoint: rotated about y axis
		objectTransform.rotY(Math.toRadians(180));
		translation.z = -1;
		viewTG.setTransform(objectTransform);
		fitView(bbox, CameraHandler.ViewType.BACK.toString(), true);
		
		// 	Left Viewpoint: rotated about y axis 
		objectTransform.rotY(Math.toRadians(270));
		translation.z = -1;
		viewTG.setTransform(objectTransform);
		fitView(bbox, CameraHandler.ViewType.LEFT.toString(), true);
		
		// Bottom Viewpoint: rotated about x axis
		objectTransform.rotX(Math.toRadians(90));
		translation.z = -1;
		viewTG.setTransform(objectTransform);
		fitView(bbox, CameraHandler.ViewType.BOTTOM.toString(), false);
		
		// 	Top Viewpoint: rotated about x axis
		objectTransform.rotX(Math.toRadians(-90));
		translation.z = 1;
		viewTG.setTransform(objectTransform);
		fitView(bbox, CameraHandler.ViewType.TOP.toString(), false);
	}
	
	private void fitView(BoundingBox bbox, String viewName, boolean maintainHeight) {
		
		BoundingSphere bsphere = new BoundingSphere(bbox);
		
		double radius = bsphere.getRadius();
		bsphere.getCenter(centerP3d);
		if (maintainHeight) {
			// Horizontal views aim at avatar eye height instead of the sphere centre. The top,
			// bottom and explore views keep the centre.
			centerP3d.y = avatarHeight;
		}
		
		double fitDistance = J3DFitToView.calculateFitToViewDistance(radius, view, physicalToVpcScale);
		// Caps the distance at 70% of the back clip distance. For example, a back clip of 100
		// allows at most 70.
		fitDistance = Math.min(fitDistance, view.getBackClipDistance() * 0.7);
		
		fitView(fitDistance, viewName);
	}

	
	private void fitView(double fitDistance, String viewName) {
		viewTG.getTransform(viewT3D);
		
	        
	    // objWorldT3D is never changed from identity, so objV3d starts at the origin and then
	    // becomes the sphere centre.
	    objWorldT3D.get(objV3d);
	    
	    // First we need to move the Bounding Sphere to center of object:
	    boundsV3d.set(centerP3d);
	    
	    objV3d.add(centerP3d);
	    
	    // Java 3D views look down -z, so an offset along +z moves the camera back from its target.
	    translateCamAwayFromObjectV3d.set(0, 0, fitDistance);
	    
	    // Before translating WorldT3D, we need to rotate the position of orientation of translateCamAwayFromObject itself:    

	    // First, we must get the rotational component of the camera view:
	    viewT3D.get(cameraRotM3d);
	    
	    cameraRotT3D.setIdentity();
	    cameraTransT3D.setIdentity();
	    cameraRotT3D.set(cameraRotM3d);
	    cameraTransT3D.set(translateCamAwayFromObjectV3d);
	    
	    // now we rotate the transform and populate the local translateCamAwayFromObjectV3d with the updated values:
	    cameraRotT3D.mul(cameraTransT3D);
	    // The translation of R*T is R applied to the offset. For example, rotY(90) turns (0,0,10)
	    // into (10,0,0).
	    cameraRotT3D.get(translateCamAwayFromObjectV3d);
	       
	    // finally we can add the oriented translation vector to the object vector, just as we did before the rotation.
	    objV3d.add(translateCamAwayFromObjectV3d);
	    viewT3D.setTranslation(objV3d);
		// Copied because viewT3D is reused for every view.
		viewpoints.put(viewName, new Transform3D(viewT3D));
	}
	
	/**
	 * 
	 * Returns a Hashtable keyed on the view type names
	 * @return  A Hashtable of Transform3D objects containing transforms for
	 * each predefined view
	 */
	public Hashtable<String, Transform3D> getPredefinedViewpoints() {
		// Returns a new table, but it holds the same Transform3D objects.
		return new Hashtable<String, Transform3D>(viewpoints);
	}
	
	/**
	 * Return a List of default viewpoints ordered: Top, Front, Left, Right, Back, Bottom, Explore
	 * @param view Java3D view
	 * @param viewTG Java3D transform group on which the view is applied
	 * @param bbox the object's bounds used to compute the placement of the view
	 * @return a List of default viewpoints ordered: Top, Front, Left, Right, Back, Bottom, Explore
	 */
	public static List<Viewpoint> getDefaultViewpoints(View view, TransformGroup viewTG, BBox bbox) {
		List<Viewpoint> viewpoints = new ArrayList<Viewpoint>();
		// Building the generator overwrites viewTG's transform.
		ViewpointGenerator vpg = new ViewpointGenerator(view, viewTG, bbox);
		Hashtable<String, Transform3D> vpgvps = vpg.getPredefinedViewpoints();
		viewpoints.add(getPredefinedViewpoint(CameraHandler.ViewType.TOP.toString(), vpgvps));
		viewpoints.add(getPredefinedViewpoint(CameraHandler.ViewType.FRONT.toString(), vpgvps));
		viewpoints.add(getPredefinedViewpoint(CameraHandler.ViewType.LEFT.toString(), vpgvps));
		viewpoints.add(getPredefinedViewpoint(CameraHandler.ViewType.RIGHT.toString(), vpgvps));
		viewpoints.add(getPredefinedViewpoint(CameraHandler.ViewType.BACK.toString(), vpgvps));
		viewpoints.add(getPredefinedViewpoint(CameraHandler.ViewType.BOTTOM.toString(), vpgvps));
		viewpoints.add(getPredefinedViewpoint(CameraHandler.ViewType.EXPLORE.toString(), vpgvps));
		return viewpoints;
	}
	
	/**
	 * Return a Mat4 for the predefined viewpoint specified by the input predefinedViewType string
	 * @param predefinedViewType a default View type value
	 * @param predefinedViewpoints the set of predefined viewpoints
	 * @return the Mat4 transform representing the predefined viewtype on the target object.
	 */
	public static Mat4 getPredefinedViewpointTransform(String predefinedViewType, Hashtable<String, Transform3D> predefinedViewpoints) {
		Mat4 viewpointMat4 = new Mat4();
		viewpointMat4.set(predefinedViewpoints.get(predefinedViewType));
		return viewpointMat4;
	}
	
	/**
	 * Get a default Viewpoint instance corresponding to the input predefinedViewType 
	 * @param predefinedViewType the default view type value 
	 * @param predefinedViewpoints the default view type transforms
	 * @return a default Viewpoint instance corresponding to the input predefinedViewType 
	 */
	public static Viewpoint getPredefinedViewpoint(String predefinedViewType, Hashtable<String, Transform3D> predefinedViewpoints) {
		return new Viewpoint(predefinedViewType, Viewpoint.Type.SYSTEM, getPredefinedViewpointTransform(predefinedViewType, predefinedViewpoints));
	}

	/**
	 * Names follow the enum's declaration order, not the order used by getDefaultViewpoints.
	 */
	public static String[] getDefaultViewpointNames() {
		CameraHandler.ViewType[] values = CameraHandler.ViewType.values();
		String[] defaultVPNames = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			defaultVPNames[i] = values[i].toString();
		}
		return defaultVPNames;
	}
	
	
	
	
}
