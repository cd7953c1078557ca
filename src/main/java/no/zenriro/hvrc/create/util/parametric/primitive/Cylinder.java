/*
 * Wraps a unit Java 3D cylinder (radius 1, height 1) as a resizable parametric object whose size
 * lives only in the scale transform group. Width and depth setters store half the value because
 * the geometry radius is 1, while height maps one to one; each setter rewrites the scale through
 * cylinderChanged, which then refits the user-data bounding box. parametricObjectUpdated goes the
 * other way, copying the scale back into the fields after an outside resize, and initScene must
 * run before any colour change because it creates the material.
 */
package no.zenriro.hvrc.create.util.parametric.primitive;

import java.util.ResourceBundle;

import no.zenriro.hvrc.create.layouttool.layout.userdata.UserData;
import no.zenriro.hvrc.create.util.parametric.CustomizableParametricObject;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BoundingBox;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;

/**
 * The Cylinder Object, with support for the parametric bounding box and colours.
 */
@Deprecated
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "SE_BAD_FIELD", justification = "Legacy class, not serialized anymore")
public class Cylinder extends CustomizableParametricObject {
	/**
	 * Size in scale units: x and z hold radii and y holds the full height, matching the scale
	 * transform; the ScaleDim fields below are kept equal to these.
	 */
	float xDim, yDim, zDim;
	float xScaleDim, yScaleDim, zScaleDim;
	private Vector3d scaleV3d = new Vector3d();
	private Transform3D scaleT3d = new Transform3D();
	/**
	 * Assigned only in createAppearance, so it stays null until initScene has run.
	 */
	private Material mat;
	private String path = "no/zenriro/hvrc/create/util/parametric/primitive/primitive";

	/**
	 * Constructor for cylinder.
	 *
	 */
	public Cylinder() {
		super("Cylinder", 0.5f, new Vector3d());
		setSizeCalculationMode(102);
		xDim = 1.0f;
		yDim = 1.0f;
		zDim = 1.0f;

		xScaleDim = xDim;
		yScaleDim = yDim;
		zScaleDim = zDim;

		name = ResourceBundle.getBundle(path).getString("Cylinder");

		setObjectName(name);
		setCategory(ResourceBundle.getBundle(path).getString("Primitive"));

		setColour(colour3f);
	}

	/**
	 * Creates the cylinder geometry.
	 */
	@Override
	public Node initScene() {
		// Creating Cylinder with Radius = 1 and height = 1
		return new org.jogamp.java3d.utils.geometry.Cylinder(1f, 1f, createAppearance());
	}

	/**
	 * Creates an appearance of the object
	 *
	 */
	private Appearance createAppearance() {
		// Creating a material with default colours
		mat = new Material();

		mat.setCapability(Material.ALLOW_COMPONENT_WRITE);
		mat.setSpecularColor(new Color3f());

		Appearance appearance = new Appearance();
		appearance.setCapability(Appearance.ALLOW_MATERIAL_WRITE);
		appearance.setMaterial(mat);

		appearance.setPolygonAttributes(new PolygonAttributes());

		return appearance;
	}

	@Override
	public void parametricObjectUpdated(Point3d lower, Point3d upper) {
		// Reads the scale an outside resize left behind; an x of 1.5 here means a width of 3,
		// since getXDim doubles it.
		getScaleTG().getTransform(scaleT3d);
		scaleT3d.getScale(scaleV3d);
		xDim = (float) scaleV3d.x;
		yDim = (float) scaleV3d.y;
		zDim = (float) scaleV3d.z;
		xScaleDim = xDim;
		yScaleDim = yDim;
		zScaleDim = zDim;

		boundingBoxChanged();
	}

	@Override
	public void setColour(Color3f color3f) {
		// Copies into the shared colour field; getColour hands out that same object, so edits to
		// it bypass the material until setColour runs again.
		colour3f.set(color3f);
		mat.setDiffuseColor(colour3f);
		mat.setSpecularColor(colour3f);
	}

	@Override
	public Color3f getColour() {
		return colour3f;
	}

	@Override
	public void setXDim(float xDim) {
		// Halved because the unit cylinder has radius 1: setXDim(3) gives scale x 1.5, and getXDim
		// then returns 3.0.
		this.xScaleDim = xDim / 2;
		this.xDim = xDim / 2;
		cylinderChanged();
	}

	@Override
	public float getXDim() {
		return (float) getScale().x * 2;

	}

	@Override
	public float getYDim() {
		// Height is not doubled: the unit geometry is 1 tall, so scale y already equals the
		// height.
		return (float) getScale().y;
	}

	@Override
	public float getZDim() {
		return (float) getScale().z * 2;
	}

	@Override
	public void setYDim(float yDim) {
		this.yScaleDim = yDim;
		this.yDim = yDim;
		// Runs before cylinderChanged so the cleared vertical offset is what cylinderChanged reads
		// back and what the bounding box is built around.
		adjustHeight(yDim);
		cylinderChanged();
	}

	/*
	 * Lifts the compensation transform by half the height and clears the vertical offset of the scale transform.
	 */
	private void adjustHeight(float dim) {
		Transform3D compensationTransform = new Transform3D();
		Vector3d translation = new Vector3d();
		getCompensationTG().getTransform(compensationTransform);
		compensationTransform.get(translation);
		// The unit cylinder is centred on the origin, so a height of 2 spans -1 to 1; lifting by 1
		// puts its base at y 0.
		translation.y = dim / 2;
		compensationTransform.setTranslation(translation);
		getCompensationTG().setTransform(compensationTransform);

		Vector3d scaleTranslation = new Vector3d();
		Transform3D scaleTransform = new Transform3D();

		getScaleTG().getTransform(scaleTransform);
		scaleTransform.get(scaleTranslation);
		scaleTranslation.y = 0.0;
		scaleTransform.setTranslation(scaleTranslation);
		getScaleTG().setTransform(scaleTransform);
	}

	@Override
	public void setZDim(float zDim) {
		this.zScaleDim = zDim / 2;
		this.zDim = zDim / 2;
		cylinderChanged();
	}

	/*
	 * Adjusts the size of the bounding box explicitly according to the new size of the object.
	 */
	private void boundingBoxChanged() {

		// Skips the refit when no user data or parametric box is attached, so a resize then
		// changes only the scale.
		if (getUserData() instanceof UserData && ud.getParametricBox() != null) {
			Vector3d udTranslation = new Vector3d();
			Transform3D udTransform = new Transform3D();
			ud.getTG().getTransform(udTransform);
			udTransform.get(udTranslation);

			BoundingBox boundingBoxValue = ud.getBoundingBoxValue();
			Transform3D scaleTransform = new Transform3D();
			Vector3d scale = new Vector3d();
			getScaleTG().getTransform(scaleTransform);
			scaleTransform.getScale(scale);
			Vector3d scaleTranslation = new Vector3d();
			scaleTransform.get(scaleTranslation);

			Point3d lower = new Point3d();
			Point3d upper = new Point3d();
			boundingBoxValue.getLower(lower);
			boundingBoxValue.getUpper(upper);
			Point3d newLower = new Point3d(lower);
			Point3d newUpper = new Point3d(upper);

			// The lower corner is the scaled extent: a scale of (1.5, 2, 1.5) with no offset gives
			// (-1.5, -1, -1.5); y is halved because scale y is the full height.
			newLower.x = -scale.x;
			newLower.y = -scale.y / 2;
			newLower.z = -scale.z;
			newLower.add(scaleTranslation);

			newUpper.x = scale.x * margin;
			newUpper.y = scale.y * margin / 2;
			newUpper.z = scale.z * margin;
			newUpper.add(scaleTranslation);
			boundingBoxValue.setUpper(newUpper);
			boundingBoxValue.setLower(newLower);

			ud.setBoundingBoxValue(boundingBoxValue);
			ud.getParametricBox().resizeBox();
		}
	}

	/**
	 * Sets the dimensions for this primitive object.
	 */
	private void cylinderChanged() {
		// Reads the current transform first so its translation and rotation survive; setScale then
		// swaps in the non-uniform scale.
		getScaleTG().getTransform(scaleT3d);
		scaleV3d.set(xScaleDim, yScaleDim, zScaleDim);
		scaleT3d.setScale(scaleV3d);
		getScaleTG().setTransform(scaleT3d);
		boundingBoxChanged();
	}

	@Override
	public String getVRML() {
		// Emits the unit geometry only, as initScene builds it; the size stays in the scale
		// transform and is not written here.
		return "Shape {  " + getAppearanceVRML()
				+ " \n geometry Cylinder { \nradius 1\n height 1\n}\n" + "\t}";
	}

}
