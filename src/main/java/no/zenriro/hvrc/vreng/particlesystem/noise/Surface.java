/*
 * Abstract base for a grid mesh. initialize fixes the spacing and vertex count, and create then
 * builds the geometry, appearance and capabilities. Geometry building lays vertices out row by row
 * on the x/-z plane and asks the subclass for each height. It then joins each pair of rows into
 * one triangle strip and calls customizeGeometry before computing normals. Heights are sampled
 * during create, so a subclass that needs its own state set first uses the no-argument constructor
 * and calls initialize and create itself.
 */
package no.zenriro.hvrc.vreng.particlesystem.noise;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.IndexedGeometryStripArray;
import org.jogamp.java3d.IndexedTriangleStripArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.vecmath.Vector3f;

/**
 * Base class for Perlin Noise surfaces
 * 
 */
public abstract class Surface extends Shape3D {
	protected static float NOISE_ZOOM = 17.3f;

	protected int divisions;
	protected int ticks;
	protected int vertexCount;
	/**
	 * The distance between neighbouring vertices, for example 350 / 100 = 3.5.
	 */
	protected float metersPerDivision;

	protected Surface() {
	}

	protected Surface(float sideLength, int divisions) {
		initialize(sideLength, divisions);
		create();
	}

	protected void initialize(float sideLength, int divisions) {
		this.divisions = divisions;
		this.metersPerDivision = sideLength / (float) divisions;

		// A grid with d divisions has d+1 vertices per side; 100 divisions gives 10201.
		this.vertexCount = (divisions + 1) * (divisions + 1);
	}

	protected void create() {
		setGeometry(createGeometry());
		setAppearance(createAppearance());
		setCapabilities();
	}

	/* abstract methods */
	public abstract void nextFrame(int frameNumber);

	protected Geometry createGeometry() {

		IndexedTriangleStripArray geometry = null;

		// There is one strip per row gap, each with 2(d+1) indices; 100 divisions gives 100 strips
		// of 202, or 20200 indices.
		int indexCount = divisions * (divisions + 1) * 2;
		int[] strips = new int[divisions];
		for (int i = 0; i < divisions; ++i) {
			strips[i] = (divisions + 1) * 2;
		}

		geometry = new IndexedTriangleStripArray(vertexCount, getVertexFormat(), indexCount, strips);

		// initialize peaks
		float[] coords = new float[vertexCount * 3];
		for (int i = 0; i < divisions + 1; i++) {
			int stripOffset = i * (divisions + 1);
			for (int j = 0; j < divisions + 1; j++) {
				// Vertex (row i, column j) sits at index i*(d+1)+j, with x = j*spacing and z =
				// -i*spacing.
				int offset = (j + stripOffset) * 3;
				float x = metersPerDivision * j;
				float y = 0.f;
				float z = -metersPerDivision * i;
				coords[offset + 0] = x;
				coords[offset + 1] = calculateHeight(x, y, z);
				coords[offset + 2] = z;
			}
		}
		geometry.setCoordRefFloat(coords);

		// triangle strip indices
		int[] indices = new int[indexCount];
		int index = 0;
		for (int i = 0; i < divisions; i++) {
			int stripOffset = i * (divisions + 1);
			for (int j = 0; j < divisions + 1; j++) {
				// triangle strip height map
				indices[index] = j + stripOffset + (divisions + 1);
				indices[index + 1] = j + stripOffset;

				index += 2;
			}
		}
		geometry.setCoordinateIndices(0, indices);
		// The index array is stored as user data so generateNormals can read it back.
		geometry.setUserData(indices);
		geometry.setNormalIndices(0, indices);

		// Customization runs before normals, so normals reflect any heights the subclass rewrote.
		customizeGeometry(geometry);
		generateNormals(geometry, coords);

		return geometry;
	}

	protected void customizeGeometry(IndexedTriangleStripArray geometry) {
	}

	protected int getVertexFormat() {
		return GeometryArray.COORDINATES | GeometryArray.NORMALS | GeometryArray.BY_REFERENCE;
	}

	/**
	 * For each triangle, the normal is the cross product of its two edges from the first vertex.
	 * The result is assigned, not added, to all three vertices. Later triangles overwrite shared
	 * vertices, so each vertex keeps the normal of the last triangle that touched it, and that
	 * normal is then scaled to unit length.
	 */
	protected void generateNormals(IndexedGeometryStripArray geometry, float[] coords) {
		int[] indices = (int[]) geometry.getUserData();

		int divisions = this.divisions;

		// strip length == number of vertexes for the strip == (divisions + 1) * 2
		int stripLength = (divisions + 1) * 2;

		float[] normals = geometry.getNormalRefFloat();
		// The normal array is allocated and attached on the first call. Later calls reuse it.
		if (normals == null) {
			normals = new float[coords.length];
			geometry.setNormalRefFloat(normals);
		}

		Vector3f normal = new Vector3f();
		Vector3f vectorA = new Vector3f();
		Vector3f vectorB = new Vector3f();

		int stripOffset = 0;
		int triangle = 0;

		// iterate through the strips, triangle by triangle
		for (int i = 0; i < divisions; i++) {
			// A strip of L vertices holds L - 2 triangles.
			for (int j = 0; j < (stripLength - 2); j++) {
				int k = j + stripOffset;

				int indexA = indices[k + 0];
				float ax = coords[3 * indexA + 0];
				float ay = coords[3 * indexA + 1];
				float az = coords[3 * indexA + 2];

				int indexB = indices[k + 1];
				float bx = coords[3 * indexB + 0];
				float by = coords[3 * indexB + 1];
				float bz = coords[3 * indexB + 2];

				int indexC = indices[k + 2];
				float cx = coords[3 * indexC + 0];
				float cy = coords[3 * indexC + 1];
				float cz = coords[3 * indexC + 2];

				vectorA.x = bx - ax;
				vectorA.y = by - ay;
				vectorA.z = bz - az;

				vectorB.x = cx - ax;
				vectorB.y = cy - ay;
				vectorB.z = cz - az;

				// winding alternates along a triangle strip
				if (triangle % 2 == 0) {
					normal.cross(vectorA, vectorB);
				} else {
					normal.cross(vectorB, vectorA);
				}

				normals[3 * indices[k + 0] + 0] = normal.x;
				normals[3 * indices[k + 0] + 1] = normal.y;
				normals[3 * indices[k + 0] + 2] = normal.z;
				normals[3 * indices[k + 1] + 0] = normal.x;
				normals[3 * indices[k + 1] + 1] = normal.y;
				normals[3 * indices[k + 1] + 2] = normal.z;
				normals[3 * indices[k + 2] + 0] = normal.x;
				normals[3 * indices[k + 2] + 1] = normal.y;
				normals[3 * indices[k + 2] + 2] = normal.z;

				triangle++;
			}

			stripOffset += stripLength;
		}

		Vector3f p = new Vector3f(0.f, 0.f, 0.f);
		for (int i = 0; i < coords.length; i += 3) {
			p.x = normals[i + 0];
			p.y = normals[i + 1];
			p.z = normals[i + 2];

			// Rescales each stored normal to length 1.
			p.normalize();

			normals[i + 0] = p.x;
			normals[i + 1] = p.y;
			normals[i + 2] = p.z;
		}

	}

	protected abstract float calculateHeight(double x, double y, double z);

	protected abstract Appearance createAppearance();

	protected void setCapabilities() {
		// ALLOW_GEOMETRY_READ permits reading the geometry once the shape is live or compiled.
		setCapability(ALLOW_GEOMETRY_READ);
		setPickable(true);
	}
}
