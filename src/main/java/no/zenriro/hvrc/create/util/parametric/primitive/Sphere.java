package no.zenriro.hvrc.create.util.parametric.primitive;

import java.io.Serializable;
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
 * The Sphere Object, with support for the parametric bounding box and colours.
 */
@Deprecated
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "SE_BAD_FIELD", justification = "Legacy class, not serialized anymore")
public class Sphere extends CustomizableParametricObject implements Serializable {
	float xDim, yDim, zDim;
	float xScaleDim, yScaleDim, zScaleDim;
	private Vector3d scaleV3d = new Vector3d();
	private Transform3D scaleT3d = new Transform3D();
	private Material mat;
	/**
	 * Static because an instance field cannot be read in the arguments to super(...).
	 */
	private static float compensation = 0.5f;
	private String path = "no/zenriro/hvrc/create/util/parametric/primitive/primitive";

	/**
	 * Constructor for object Sphere.
	 *
	 */
	public Sphere() {
		super("Sphere", compensation, new Vector3d());

		name = ResourceBundle.getBundle(path).getString("Sphere");

		setObjectName(name);
		setSizeCalculationMode(100);

		xDim = 1.0f;
		yDim = 1.0f;
		zDim = 1.0f;

		xScaleDim = xDim;
		yScaleDim = yDim;
		zScaleDim = zDim;

		setCategory(ResourceBundle.getBundle(path).getString("Primitive"));

		// mat is assigned only in createAppearance through initScene, so initScene must already
		// have run here.
		setColour(colour3f); // default colour
	}

	/**
	 * Creates the sphere geometry.
	 */
	@Override
	public Node initScene() {
		// Creating Sphere with Radius = 1
		return new org.jogamp.java3d.utils.geometry.Sphere(1f, createAppearance());
	}

	@Override
	public void setColour(Color3f color3f) {
		colour3f.set(color3f);
		// Only the diffuse colour is set; the specular colour stays black.
		mat.setDiffuseColor(colour3f);
	}

	@Override
	public Color3f getColour() {
		// Refreshes the shared field from the material and returns that field itself, not a copy.
		mat.getDiffuseColor(colour3f);
		return colour3f;
	}

	@Override
	public void parametricObjectUpdated(Point3d lower, Point3d upper) {
		getScaleTG().getTransform(scaleT3d);
		scaleT3d.getScale(scaleV3d);
		xDim = (float) scaleV3d.x;
		yDim = (float) scaleV3d.y;
		zDim = (float) scaleV3d.z;
		xScaleDim = xDim;
		yScaleDim = yDim * 2;
		zScaleDim = zDim;

		boundingBoxChanged();
	}

	// Creating the appearance of the object
	private Appearance createAppearance() {
		// Creating a material with default colours
		mat = new Material();

		// setting material capabilities ..
		// allows the material's colours to be read and written
		mat.setCapability(Material.ALLOW_COMPONENT_READ);
		mat.setCapability(Material.ALLOW_COMPONENT_WRITE);

		mat.setSpecularColor(new Color3f());

		Appearance appearance = new Appearance();

		// setting appearance capabilities
		// allows the material component object to be replaced
		appearance.setCapability(Appearance.ALLOW_MATERIAL_WRITE);

		appearance.setMaterial(mat);

		appearance.setPolygonAttributes(new PolygonAttributes());

		return appearance;
	}

	@Override
	public void setXDim(float xDim) {
		// The unit sphere has radius 1, so the scale is half the width: width 3 gives scale 1.5.
		this.xScaleDim = xDim / 2;
		this.xDim = xDim / 2;
		sphereChanged();
	}

	@Override
	public float getXDim() {
		return (float) (getScale().x * 2);

	}

	@Override
	public void setYDim(float yDim) {
		// The full height is stored here and halved later in sphereChanged.
		this.yScaleDim = yDim;
		this.yDim = yDim;
		// adjustHeight clears the vertical offset before scale and bounding box are updated, so
		// the box uses the cleared offset.
		adjustHeight(yDim);
		sphereChanged();
	}

	/*
	 * Lifts the compensation transform by half the height and clears the vertical offset of the scale transform.
	 */
	private void adjustHeight(float dim) {
		Transform3D compensationTransform = new Transform3D();
		Vector3d translation = new Vector3d();
		getCompensationTG().getTransform(compensationTransform);
		compensationTransform.get(translation);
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
	public float getYDim() {
		// Doubled because sphereChanged stored half the height as the y scale.
		return (float) getScale().y * 2;
	}

	@Override
	public void setZDim(float zDim) {
		this.zScaleDim = zDim / 2;
		this.zDim = zDim / 2;
		sphereChanged();
	}

	@Override
	public float getZDim() {
		return (float) (getScale().z * 2);
	}

	/**
	 * Sets the dimensions for this primitive object.
	 */
	protected void sphereChanged() {
		// Read the transform first so setScale keeps its existing rotation and translation.
		getScaleTG().getTransform(scaleT3d);
		// Only y is halved here, because x and z were halved in their setters: setYDim(2) gives a
		// y scale of 1.
		scaleV3d.set(xScaleDim, yScaleDim / 2, zScaleDim);
		scaleT3d.setScale(scaleV3d);
		getScaleTG().setTransform(scaleT3d);

		boundingBoxChanged();
	}

	/*
	 * Adjusts the size of the bounding box explicitly according to the new size of the object.
	 */
	private void boundingBoxChanged() {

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

			// The box is symmetric about the origin: scale (1, 1, 1) with margin m spans -m to m
			// on each axis, shifted by the scale translation.
			newLower.x = -scale.x * margin;
			newLower.y = -scale.y * margin;
			newLower.z = -scale.z * margin;
			newLower.add(scaleTranslation);

			newUpper.x = scale.x * margin;
			newUpper.y = scale.y * margin;
			newUpper.z = scale.z * margin;
			newUpper.add(scaleTranslation);
			boundingBoxValue.setUpper(newUpper);
			boundingBoxValue.setLower(newLower);

			// Store the box before resizeBox so that the visible box is rebuilt from the new
			// values.
			ud.setBoundingBoxValue(boundingBoxValue);
			ud.getParametricBox().resizeBox();
		}
	}

	@Override
	public String getVRML() {
		// Describes the unscaled unit sphere that initScene builds.
		return "Shape {  " + getAppearanceVRML()
				+ " \n geometry Sphere { \nradius 1\n}\n" + "\t}";
	}

}
