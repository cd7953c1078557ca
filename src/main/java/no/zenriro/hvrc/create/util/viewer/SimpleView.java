/*
 * Assembles a Java 3D viewing branch: a View with a PhysicalBody and PhysicalEnvironment is
 * attached to a ViewPlatform, a canvas is added to the View, and the platform becomes a child of a
 * transform group that moves the camera. The no-argument constructor creates its own canvas and
 * transform group, while the other takes them from the caller. Camera moves go through one shared
 * Transform3D, and the clip distance setters keep local copies that the getters return.
 */
package no.zenriro.hvrc.create.util.viewer;

import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.PhysicalBody;
import org.jogamp.java3d.PhysicalEnvironment;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.View;
import org.jogamp.java3d.ViewPlatform;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3f;

public final class SimpleView {

	/**
	 * Defaults: both constructors apply the back clip, but only the two-argument constructor
	 * applies the front clip.
	 */
	private double backClipDistance = 100;
	private double frontClipDistance = 0.1;
	private TransformGroup viewTG;
	private Transform3D viewT3D;
	private ViewPlatform platform;
	private View view;
	private PhysicalBody body;
	private PhysicalEnvironment env;
	private Canvas3D canvas3D;

	public SimpleView() {
		canvas3D = Canvas3DFactory.createCanvas3D();

		platform = new ViewPlatform();
		viewT3D = new Transform3D();
		viewTG = new TransformGroup();
		viewTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		viewTG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		viewTG.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		viewTG.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		body = new PhysicalBody();
		env = new PhysicalEnvironment();

		view = new View();
		view.setBackClipDistance(backClipDistance);

		view.setPhysicalBody(body);
		view.setPhysicalEnvironment(env);
		view.attachViewPlatform(platform);
		
		// A value of 0.066 places the eyes at -0.033 and +0.033 on x; a value that is not a number
		// makes the constructor throw NumberFormatException.
		String eyeDistance = System.getProperty("hvrc.stereo.eyeDistance");
		if (eyeDistance != null) {
			this.setUpEyeDistance(eyeDistance);
		}
		this.setCanvas3D(this.canvas3D);
		this.viewTG.setTransform(this.viewT3D);
		this.viewTG.addChild(this.platform);
	}

	/**
	 * The given group gets no capabilities and keeps its current transform; only the platform is
	 * added to it. A null canvas is replaced by one from Canvas3DFactory.
	 */
	public SimpleView(Canvas3D canvas3D, TransformGroup vtg) {
		this.viewTG = vtg;
		if (canvas3D == null)
			canvas3D = Canvas3DFactory.createCanvas3D();
		this.canvas3D = canvas3D;
		platform = new ViewPlatform();
		viewT3D = new Transform3D();
		body = new PhysicalBody();
		env = new PhysicalEnvironment();
		view = new View();

		view.setPhysicalBody(body);
		view.setBackClipDistance(backClipDistance);
		view.setFrontClipDistance(frontClipDistance);
		String eyeDistance = System.getProperty("hvrc.stereo.eyeDistance");
		if (eyeDistance != null) {
			this.setUpEyeDistance(eyeDistance);
		}
		view.setPhysicalEnvironment(env);
		view.attachViewPlatform(platform);
		this.setCanvas3D(this.canvas3D);
		viewTG.addChild(platform);
	}
	
	private void setUpEyeDistance(String eye_str) {
		Double eyeDistance = Double.parseDouble(eye_str);
		Point3d leftEye = new Point3d(-(eyeDistance / 2), 0.0, 0.0);
		Point3d rightEye = new Point3d((eyeDistance / 2), 0.0, 0.0);
		if (this.body == null) {
			this.body = new PhysicalBody();
		}
		this.body.setLeftEyePosition(leftEye);
		this.body.setRightEyePosition(rightEye);
		this.view.setPhysicalBody(body);
	}
	
	/**
	 * Each call adds the canvas to the View's canvas list; a previously added canvas stays
	 * attached and only the field is replaced.
	 */
	public void setCanvas3D(Canvas3D canvas3D) {
		this.canvas3D = canvas3D;
		view.addCanvas3D(canvas3D);
	}
	
	public Canvas3D getCanvas3D() {
		return canvas3D;
	}
	
	/**
	 * Only the field changes: the platform stays under the old group, while setLocation and
	 * setOrientation write to the new one.
	 */
	public void setViewTransformGroup(TransformGroup vtg) {
		viewTG = vtg;
	}
	
	/**
	 * viewT3D is shared, so setTranslation keeps any rotation set earlier through setOrientation,
	 * and setRotation below keeps the translation.
	 */
	public void setLocation(Vector3f loc) {
		viewT3D.setTranslation(loc);
		viewTG.setTransform(viewT3D);
	}
	public void setOrientation(AxisAngle4f orient) {
		viewT3D.setRotation(orient);
		viewTG.setTransform(viewT3D);
	}
	
	/**
	 * Returns the internal Transform3D, refreshed from the group; changes a caller makes to it
	 * carry into the next setLocation or setOrientation.
	 */
	public Transform3D getLocationOfView() {
		viewTG.getTransform(viewT3D);
		return viewT3D;
	}
	
	public View getView() {
		return view;
	}
	
	public TransformGroup getViewTransformGroup() {
		return viewTG;
	}
	
	public PhysicalBody getPhysicalBody() {
		return body;
	}
	
	public void setBackClipDistance(double clip) {
		backClipDistance = clip;
		view.setBackClipDistance(clip);
	}
	
	/**
	 * Returns the value last passed through this class, not the View's own value, which other code
	 * may change directly.
	 */
	public double getBackClipDistance() {
		return backClipDistance;
	}
	
	public void setFrontClipDistance(double frontClip) {
		view.setFrontClipDistance(frontClip);
		frontClipDistance = frontClip;
	}
	
	public double getFrontClipDistance() { 
		return frontClipDistance; 
	}
}
