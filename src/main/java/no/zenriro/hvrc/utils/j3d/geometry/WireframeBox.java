package no.zenriro.hvrc.utils.j3d.geometry;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.IndexedLineArray;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;

/**
 * Draw a bounding box which is not affected by lights, and referenced as a
 * whole in the scene graph..
 * 
 * 
 */
public class WireframeBox extends Shape3D {

	private final IndexedLineArray geom;
	/**
	 * 8 corners of 3 values each.
	 */
	private double[] coordinates = new double[24];
	/**
	 * Corners 0-3 and 4-7 are each drawn as a closed loop, then joined pairwise 0-4, 1-5, 2-6,
	 * 3-7. Both loops must therefore list their face in the same order.
	 */
	private final int[] indices = { 0, 1, 1, 2, 2, 3, 3, 0, 4, 5, 5, 6, 6, 7,
			7, 4, 0, 4, 1, 5, 2, 6, 3, 7 };

	/**
	 * Create a coloured wire bound box, with corners as specified by getCorner
	 * in BBox. Correct result is obtained only if the Shape3D is not part of a
	 * scene graph. To update again, call update():
	 * 
	 * box.update(corners);
	 */
	public WireframeBox(Point3d[] corners, Color3f color) {
		this(corners, color, 2.0f);
	}

	/**
	 * Create a coloured wire bound box, with corners as specified by getCorner
	 * in BBox. Correct result is obtained only if the Shape3D is not part of a
	 * scene graph. To update again, call update():
	 */
	public WireframeBox(Point3d[] corners, Color3f color, float width) {
		geom = new IndexedLineArray(8, GeometryArray.COORDINATES, 24);
		geom.setCapability(GeometryArray.ALLOW_COORDINATE_WRITE);
		geom.setCapability(GeometryArray.ALLOW_COUNT_WRITE);

		// Starts at all zeros; update below fills in the real corners.
		geom.setCoordinates(0, coordinates);
		geom.setCoordinateIndices(0, indices);
		setGeometry(geom);
		Appearance app = new Appearance();
		app.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_READ);
		ColoringAttributes ca = new ColoringAttributes(color,
				ColoringAttributes.SHADE_GOURAUD);
		ca.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
		app.setColoringAttributes(ca);

		RenderingAttributes ra = new RenderingAttributes();
		// Lines at exactly the depth of a coincident surface still pass the depth test.
		ra.setDepthTestFunction(RenderingAttributes.LESS_OR_EQUAL);
		app.setRenderingAttributes(ra);

		// The last argument turns on line antialiasing.
		app.setLineAttributes(new LineAttributes(width,// width
				LineAttributes.PATTERN_SOLID, true));

		setAppearance(app);
		update(corners);
		setCapability(Shape3D.ALLOW_APPEARANCE_READ);
	}

	public void setColor(Color3f color) {
		getAppearance().getColoringAttributes().setColor(color);
	}

	/**
	 * Update points from BBox.getCorner_
	 */
	public final void update(Point3d[] corners) {
		// A null array leaves the previous corners in place.
		if (corners == null) {
			return;
		}
		// Needs at least 8 corners; only the first 8 are used.
		coordinates = new double[] { 
				corners[0].x, corners[0].y, corners[0].z, 
				corners[1].x, corners[1].y, corners[1].z, 
				corners[2].x, corners[2].y, corners[2].z,
				corners[3].x, corners[3].y, corners[3].z, 
				corners[4].x, corners[4].y, corners[4].z, 
				corners[5].x, corners[5].y, corners[5].z, 
				corners[6].x, corners[6].y, corners[6].z, 
				corners[7].x, corners[7].y, corners[7].z };
		geom.setCoordinates(0, coordinates);
	}
}
