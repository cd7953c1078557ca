/*
 * Draws a wireframe box as one Java 3D line-strip shape between two corner points, optionally
 * padded outward on every side, and colours it as either a child or a parent outline. The corner
 * constructors build the geometry once; after that, setCoordinate and getCoordinate move or read
 * single corners of that same array in place. The two appearances are created lazily and kept in
 * static fields, so every outline of the same type shares one Appearance object.
 */
package no.zenriro.hvrc.create.util.parametric.editors.geometry;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.IndexedLineStripArray;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;

/**
 * @deprecated Legacy editor geometry class.
 */
@Deprecated
public class OutlineBox {

	/**
	 * Created by every constructor; the no-argument constructor leaves it without geometry or
	 * appearance.
	 */
	protected Shape3D shape3D;

	public static final int APPEARANCE_CHILD = 100;
	public static final int APPEARANCE_PARENT = 101;

	/**
	 * Only the corner constructors create this array; after the no-argument constructor it stays
	 * null, so setCoordinate and getCoordinate need one of those constructors first.
	 */
	protected IndexedLineStripArray boxArray;

	public static final Color3f CHILD_COLOR = new Color3f(1f, 0.4f, 0f);
	public static final Color3f PARENT_COLOR = new Color3f(0.75f, 0f, 0f);

	private static Appearance childAppearance = null;
	private static Appearance parentAppearance = null;

	public OutlineBox() {
		initShape3D();
	}

	/**
	 * The extreme argument is a fraction of the corner-to-corner distance, not an absolute
	 * padding. For example, corners (0,0,0) and (1,1,1) with extreme 0.1 give a distance of about
	 * 1.732, so each face moves out by about 0.173.
	 */
	public OutlineBox(Point3d lower, Point3d upper, double extreme, int type) {
		initShape3D();
		shape3D.setGeometry(createGeometry(lower, upper, lower.distance(upper) * extreme));
		setAppearanceType(type);

	}

	/**
	 * Padding of zero puts the box edges exactly on the given corners.
	 */
	public OutlineBox(Point3d lower, Point3d upper, int type) {
		this(lower, upper, 0.0, type);
	}

	private void initShape3D() {
		shape3D = new Shape3D();
		// These capabilities let geometry be swapped and bounds and world position be read after
		// the shape is live, which picking relies on.
		shape3D.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		shape3D.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		shape3D.setCapability(Shape3D.ALLOW_BOUNDS_READ);
		shape3D.setCapability(Shape3D.ALLOW_LOCAL_TO_VWORLD_READ);
		shape3D.setPickable(true);
	}

	public void setAppearanceType(int type) {
		// Any type other than APPEARANCE_CHILD, including unknown values, falls through to the
		// parent appearance.
		switch (type) {
		case APPEARANCE_CHILD:
			shape3D.setAppearance(getChildAppearance());
			break;
		case APPEARANCE_PARENT:
		default:
			shape3D.setAppearance(getParentAppearance());
			break;
		}
	}

	public Shape3D getShape() {
		return shape3D;
	}

	/**
	 * Returns the same Shape3D as getShape, not the line array.
	 */
	public Object getGeometry() {
		return shape3D;
	}

	public void setCoordinate(int i, Point3d p) {
		boxArray.setCoordinate(i, p);
	}

	public void getCoordinate(int i, Point3d p) {
		boxArray.getCoordinate(i, p);
	}

	// Create lines from lower to upper bounds of box, widened by extreme
	private IndexedLineStripArray createGeometry(Point3d lower, Point3d upper, double extreme) {

		// Eight corners and eighteen indices split into six strips: two closed loops of five
		// indices (four corners plus a return to the first) and four two-index vertical edges, so
		// the strip counts must add up to the index array length.
		boxArray = new IndexedLineStripArray(8, IndexedLineStripArray.COORDINATES | IndexedLineStripArray.TEXTURE_COORDINATE_2, 18, new int[] { 5, 5, 2, 2, 2, 2 });

		// Write access lets setCoordinate move corners after the shape is live.
		boxArray.setCapability(IndexedLineStripArray.ALLOW_COORDINATE_WRITE);
		// Needed so getCoordinate can read corners after the shape is live.
		boxArray.setCapability(IndexedLineStripArray.ALLOW_COORDINATE_READ);

		// Create vertices
		double[] x0 = new double[] { lower.x - extreme, lower.y - extreme, lower.z - extreme };
		// Corners 0 to 3 lie on the lower y face and corners 4 to 7 lie above them in the same x/z
		// order, so corner n and corner n+4 form a vertical edge.
		double[] x1 = new double[] { lower.x - extreme, lower.y - extreme, upper.z + extreme };
		double[] x2 = new double[] { upper.x + extreme, lower.y - extreme, upper.z + extreme };
		double[] x3 = new double[] { upper.x + extreme, lower.y - extreme, lower.z - extreme };
		double[] x4 = new double[] { lower.x - extreme, upper.y + extreme, lower.z - extreme };
		double[] x5 = new double[] { lower.x - extreme, upper.y + extreme, upper.z + extreme };
		double[] x6 = new double[] { upper.x + extreme, upper.y + extreme, upper.z + extreme };
		double[] x7 = new double[] { upper.x + extreme, upper.y + extreme, lower.z - extreme };

		// Set coordinates for each vertex 
		boxArray.setCoordinates(0, x0);
		boxArray.setCoordinates(1, x1);
		boxArray.setCoordinates(2, x2);
		boxArray.setCoordinates(3, x3);
		boxArray.setCoordinates(4, x4);
		boxArray.setCoordinates(5, x5);
		boxArray.setCoordinates(6, x6);
		boxArray.setCoordinates(7, x7);

		// Index list joining the vertices: bottom loop, top loop and four vertical edges
		int[] indices = { 0, 1, 2, 3, 0, 4, 5, 6, 7, 4, 0, 4, 1, 5, 2, 6, 3, 7 };
		boxArray.setCoordinateIndices(0, indices);

		return boxArray;
	}

	protected Appearance getAppearance(Color3f color) {
		ColoringAttributes ca = new ColoringAttributes();
		ca.setColor(color);
		Appearance appearance = new Appearance();
		appearance.setColoringAttributes(ca);
		// The lines are solid, two pixels wide and antialiased.
		appearance.setLineAttributes(new LineAttributes(2.0f, LineAttributes.PATTERN_SOLID, true));
		return appearance;
	}

	protected Appearance getChildAppearance() {
		// Created on first request and then shared by every instance, so a change to this object
		// shows on every child outline.
		if (childAppearance == null)
			childAppearance = getAppearance(CHILD_COLOR);
		return childAppearance;
	}

	protected Appearance getParentAppearance() {
		if (parentAppearance == null)
			parentAppearance = getAppearance(PARENT_COLOR);
		return parentAppearance;
	}

}
