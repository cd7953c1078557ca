package no.zenriro.hvrc.measure.viewcone.j3d;

import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.GeometryUpdater;
import org.jogamp.java3d.IndexedLineArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3f;

/**
 * Two line segments share vertex 1: vertices 0 to 1 are drawn green and vertices 1 to 2 red.
 */
public class LineOfSight extends Shape3D {

	/** The default length of this line of sight. */
	public static final float LENGTH = 17.3205F;

	/**
	 * The <code>IndexedLineArray</code> geometry defining this
	 * <code>LineOfSight</code> instance.
	 */
	private IndexedLineArray lineArray;
	/**
	 * A <code>GeometryUpdater</code> enabling real time changes to the
	 * <code>LineOfSight</code>.
	 */
	private GUpdate gUpdate;
	/** Color of this line of sight. */
	private Color3f red = new Color3f(0.8f, 0.0f, 0.0f);
	private Color3f green = new Color3f(0.0f, 0.8f, 0.0f);
	/**
	 * The (x,y,z) coordinates of the line segments making up the
	 * <code>LineOfSight</code>.
	 */
	private float[] lineOfSightCoords = new float[] { 0F, 0F, 0F,
			LineOfSight.LENGTH, 0F, 0F, LineOfSight.LENGTH, 0F, 0F, };

	/**
	 * Holds four colors, one per entry of colorIndices, so each end of each segment gets its own
	 * color.
	 */
	private float[] lineOfSightColors = new float[] { green.x, green.y, green.z,
			green.x, green.y, green.z, red.x, red.y, red.z, red.x, red.y,
			red.z, };

	/** Defining the connectivity of <code>lineOfSightCoords</code>. */
	private int[] indices = new int[] { 0, 1, 1, 2 };
	private int[] colorIndices = new int[] { 0, 1, 2, 3 };

	/**
	 * Built from the field initializer's array, before any constructor body runs.
	 */
	private Point3f startPoint = new Point3f(lineOfSightCoords[0],
			lineOfSightCoords[1], lineOfSightCoords[2]);
	private Point3f endPoint = new Point3f(lineOfSightCoords[6],
			lineOfSightCoords[7], lineOfSightCoords[8]);

	/** The collision point distance from origo. */
	private float collisionPoint;

	/**
	 * Primary constructor. Sets the line of sight along the positive x-axis,
	 * starting from origo. The line of sight has length
	 * <code>LineOfSight.LENGTH</code>.
	 */
	public LineOfSight() {
		// Colors are red and green.
		lineOfSightCoords = new float[] { 0F, 0F, 0F, LineOfSight.LENGTH, 0F,
				0F, LineOfSight.LENGTH, 0F, 0F, };
		// lineOfSightCoords must be set before init(), which hands this array to the geometry by
		// reference.
		init();
	}

	/**
	 * Constructor. Sets the line of sight along the x-axis, with the given
	 * length.
	 * 
	 * @param length The length of the line of sight.
	 */
	public LineOfSight(float length) {
		// Color are red and green.
		lineOfSightCoords = new float[] { 0F, 0F, 0F, length, 0F, 0F, length,
				0F, 0F, };
		endPoint.set(lineOfSightCoords[6], lineOfSightCoords[7],
				lineOfSightCoords[8]);
		init();
	}

	public Point3f getStartPoint() {
		return this.startPoint;
	}

	public Point3f getEndPoint() {
		return this.endPoint;
	}

	/**
	 * Set the length of the line of sight according to the found collision
	 * point. Updates the green part by setting the new distance.
	 * 
	 * @param collisionPoint
	 */
	public void setCollisionPoint(float collisionPoint) {
		this.collisionPoint = collisionPoint;
		// The geometry reads lineOfSightCoords by reference, so the change is made inside
		// updateData() through the updater rather than by writing the array directly.
		lineArray.updateData(gUpdate);
	}

	/**
	 * Initialize the line of sight geometry.
	 */
	private void init() {
		// Prepare geometry.
		lineArray = new IndexedLineArray(3,
				GeometryArray.COLOR_3 | GeometryArray.COORDINATES
						| GeometryArray.BY_REFERENCE,
				indices.length);

		lineArray.setCapability(GeometryArray.ALLOW_REF_DATA_WRITE);

		// Set the initial color and positions.
		lineArray.setColorRefFloat(lineOfSightColors);
		lineArray.setCoordRefFloat(lineOfSightCoords);

		// Set the indices.
		lineArray.setCoordinateIndices(0, indices);
		lineArray.setColorIndices(0, colorIndices);

		// Created once per line and reused for every setCollisionPoint() call.
		gUpdate = new GUpdate();

		addGeometry(lineArray);

		setCapability(Shape3D.ALLOW_LOCAL_TO_VWORLD_READ);

	}

	/**
	 * A <code>GeometryUpdater</code> which supports changing the length of the
	 * line of sight.
	 */
	private class GUpdate implements GeometryUpdater {

		/**
		 * Invoked by Java3D, this method sets the line-of-sight length to the
		 * collision point distance.
		 * 
		 * @param g The <code>Geometry</code>, which is always the
		 *            <code>lineArray</code> geometry.
		 */
		public void updateData(Geometry g) {
			// Set the line-of-sight length.
			lineOfSightCoords[3] = collisionPoint;
		}

	}
}
