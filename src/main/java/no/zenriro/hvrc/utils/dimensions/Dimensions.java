/*
 * Draws the measured size of an axis-aligned bounding box in Java 3D. It shows a wireframe of the
 * box, one double-headed arrow along an edge for each axis, and a label on a dark translucent
 * plate giving each length in UnitConverter's distance unit. init builds the scene graph once for
 * a unit box. update(BoundingBox) then moves, resizes and relabels every part through
 * write-enabled transforms, writable text and by-reference line geometry. setBoundingBoxVisible
 * toggles only the wireframe, and setColor recolors the arrows and the wireframe.
 */
package no.zenriro.hvrc.utils.dimensions;

import java.awt.Font;

import no.zenriro.hvrc.utils.j3d.geometry.TwoHeadedArrow3D;
import no.zenriro.hvrc.utils.text.UnitConverter;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BoundingBox;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.Font3D;
import org.jogamp.java3d.FontExtrusion;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.GeometryUpdater;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.IndexedLineArray;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.Text3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.utils.geometry.Box;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;

/**
 * Dimensions is a j3d.Group containing the dimensions
 * of a scene. The update(BoundingBox) method of this
 * class must be called to update the graphics when the scene is modified.
 *
 */

public class Dimensions extends Group {

	// -- Constants ----------------------------------------------------------------

	private final static float RADIUS = 0.0055f;
	private final static float LENGTH = 1f;

	// -- Instance variables -------------------------------------------------------

	private LinedBoundingBox linedBoundingBox;
	/**
	 * Switch around the wireframe, so it can be hidden and shown without rebuilding it.
	 */
	private Switch linedBoundingBoxSwitch;

	private TwoHeadedArrow3D arrowX, arrowY, arrowZ;
	/**
	 * One appearance shared by the three arrows, so setColor recolors them together.
	 */
	private Appearance arrowsApp;

	private TransformGroup translateXTG, translateYTG, translateZTG, boxAndTextXTG, boxAndTextYTG,
			boxAndTextZTG, boxAndTextXScaleTG, boxAndTextYScaleTG, boxAndTextZScaleTG;
	private Text3D xAxisText, yAxisText, zAxisText;

	private Box boxX, boxY, boxZ;

	private Point3d lower = new Point3d();
	private Point3d upper = new Point3d();
	/**
	 * Box extents from the last update. All three are zero after update(null).
	 */
	private double xDim, yDim, zDim;

	private Vector3d v3d = new Vector3d();
	private Transform3D t3D = new Transform3D();

	// -- Shared geometry -----------------------------------------------------------

	private static Appearance greyTransparentAppearance = null;

	// -- Constructors -------------------------------------------------------------

	public Dimensions() {
		this(null);
	}

	public Dimensions(BoundingBox bb) {

		init();

		// Without a box, the graphics keep the unit-box layout that init built.
		if (bb != null) update(bb);
	}

	// -- Operations ----------------------------------------------------------------

	/**
	 * Update the graphics of dimensions.
	 */
	public void update(BoundingBox bb) {

		// For a null box the extents become zero, but lower and upper keep their last values (the
		// origin before any box). Positions and the wireframe therefore follow the previous box.
		if (bb == null) {
			xDim = 0;
			yDim = 0;
			zDim = 0;
		}
		else {
			bb.getLower(lower);
			bb.getUpper(upper);
			xDim = upper.x - lower.x;
			yDim = upper.y - lower.y;
			zDim = upper.z - lower.z;
		}

		// The largest extent sets both arrow thickness and label size, so all three look alike.
		// Example: lower (0,0,0) and upper (2,1,4) give dims 2, 1, 4 and max 4. Each arrow gets
		// radius RADIUS × max = 0.022 and its own length.
		double max = Math.max(Math.max(xDim, yDim), zDim);

		arrowX.update((float) ((RADIUS * 2f * max) / 2f), (float) xDim);
		arrowY.update((float) ((RADIUS * 2f * max) / 2f), (float) yDim);
		arrowZ.update((float) ((RADIUS * 2f * max) / 2f), (float) zDim);

		// Each arrow is centered on an edge that meets the corner (upper.x, lower.y, upper.z). For
		// the example box this puts X at (1, 0, 4), Y at (2, 0.5, 4) and Z at (2, 0, 2).
		v3d.set(lower.x + ((upper.x - lower.x) / 2d), lower.y, upper.z);
		t3D.set(v3d);
		translateXTG.setTransform(t3D);

		v3d.set(upper.x, lower.y + ((upper.y - lower.y) / 2d), upper.z);
		t3D.set(v3d);
		translateYTG.setTransform(t3D);

		v3d.set(upper.x, lower.y, lower.z + ((upper.z - lower.z) / 2d));
		t3D.set(v3d);
		translateZTG.setTransform(t3D);

		xAxisText.setString(UnitConverter.convertDistance(xDim)
				+ UnitConverter.getDistanceUnitLabel());
		yAxisText.setString(UnitConverter.convertDistance(yDim)
				+ UnitConverter.getDistanceUnitLabel());
		zAxisText.setString(UnitConverter.convertDistance(zDim)
				+ UnitConverter.getDistanceUnitLabel());

		// Labels and plates grow uniformly with max, so for max 4 they are four times their init
		// size.
		v3d.set(max, max, max);
		t3D.setIdentity();
		t3D.setScale(v3d);
		boxAndTextXScaleTG.setTransform(t3D);
		boxAndTextYScaleTG.setTransform(t3D);
		boxAndTextZScaleTG.setTransform(t3D);

		// All three labels get the same offset: up by the plate's half height (0.044) times max,
		// and out by RADIUS × max. For max 4 that is (0, 0.176, 0.022).
		v3d.set(0.0, (boxY.getYdimension()*max), (RADIUS * max));
		t3D.set(v3d);
		boxAndTextYTG.setTransform(t3D);
		boxAndTextXTG.setTransform(t3D);
		boxAndTextZTG.setTransform(t3D);

		// Eight corners, the bottom face (y = lower.y) first and then the top face, in the same
		// order as LinedBoundingBox's default coordinates, so the fixed index list still joins the
		// right corners.
		float[] coords = { (float) lower.x, (float) lower.y, (float) upper.z, (float) upper.x,
				(float) lower.y, (float) upper.z, (float) upper.x, (float) lower.y,
				(float) lower.z, (float) lower.x, (float) lower.y, (float) lower.z,

				(float) lower.x, (float) upper.y, (float) upper.z, (float) upper.x,
				(float) upper.y, (float) upper.z, (float) upper.x, (float) upper.y,
				(float) lower.z, (float) lower.x, (float) upper.y, (float) lower.z };

		// setCoordinates swaps in the new array. updateData on the geometry then has Java 3D call
		// back LinedBoundingBox.updateData, which points the by-reference geometry at that array.
		linedBoundingBox.setCoordinates(coords);
		linedBoundingBox.getGeometry().updateData(linedBoundingBox);

	}

	/**
	 * Only the wireframe is hidden; arrows and labels stay. This relies on the ALLOW_SWITCH_WRITE
	 * capability set in init.
	 */
	public void setBoundingBoxVisible(boolean b) {
		if (b) {
			linedBoundingBoxSwitch.setWhichChild(Switch.CHILD_ALL);
		}
		else {
			linedBoundingBoxSwitch.setWhichChild(Switch.CHILD_NONE);
		}
	}

	/**
	 * Sets the color in place on the arrows' shared attributes and on the wireframe's, both made
	 * color-writable when built. Labels and plates keep their colors.
	 */
	public void setColor(Color3f c) {
		arrowsApp.getColoringAttributes().setColor(c);
		linedBoundingBox.linesApp.getColoringAttributes().setColor(c);
	}

	/**
	 * Builds the graph for a unit box from (0,0,-1) to (1,1,0), which is also the default
	 * wireframe. Each axis chain is a translation, then an optional rotation, then the arrow.
	 * Beside it hang an offset, a scale by max, the plate, and fixed-scale text.
	 */
	private void init() {

		linedBoundingBox = new LinedBoundingBox();
		linedBoundingBoxSwitch = new Switch(Switch.CHILD_ALL);
		linedBoundingBoxSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		linedBoundingBoxSwitch.addChild(linedBoundingBox.createBoundingBox());
		addChild(linedBoundingBoxSwitch);

		arrowsApp = new Appearance();
		arrowsApp.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_WRITE);
		ColoringAttributes ca = new ColoringAttributes(new Color3f(0.25f, 0.25f, 0.25f),
				ColoringAttributes.NICEST);
		ca.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
		arrowsApp.setColoringAttributes(ca);

		Appearance textApp = new Appearance();
		textApp.setColoringAttributes(new ColoringAttributes(new Color3f(1f, 1f, 1f),
				ColoringAttributes.NICEST));

		Appearance boxApp = getGreyTransparentApp();

		arrowX = new TwoHeadedArrow3D(RADIUS * 0.5f, LENGTH);
		arrowX.setAppearance(arrowsApp);

		arrowY = new TwoHeadedArrow3D(RADIUS * 0.5f, LENGTH);
		arrowY.setAppearance(arrowsApp);

		arrowZ = new TwoHeadedArrow3D(RADIUS * 0.5f, LENGTH);
		arrowZ.setAppearance(arrowsApp);

		// X

		t3D.rotZ(-Math.PI / 2.0);
		TransformGroup rotX = new TransformGroup(t3D);
		v3d.set(0.5, 0, 0);
		t3D.set(v3d);

		translateXTG = new TransformGroup(t3D);
		translateXTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		translateXTG.addChild(rotX);
		rotX.addChild(arrowX);

		// Y

		v3d.set(1, 0.5, 0);
		t3D.set(v3d);

		translateYTG = new TransformGroup(t3D);
		translateYTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		translateYTG.addChild(arrowY);

		// Z

		t3D.rotX(Math.PI / 2.0);
		TransformGroup rotZ = new TransformGroup(t3D);
		v3d.set(1, 0, -0.5);
		t3D.set(v3d);
		translateZTG = new TransformGroup(t3D);
		translateZTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		translateZTG.addChild(rotZ);
		rotZ.addChild(arrowZ);

		// Make text

		xAxisText = makeText3D(UnitConverter.convertDistance(1)
				+ UnitConverter.getDistanceUnitLabel());
		Shape3D xAxisTextShape = new Shape3D(xAxisText);
		xAxisTextShape.setAppearance(textApp);

		// Box takes half extents, so the plate is 0.176 wide and 0.088 high before the max scale
		// is applied.
		boxX = new Box(LENGTH * 0.088f, LENGTH * 0.044f, 5.5e-5f, boxApp);
		v3d.set(0, 0, RADIUS);
		t3D.set(v3d);
		boxAndTextXTG = new TransformGroup(t3D);

		boxAndTextXTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

		boxAndTextXScaleTG = new TransformGroup();

		boxAndTextXScaleTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		t3D.setIdentity();
		// Scales the size-1 font text by 0.044 in x and y, and by 2 × RADIUS in depth.
		t3D.setScale(new Vector3d(LENGTH * 0.044f, LENGTH * 0.044f, RADIUS * 2f));
		TransformGroup stgX = new TransformGroup(t3D);
		stgX.addChild(xAxisTextShape);

		boxAndTextXTG.addChild(boxAndTextXScaleTG);
		boxAndTextXScaleTG.addChild(boxX);
		boxAndTextXScaleTG.addChild(stgX);
		translateXTG.addChild(boxAndTextXTG);

		yAxisText = makeText3D(UnitConverter.convertDistance(1)
				+ UnitConverter.getDistanceUnitLabel());
		Shape3D yAxisTextShape = new Shape3D(yAxisText);
		yAxisTextShape.setAppearance(textApp);

		boxY = new Box(LENGTH * 0.088f, LENGTH * 0.044f, 5.5e-5f, boxApp);
		v3d.set(0, 0, RADIUS);
		t3D.set(v3d);
		boxAndTextYTG = new TransformGroup(t3D);

		boxAndTextYTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

		boxAndTextYScaleTG = new TransformGroup();

		boxAndTextYScaleTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		t3D.setIdentity();
		t3D.setScale(new Vector3d(LENGTH * 0.044f, LENGTH * 0.044f, RADIUS * 2f));
		TransformGroup stgY = new TransformGroup(t3D);
		stgY.addChild(yAxisTextShape);

		boxAndTextYTG.addChild(boxAndTextYScaleTG);
		boxAndTextYScaleTG.addChild(boxY);
		boxAndTextYScaleTG.addChild(stgY);
		translateYTG.addChild(boxAndTextYTG);

		zAxisText = makeText3D(UnitConverter.convertDistance(1)
				+ UnitConverter.getDistanceUnitLabel());
		Shape3D zAxisTextShape = new Shape3D(zAxisText);
		zAxisTextShape.setAppearance(textApp);

		boxZ = new Box(LENGTH * 0.088f, LENGTH * 0.044f, 5.5e-5f, boxApp);
		v3d.set(0, 0, 0.005444999784231186);
		t3D.set(v3d);
		boxAndTextZTG = new TransformGroup(t3D);

		boxAndTextZTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

		boxAndTextZScaleTG = new TransformGroup();

		boxAndTextZScaleTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		t3D.setIdentity();
		t3D.setScale(new Vector3d(LENGTH * 0.044f, LENGTH * 0.044f, RADIUS * 2f));
		TransformGroup stgZ = new TransformGroup(t3D);
		stgZ.addChild(zAxisTextShape);
		// An extra quarter turn about Y, above the Z label's offset, turns its plate and text to
		// face along X, beside the Z arrow.
		Transform3D rz = new Transform3D();
		rz.rotY(Math.PI / 2.0);
		TransformGroup rotTG = new TransformGroup(rz);

		boxAndTextZTG.addChild(boxAndTextZScaleTG);
		boxAndTextZScaleTG.addChild(boxZ);
		boxAndTextZScaleTG.addChild(stgZ);
		rotTG.addChild(boxAndTextZTG);
		translateZTG.addChild(rotTG);

		addChild(translateXTG);
		addChild(translateYTG);
		addChild(translateZTG);

	}

	/**
	 * Created once and then shared by every Dimensions instance: black, blended at transparency
	 * 0.2, with back faces culled.
	 */
	private synchronized Appearance getGreyTransparentApp() {
		if (greyTransparentAppearance == null) {
			greyTransparentAppearance = new Appearance();
			Color3f dark = new Color3f(0.0f, 0.0f, 0.0f);
			greyTransparentAppearance.setColoringAttributes(new ColoringAttributes(dark,
					ColoringAttributes.FASTEST));
			greyTransparentAppearance.setPolygonAttributes(new PolygonAttributes(
					PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_BACK, 0f));
			greyTransparentAppearance.setTransparencyAttributes(new TransparencyAttributes(
					TransparencyAttributes.BLENDED, 0.2f, TransparencyAttributes.BLEND_SRC_ALPHA,
					TransparencyAttributes.BLEND_SRC_ALPHA));
		}

		return greyTransparentAppearance;
	}

	/**
	 * String writing is enabled so update can relabel the live text. Centered alignment keeps the
	 * label over its arrow's midpoint.
	 */
	private Text3D makeText3D(String text) {
		Font f = new Font("SansSerif", Font.PLAIN, 1);
		FontExtrusion fe = new FontExtrusion();
		Font3D f3d = new Font3D(f, fe);
		Text3D txt = new Text3D(f3d);
		txt.setCapability(Text3D.ALLOW_STRING_WRITE);
		txt.setString(text);
		txt.setAlignment(Text3D.ALIGN_CENTER);
		return txt;
	}

	// -- Helper classes --------------------------------------------------------------

	/**
	 * A lined Bounding Box. Use the setCoordinates method to change the
	 * coordinates of the box.
	 */
	private class LinedBoundingBox implements GeometryUpdater {

		IndexedLineArray geom;
		Appearance linesApp;

		/**
		 * Default corners of the unit box from (0,0,-1) to (1,1,0). Corners 0–3 form the bottom
		 * face, and 4–7 form the top face directly above them.
		 */
		float[] coordinates = { 0f, 0f, 0f, // 0
				LENGTH, 0f, 0f, // 1
				LENGTH, 0f, -LENGTH, // 2
				0f, 0f, -LENGTH, // 3

				0f, LENGTH, 0f, // 4
				LENGTH, LENGTH, 0f, // 5
				LENGTH, LENGTH, -LENGTH, // 6
				0f, LENGTH, -LENGTH // 7
		};

		/**
		 * Twelve edges as index pairs: the bottom loop, the top loop, then four verticals joining
		 * corner i to corner i+4.
		 */
		int[] indices = { 0, 1, 1, 2, 2, 3, 3, 0, 4, 5, 5, 6, 6, 7, 7, 4, 0, 4, 1, 5, 2, 6, 3, 7 };

		public LinedBoundingBox() {
		}

		public Shape3D createBoundingBox() {
			// Eight vertices and 24 indices. With BY_REFERENCE the geometry reads the coordinates
			// array itself, so a new box takes effect by swapping the reference in updateData.
			geom = new IndexedLineArray(8, GeometryArray.COORDINATES | GeometryArray.BY_REFERENCE, 24);
			geom.setCapability(128);
			geom.setCapability(GeometryArray.ALLOW_REF_DATA_READ);
			geom.setCapability(GeometryArray.ALLOW_REF_DATA_WRITE);
			geom.setCapability(GeometryArray.ALLOW_COUNT_WRITE);

			geom.setCoordRefFloat(coordinates);
			geom.setCoordinateIndices(0, indices);

			Shape3D shape = new Shape3D(geom);

			linesApp = new Appearance();
			linesApp.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_WRITE);
			ColoringAttributes ca = new ColoringAttributes(0.1f, 0.1f, 0.1f,
					ColoringAttributes.SHADE_GOURAUD);
			ca.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
			linesApp.setColoringAttributes(ca);
			linesApp.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL,
					PolygonAttributes.CULL_NONE, 0f));
			shape.setAppearance(linesApp);

			return shape;
		}

		@Override
		public void updateData(Geometry geometry) {
			// Does nothing until createBoundingBox has run.
			if (geom == null)
				return;
			geom.setCoordRefFloat(coordinates);
		}

		public IndexedLineArray getGeometry() {
			return geom;
		}

		public void setCoordinates(float[] coordinates) {
			// Any array other than 8 corners × 3 floats is ignored, and the previous coordinates
			// stay.
			if (coordinates.length != 24)
				return;
			this.coordinates = coordinates;
		}

	} // LinedBoundingBox

}
