package no.zenriro.hvrc.utils.textlabel;

import java.awt.Font;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.Font3D;
import org.jogamp.java3d.FontExtrusion;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.OrientedShape3D;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.Text3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

/**
 * Makes a text label that shows in the 3D window. Text is encapsuled in a
 * shape, can be made to face the viewer dynamically.
 */
public class TextLabel {
	BranchGroup textLabelBG;

	TransformGroup scaleTG;

	Transform3D t3D = new Transform3D();

	OrientedShape3D textShape;

	OrientedShape3D bgShape;

	Text3D text3D;

	Appearance boxApp;

	Appearance textApp;

	/** width of the background plate */
	float width;

	/**
	 * Fields must be set in this order: width before makeBGPlate, and both appearances before
	 * makeText3D and makeBGPlate, because those methods read them when building the shapes.
	 */
	public TextLabel(float w, String text) {
		width = w;

		// make label branch group
		textLabelBG = new BranchGroup();
		// ALLOW_DETACH lets the whole label be removed from a live scene graph.
		textLabelBG.setCapability(BranchGroup.ALLOW_DETACH);
		scaleTG = new TransformGroup();
		// Needed so setScale can rewrite the transform after the graph is live.
		scaleTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

		// make shapes
		boxApp = getGreyTransparentApp();
		textApp = getWhiteApp();
		makeText3D(text);
		makeBGPlate();

		// add shapes to TG
		scaleTG.addChild(textShape);
		scaleTG.addChild(bgShape);

		textLabelBG.addChild(scaleTG);
	}

	/**
	 * This creates the text in the 3D text plane.
	 */
	public final void makeText3D(String str) {
		// Size 1 makes the text about one unit tall, which matches the plate's height (-0.2 to
		// 0.8).
		Font font = new Font("SansSerif", Font.PLAIN, 1);
		Font3D font3d = new Font3D(font, new FontExtrusion());

		// make text shape
		text3D = new Text3D(font3d);
		// Lets setText change the string after the shape is live.
		text3D.setCapability(Text3D.ALLOW_STRING_WRITE);
		text3D.setString(str);
		text3D.setAlignment(Text3D.ALIGN_CENTER);
		// Rotating only about the Y axis keeps the text upright while it turns to face the viewer.
		textShape = new OrientedShape3D(text3D, textApp,
				OrientedShape3D.ROTATE_ABOUT_AXIS, new Vector3f(0.f, 1.f, 0.f));
		textShape.setCapability(OrientedShape3D.ALLOW_APPEARANCE_READ);
		textShape.setCapability(OrientedShape3D.ALLOW_APPEARANCE_WRITE);
	}

	/**
	 * This creates the quad holding the text plane.
	 */
	public final void makeBGPlate() {
		float z = 0.1f;
		// The plate is centred on x = 0 to match ALIGN_CENTER; for example, width 4 spans x from
		// -2 to 2. The corners go counter-clockwise as seen from +z.
		float[] quad = { -width / 2, -0.2f, z,
				width / 2, -0.2f, z,
				width / 2, 0.8f, z,
				-width / 2, 0.8f, z,
		};

		QuadArray quadarray = new QuadArray(4, GeometryArray.COORDINATES
				| GeometryArray.NORMALS);

		quadarray.setCoordinates(0, quad);

		float[] normals = { 0, 0, 1 };

		quadarray.setNormal(0, normals);
		quadarray.setNormal(1, normals);
		quadarray.setNormal(2, normals);
		quadarray.setNormal(3, normals);

		bgShape = new OrientedShape3D(quadarray, boxApp,
				OrientedShape3D.ROTATE_ABOUT_AXIS, new Vector3f(0.f, 1.f, 0.f));
		bgShape.setCapability(OrientedShape3D.ALLOW_APPEARANCE_READ);
		bgShape.setCapability(OrientedShape3D.ALLOW_APPEARANCE_WRITE);
	}

	public void setScale(Vector3d v) {
		// Resetting first makes the result a pure scale, with nothing left from an earlier
		// transform.
		t3D.setIdentity();
		t3D.setScale(v);
		scaleTG.setTransform(t3D);
	}

	public void setScale(double s) {
		t3D.setIdentity();
		t3D.set(s);
		scaleTG.setTransform(t3D);
	}

	/**
	 * Set new text to display.
	 */
	public void setText(String text) {
		text3D.setString(text);
	}

	public BranchGroup getTextLabelBG() {
		return textLabelBG;
	}

	public void setTextAppearance(Appearance app) {
		// The stored field changes and the textShape that was already built takes the new
		// appearance.
		textApp = app;
		textShape.setAppearance(app);
	}

	public Appearance getTextAppearance() {
		return textApp;
	}

	public void setBoxAppearance(Appearance app) {
		boxApp = app;
		bgShape.setAppearance(app);
	}

	public Appearance getBoxAppearance() {
		return boxApp;
	}

	/**
	 * Make a grey, semi-transparent appearance for the background plate.
	 */
	private Appearance getGreyTransparentApp() {
		Appearance app = new Appearance();
		app.setColoringAttributes(new ColoringAttributes(0.5f, 0.5f, 0.5f,
				ColoringAttributes.SHADE_GOURAUD));
		// CULL_NONE keeps the plate visible from behind as well as from the front.
		app.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL,
				PolygonAttributes.CULL_NONE, 0.1f));
		// The plate is half transparent. Its colour is added on top of what lies behind it
		// (BLEND_ONE) instead of replacing it.
		app.setTransparencyAttributes(new TransparencyAttributes(
				TransparencyAttributes.BLENDED, 0.5f,
				TransparencyAttributes.BLEND_SRC_ALPHA,
				TransparencyAttributes.BLEND_ONE));
		return app;
	}

	private Appearance getWhiteApp() {
		Appearance app = new Appearance();
		app.setColoringAttributes(new ColoringAttributes(new Color3f(1f, 1f, 1f),
				ColoringAttributes.NICEST));
		return app;
	}

	public OrientedShape3D getTextShape() {
		return textShape;
	}

	public OrientedShape3D getBgShape() {
		return bgShape;
	}
}
