/*
 * Wraps the Java 3D utility cone as a resizable parametric object whose size lives in the scale
 * transform rather than in the geometry. initScene builds a fixed cone of radius 1 and height 1,
 * and the dimension setters write scale factors. coneChanged pushes those factors into the scale
 * transform group, and boundingBoxChanged recomputes the attached bounding box from that
 * transform. parametricObjectUpdated goes the other way, copying the transform's scale back into
 * the dimension fields. Width and depth are diameters, so they are halved on the way in and
 * doubled on the way out.
 */
package no.zenriro.hvrc.create.util.parametric.primitive;

import java.io.Serializable;
import java.util.ResourceBundle;

import no.zenriro.hvrc.create.layouttool.layout.userdata.UserData;
import no.zenriro.hvrc.create.util.parametric.CustomizableParametricObject;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BoundingBox;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;

@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "SE_BAD_FIELD", justification = "Legacy class, not serialized anymore")
@Deprecated
public class Cone extends CustomizableParametricObject implements Serializable {
		
	/**
	 * Current scale factor per axis; for x and z this is half the requested width or depth.
	 */
	float xDim;
	float yDim;
	float zDim;

	/**
	 * Values pushed into the scale transform by coneChanged; kept equal to the matching dim
	 * fields.
	 */
	float xScaleDim;
	float yScaleDim;
	float zScaleDim;
	
	/**
	 * Scratch objects reused for reading and writing the scale transform.
	 */
	private Vector3d scaleV3d = new Vector3d();
	private Transform3D scaleT3d = new Transform3D();
	private Material mat;
	private String path = "no/zenriro/hvrc/create/util/parametric/primitive/primitive";

	public Cone() {

		super("Cone", 0.5f, new Vector3d());
		
		name = ResourceBundle.getBundle(path).getString("Cone");
		this.setObjectName(name);
		this.setSizeCalculationMode(102);

		xDim = 1f;
		yDim = 1f;
		zDim = 1f;
		
		xScaleDim = xDim;
		yScaleDim = yDim;
		zScaleDim = zDim;
		
		setCategory(ResourceBundle.getBundle(path).getString("Primitive"));
		this.setColour(colour3f);
	}

	@Override
	public Node initScene() {
		// Radius 1 means diameter 2, so an x scale of width/2 yields exactly the requested width.
		return new org.jogamp.java3d.utils.geometry.Cone(1f, 1f, createAppearance());
		
	}

	@Override
	public void setColour(Color3f colour) {

		// Copies into the existing colour3f rather than keeping the caller's object.
		colour3f.set(colour);
		mat.setDiffuseColor(colour3f);
		
	} // end of setColour()

	
	@Override
	public Color3f getColour() {

		// Refreshes colour3f from the material so the returned value matches what is rendered; the
		// caller receives the shared field itself.
		mat.getDiffuseColor(colour3f);
		return this.colour3f;	
	}	// end of getColour()

	
	private Appearance createAppearance() {
			
		mat = new Material();
		// Component read and write capabilities let the colour be changed and queried after the
		// scene is live.
		mat.setCapability(Material.ALLOW_COMPONENT_WRITE);
		mat.setCapability(Material.ALLOW_COMPONENT_READ);
		// A black specular colour keeps the cone free of highlights.
		mat.setSpecularColor(new Color3f(0f,0f,0f));
		Appearance app = new Appearance();
		app.setCapability(Appearance.ALLOW_MATERIAL_WRITE);
		app.setMaterial(mat);
		
		return app;
	}

	
	@Override
	public void parametricObjectUpdated(Point3d lower, Point3d upper) {
		
		this.getScaleTG().getTransform(scaleT3d);
		scaleT3d.getScale(scaleV3d);
		this.xDim = (float)scaleV3d.x;
		this.yDim = (float)scaleV3d.y;
		this.zDim = (float)scaleV3d.z;
		xScaleDim = xDim;
		yScaleDim = yDim;
		zScaleDim = zDim;
		boundingBoxChanged();
		
	}

	@Override
	public void setXDim(float xdim) {
		// Example: width 3 gives scale 1.5, and the unit-radius cone becomes 3 across.
		xScaleDim = xdim/2f;
		xDim = xdim/2f;
		coneChanged();
	}
	
	@Override
	public float getXDim() {
		// Doubles the x scale back to a diameter, inverting the halving in setXDim.
		return (float)this.getScale().x*2f;
	}	
	
	@Override
	public float getYDim() {
		return (float)this.getScale().y;
	}
	
	@Override
	public float getZDim() {
		return (float)this.getScale().z*2f;
	}
	
	@Override
	public void setYDim(float ydim) {
		this.yScaleDim = ydim;
		this.yDim = ydim;
		// Height is not halved: the unit cone is already 1 tall, so the y scale equals the height.
		adjustHeight(ydim);
		coneChanged();
	}
	
	/**
	 * Does a translation so that the Cone is anchored in the Cone buttom
	 * instead of in the Cone centre as is default.
	 */
	private void adjustHeight(float height) {
	
		Transform3D t3d = new Transform3D();
		Vector3d v3d = new Vector3d();
		this.getCompensationTG().getTransform(t3d);
		t3d.get(v3d);
		// The cone is centred on its origin, so lifting it by half its height puts its base at y
		// 0; for example, height 2 gives a lift of 1.
		v3d.y = height/2f;
		t3d.setTranslation(v3d);
		this.getCompensationTG().setTransform(t3d);
		
		Vector3d st3d = new Vector3d();
		Transform3D scaleTg = new Transform3D();
		this.getScaleTG().getTransform(scaleTg);
		scaleTg.get(st3d);
		// Clears any vertical offset in the scale transform so that only the compensation
		// transform raises the cone.
		st3d.y = 0f;
		scaleTg.setTranslation(st3d);
		this.getScaleTG().setTransform(scaleTg);		
	}

	@Override
	public void setZDim(float zdim) {
		zScaleDim = zdim/2f;
		zDim = zdim/2f;
		coneChanged();
	}

	/**
	 *  Checks for changes in ParametricBox bounds and
	 *  sets ParametricBox bounds accordingly an scales
	 *  ParametricBox.
	 */	 
	private void boundingBoxChanged () {

		if (getUserData() instanceof UserData && ud.getParametricBox() != null) {
		Vector3d objPos = new Vector3d();
		Transform3D objT3d = new Transform3D();
		Point3d oldlower;
		Point3d oldupper;
		ud.getTG().getTransform(objT3d);
		objT3d.get(objPos);
		
		BoundingBox oldbx = ud.getBoundingBoxValue();
		
		Transform3D st3d = new Transform3D();
		Vector3d stS3d = new Vector3d();
		Vector3d stV3d = new Vector3d();
		this.getScaleTG().getTransform(st3d);
		st3d.getScale(stS3d);
		st3d.get(stV3d);
		oldlower = new Point3d();
		oldupper = new Point3d();
		oldbx.getLower(oldlower);
		oldbx.getUpper(oldupper);
		Point3d lower = new Point3d(oldlower);
		Point3d upper = new Point3d(oldupper);
		
		// The lower corner uses the full x and z scale as the radius with no margin, while the
		// upper corner multiplies by margin. Example: scale (1, 2, 1) gives lower (-1, -1, -1) and
		// upper (margin, margin, margin) before the scale transform's translation is added.
		lower.x = -stS3d.x;
		lower.y = -stS3d.y/2.0;
		lower.z = -stS3d.z;
		lower.add(stV3d);
		
		upper.x = stS3d.x*margin;
		upper.y = stS3d.y/2.0*margin;
		upper.z = stS3d.z*margin;
		upper.add(stV3d);
		
		oldbx.setUpper(upper);
		oldbx.setLower(lower);
		ud.setBoundingBoxValue(oldbx);

		// The parametric box is resized only after the new bounds have been stored in the user
		// data.
		ud.getParametricBox().resizeBox();
		}
	}// end of boundingBoxChanged()


	
	protected void coneChanged() {
		// Reading the current transform first keeps its translation; setScale replaces only the
		// scale.
		this.getScaleTG().getTransform(scaleT3d);
		scaleV3d.set(xScaleDim,yScaleDim,zScaleDim);
		scaleT3d.setScale(scaleV3d);
		this.getScaleTG().setTransform(scaleT3d);	

		boundingBoxChanged();
	}

	@Override
	public String getVRML() {
		// Emits the same unit cone that initScene builds, radius 1 and height 1, with no dimension
		// values inserted.
		String v = "Shape {  " +
		this.getAppearanceVRML() + 
		" \n " +
		"geometry Cone { \n" + 
		"bottomRadius 1\n" + 
		" height 1\n" +
		"side TRUE \n" +	
		"bottom TRUE}\n" +
		"\t}";
		
	return v;
	}
}
