/*
 * Builds a Java 3D group of three colored double-headed arrows (red, green, blue) labelled "X",
 * "Y" and "Z", and resizes it to fit a bounding sphere. The constructor runs init once, which
 * builds the arrows and write-enabled label TransformGroups. update then resizes the arrows and
 * moves and scales each label through those groups. All three labels share one appearance, so
 * setTextColor recolors them together.
 */
package no.zenriro.hvrc.utils.dimensions;

import java.awt.Color;

import no.zenriro.hvrc.utils.j3d.TextShape;
import no.zenriro.hvrc.utils.j3d.geometry.TwoHeadedArrow3D;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.OrientedShape3D;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Vector3f;

public class AxisIndicator extends Group {

	// -- Constants --------------------------------------------------------

	private final static float LENGTH = 1f;
	/**
	 * Arrow radius per unit of arrow length. update multiplies it by the arrow length, so a length
	 * of 10 gives a radius of about 0.028.
	 */
	private final static float RADIUS = LENGTH / 360f;

	/**
	 * Lower bound for the arrow radius in update. It applies when the sphere radius is below 0.18,
	 * since a length of 0.36 times 1/360 is exactly 0.001.
	 */
	private final static float MINIMUM_RADIUS = LENGTH / 1000f;

	// -- Instance variables -----------------------------------------------

	private TwoHeadedArrow3D arrowX, arrowY, arrowZ;

	private TransformGroup rotXTG, rotZTG;
	private TransformGroup xSTG, ySTG, zSTG;

	private Appearance appText;

	/**
	 * Scratch vector and transform reused by init and update. Each use overwrites them fully
	 * before they are read.
	 */
	private Vector3f v3f = new Vector3f();
	private Transform3D t3D = new Transform3D();

	// -- Constructors --------------------------------------------------------

	public AxisIndicator() {
		init();
	}

	// -- Operations ---------------------------------------------------------

	public void update(BoundingSphere sphere) {
		// The arrows span the sphere's diameter. Example: radius 5 gives len 10 and rad 10/360 ≈
		// 0.028, so each label is scaled by 18 × 0.028 = 0.5 and the X label sits at (5, 0.1, 0).
		float len = 2f * (float) sphere.getRadius();
		float rad = RADIUS * len;
		if (rad < MINIMUM_RADIUS) rad = MINIMUM_RADIUS;
		arrowX.update(rad, len);
		arrowY.update(rad, len);
		arrowZ.update(rad, len);

		// Label offsets are fixed fractions of len (0.5, 0.51, 0.01), so the labels keep their
		// place relative to the arrows at any size.
		v3f.set(len * 0.5f, len * 0.01f, 0f);
		t3D.set(18f * rad, v3f);
		xSTG.setTransform(t3D);

		v3f.set(0f, len * 0.51f, 0f);
		t3D.set(18f * rad, v3f);
		ySTG.setTransform(t3D);

		v3f.set(0f, len * 0.01f, len * 0.5f);
		t3D.set(18f * rad, v3f);
		zSTG.setTransform(t3D);

	}

	/**
	 * A null color is ignored. Replacing the coloring attributes of the shared text appearance
	 * relies on the write capability set in init, and it changes all three labels at once.
	 */
	public void setTextColor(Color3f color) {
		if (color != null) {
			appText.setColoringAttributes(new ColoringAttributes(color,
					ColoringAttributes.NICEST));
		}
	}

	private void init() {

		Appearance appX = new Appearance();
		appX.setColoringAttributes(new ColoringAttributes(
				new Color3f(0.9f, 0f, 0f), ColoringAttributes.NICEST));

		Appearance appY = new Appearance();
		appY.setColoringAttributes(new ColoringAttributes(new Color3f(0f, 0.9f,
				0f), ColoringAttributes.NICEST));

		Appearance appZ = new Appearance();
		appZ.setColoringAttributes(new ColoringAttributes(new Color3f(0f, 0f,
				0.9f), ColoringAttributes.NICEST));

		appText = new Appearance();
		appText
				.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_WRITE);
		appText.setColoringAttributes(new ColoringAttributes(new Color3f(
				Color.WHITE.getColorComponents(null)), ColoringAttributes.NICEST));

		appText.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0f));

		// X ---------------------------------------------------

		t3D.rotZ(Math.PI / 2.0);
		rotXTG = new TransformGroup(t3D);
		arrowX = new TwoHeadedArrow3D(RADIUS, LENGTH);
		arrowX.setAppearance(appX);
		rotXTG.addChild(arrowX);
		addChild(rotXTG);

		TextShape xText = new TextShape("SansSerif", "X", new Color3f(Color.WHITE.getColorComponents(null)));
		xText.setAppearance(appText);
		v3f.set(0.5f, 0.01f, 0f);
		// Scale 0.05 and offset 0.5 are what update computes for len 1 (18 × 1/360 = 0.05), that
		// is, a sphere of radius 0.5.
		t3D.set(0.05f, v3f);
		xSTG = new TransformGroup(t3D);
		xSTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		xSTG.addChild(xText);
		addChild(xSTG);

		// Y ---------------------------------------------------

		arrowY = new TwoHeadedArrow3D(RADIUS, LENGTH);
		arrowY.setAppearance(appY);
		addChild(arrowY);

		TextShape yText = new TextShape("SansSerif", "Y", new Color3f(Color.WHITE.getColorComponents(null)));
		yText.setAppearance(appText);
		v3f.set(0f, 0.51f, 0f);
		t3D.set(0.05f, v3f);
		ySTG = new TransformGroup(t3D);
		ySTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		ySTG.addChild(yText);
		addChild(ySTG);

		// Z ---------------------------------------------------

		t3D.rotX(Math.PI / 2.0);
		rotZTG = new TransformGroup(t3D);
		arrowZ = new TwoHeadedArrow3D(RADIUS, LENGTH);
		arrowZ.setAppearance(appZ);
		rotZTG.addChild(arrowZ);
		addChild(rotZTG);

		OrientedShape3D zText = new TextShape("SansSerif", "Z", new Color3f(Color.WHITE.getColorComponents(null)));
		zText.setAppearance(appText);
		v3f.set(0f, 0.01f, 0.5f);
		t3D.set(0.05f, v3f);
		zSTG = new TransformGroup(t3D);
		zSTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		zSTG.addChild(zText);
		addChild(zSTG);

	}

}
