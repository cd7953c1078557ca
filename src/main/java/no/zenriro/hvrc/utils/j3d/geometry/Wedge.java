package no.zenriro.hvrc.utils.j3d.geometry;

import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.IndexedGeometryArray;
import org.jogamp.java3d.IndexedTriangleArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.vecmath.Point3f;

/**
 * The Wedge primitive defines a three dimensional wedge (a triangular prism)
 * with dimensions in the x, y and z axis. The edges of its bounding box are
 * parallel to the x, y, and z axis, and the bounding box is centered at the
 * origin.
 * 
 * The geometry is a single indexed triangle array with generated normals.
 */
public class Wedge extends Shape3D {

	// Wedge width along x axis
	private float width = 1.0f;

	// Wedge width along y axis
	private float height = 1.0f;
	// Wedge width along z axis
	private float depth = 1.0f;

	/**
	 * Creates a wedge with x = 1.0, y = 1.0 and z = 1.0.
	 * 
	 */
	public Wedge() {
		this(1.0f, 1.0f, 1.0f);
	}

	/**
	 * Create a wedge with the specified dimensions in x, y and z.
	 * 
	 * @param x
	 *            dimension of the x axis
	 * @param y
	 *            dimension of the y axis
	 * @param z
	 *            dimension of the z axis
	 */
	public Wedge(float x, float y, float z) {

		this.width = x;
		this.height = y;
		this.depth = z;

		setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);

		createGeometry();
	}

	/**
	 * Returns the wedge's x dimension.
	 */
	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
		updateGeometry();
	}

	/**
	 * Returns the wedge's y dimension.
	 */
	public float getHeight() {
		return height;
	}

	public void setHeight(float height) {
		this.height = height;
		updateGeometry();
	}

	/**
	 * Returns the wedge's z dimension.
	 */
	public float getDepth() {
		return depth;
	}

	public void setDepth(float depth) {
		this.depth = depth;
		updateGeometry();
	}

	private void updateGeometry() {
		// Without the removal, addGeometry would add the new geometry beside the old one.
		if (numGeometries() > 0)
			removeAllGeometries();
		createGeometry();
	}

	private void createGeometry() {
		IndexedTriangleArray geometry = calculateGeometry();
		IndexedGeometryArray ig1 = calcNormals(geometry);
		addGeometry(ig1);
	}

	/**
	 * Builds the six corner vertices and the triangle indices of the wedge:
	 * two triangular ends and three rectangular sides.
	 * 
	 * @return the wedge geometry without normals
	 */
	private IndexedTriangleArray calculateGeometry() {
		final int vertices = 6;
		// Two triangular ends, plus three rectangular sides of two triangles each.
		int indices = 8 * 3; // 8 triangles
		IndexedTriangleArray geometry = new IndexedTriangleArray(vertices,
				GeometryArray.COORDINATES, indices);
		Point3f[] vs = new Point3f[vertices];

		float x = width;
		float y = height;
		float z = depth;
		// Vertices 0-2 form the end at -z/2 and 3-5 the end at +z/2. Each end has its right angle
		// at (+x/2, -y/2).
		vs[0] = new Point3f(+x / 2, +y / 2, -z / 2);
		vs[1] = new Point3f(+x / 2, -y / 2, -z / 2);
		vs[2] = new Point3f(-x / 2, -y / 2, -z / 2);
		vs[3] = new Point3f(-x / 2, -y / 2, +z / 2);
		vs[4] = new Point3f(+x / 2, -y / 2, +z / 2);
		vs[5] = new Point3f(+x / 2, +y / 2, +z / 2);

		for (int i = 0; i < vertices; i++)
			geometry.setCoordinate(i, vs[i]);

		// Indices 0-5 draw the two ends as triangles 0,1,2 and 3,4,5.
		for (int i = 0; i < 6; i++)
			geometry.setCoordinateIndex(i, i);

		// Each k supplies one corner of six triangles. k = 0, 1, 2 gives 3,5,2 and 2,5,0 (the
		// sloped face), 3,2,4 and 4,2,1 (the face at -y/2), and 5,4,0 and 4,1,0 (the face at
		// +x/2). The integer divisions are exact for these k.
		for (int k = 0; k < 3; k++) {
			geometry.setCoordinateIndex(6 + k, (-5 * k * k + 9 * k) / 2 + 3);
			geometry.setCoordinateIndex(9 + k, -4 * k * k + 7 * k + 2);
			geometry.setCoordinateIndex(12 + k, (3 * k * k - 5 * k) / 2 + 3);
			geometry.setCoordinateIndex(15 + k, (k * k - 5 * k) / 2 + 4);
			geometry.setCoordinateIndex(18 + k, (-3 * k * k + k) / 2 + 5);
			geometry.setCoordinateIndex(21 + k, k * k - 4 * k + 4);
		}

		return geometry;
	}

	/**
	 * Generate normals for geometry given
	 */
	private IndexedGeometryArray calcNormals(IndexedGeometryArray ba) {
		GeometryInfo gi = new GeometryInfo(ba);
		NormalGenerator ng = new NormalGenerator();
		ng.generateNormals(gi);
		gi.recomputeIndices();
		IndexedGeometryArray ig1 = gi.getIndexedGeometryArray();
		return ig1;
	}
}
