package no.zenriro.hvrc.utils.j3d.geometry;

import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.IndexedGeometryArray;
import org.jogamp.java3d.IndexedTriangleFanArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.vecmath.Point3d;

/**
 * Pyramid
 * Coordinates are set to sit evenly on the Y-axis.
 *
 *
 */
public class Pyramid extends Shape3D {

	/** Number of sides in a pyramid
	 * <p>
	 *  default 4
	 */
	private int numberOfSides;

	/** Radius for the pyramid basis
	 */
	private float radius;

	/** Height of the pyramid
	 */
	private float height;

	/**
	 * Create a pyramid with four sides, basis and height equal 1
	 */
	public Pyramid() {
		this(4,1f,1f);
	}

	/**
	 * Pyramid with the given number of sides. Coordinates are set to sit evenly on the Y-axis.
	 * @param numberOfSides
	 * @param radius
	 * @param height
	 */
	public Pyramid(int numberOfSides, float radius, float height) {
		this.numberOfSides = numberOfSides;
		this.radius = radius;
		this.height = height;
		// Needed so the setters can replace the geometry after construction.
		setCapability(ALLOW_GEOMETRY_WRITE);
		createGeometry();

	}

	// getters and setters

	/**
	 * Get the number of sides this Pyramid has.
	 * @return int
	 */
	public int getNumberOfSides() {
		return numberOfSides;
	}

	/**
	 * Set the number of sides this Pyramid has.
	 * @param numberOfSides
	 */
	public void setNumberOfSides(int numberOfSides) {
		this.numberOfSides = numberOfSides;
		updateGeometry();
	}

	/**
	 * Get the radius for the basis of this Pyramid.
	 * @return float
	 */
	public float getRadius() {
		return radius;
	}

	/**
	 * Set the radius for the basis of this Pyramid.
	 * @param radius
	 */
	public void setRadius(float radius) {
		this.radius = radius;
		updateGeometry();
	}

	/**
	 * Get the height of the pyramid.
	 * @return float
	 */
	public float getHeight() {
		return height;
	}

	/**
	 * Set the height of the pyramid.
	 * @param height
	 */
	public void setHeight(float height) {
		this.height = height;
		updateGeometry();
	}

	// --- inner workings

	/**
	 * Update the geometry when it's changed.
	 */
	private void updateGeometry() {
	    if (this.numGeometries() > 0)
	        this.removeAllGeometries();
	    this.createGeometry();
	}

	/**
	 * Create the geometry for this shape.
	 */
	private void createGeometry() {
	    IndexedGeometryArray ga = surfaceGeometry();
	    // The fans carry only coordinates, so normals are generated here.
	    ga = calcNormals(ga);
	    addGeometry(ga);
	}


	/**
	 * Recalculate normals for a GeometryArray
	 * @param a given GeometryArray to replace normals
	 * @return replaced GeometryArray
	 */
	private IndexedGeometryArray calcNormals(IndexedGeometryArray a) {
	    GeometryInfo gi = new GeometryInfo(a);

	    //##Generate normals
	    NormalGenerator ng = new NormalGenerator();
	    ng.generateNormals(gi);

	    // Normal generation can change the vertex data, so indices are rebuilt before the array is
	    // returned.
	    gi.recomputeIndices();

	    return gi.getIndexedGeometryArray();
	}

	/** Calculate the Greatest Common Divisor, uses Euclid's algorithm.
	 * @param p given value p
	 * @param q given value q
	 * @return gcd
	 */
	private int GCD(int p, int q) {
		// Used here only with q = 2, so it returns 2 for an even side count and 1 for an odd one.
		if (q==0)
			return p;
		return GCD(q,p%q);
	}

	/**
	 * Vertices to the sides, followed by the centre of the basis and then
	 * the apex of the pyramid.
	 * @return Point3d[]
	 */
	private Point3d[] vertices() {
		// Layout: indices 0..n-1 are base corners, n is the base centre and n+1 is the apex.
		Point3d[] p = new Point3d[numberOfSides+2];
		//For "flat" cap...
		double startAngleRad = Math.PI/(2*numberOfSides/GCD(numberOfSides,2));
		for (int i = 0; i < numberOfSides; i++) {
			double angle = i*2*Math.PI/numberOfSides + startAngleRad;
			// The base sits at -height/2 and the apex at +height/2, so the shape is centred on the
			// origin.
			p[i] = new Point3d(radius*Math.cos(angle), -height/2, radius*Math.sin(angle));
		}
		p[p.length-2] = new Point3d(0,-height/2,0);
		p[p.length-1] = new Point3d(0,height/2,0);
		return p;
	}

	/**
	 * Surface of a pyramid.
	 * @return TriangleFanArray geometry
	 */
	private IndexedGeometryArray surfaceGeometry() {

		//An array of vertex count for each available strip or fan.
		int numberOfStrips = 2;
		// Two fans of n + 2 indices each: the hub, n corners, and the first corner again.
		int[] stripCountVertexArray = new int[numberOfStrips];
		for (int i = 0; i < numberOfStrips; i++) {
			stripCountVertexArray[i] = numberOfSides+2;
		}
		//Number of index entries
		int verticeEntries = numberOfStrips*(numberOfSides+2);

		IndexedTriangleFanArray surface = new IndexedTriangleFanArray(numberOfSides+2, GeometryArray.COORDINATES, verticeEntries, stripCountVertexArray);
		surface.setCoordinates(0, vertices());

		//Basis fan, starts with the basis centre coordinate followed by side edge coordinates.
	    int[] topDiscCoordinateIndices = new int[numberOfSides+2]; //Vertices to the sides
	    topDiscCoordinateIndices[0] = numberOfSides;
	    for (int i = 0; i < numberOfSides; i++) {
	    	topDiscCoordinateIndices[i+1] = i;
		}
	    topDiscCoordinateIndices[numberOfSides+1] = 0; //Complete the circle where we started

	    //Side fan, starts with the apex coordinate followed by side edge coordinates in reverse order.
	    int[] bottomDiscCoordinateIndices = new int[numberOfSides+2]; //Vertices to the sides
	    bottomDiscCoordinateIndices[0] = numberOfSides+1;
	    for (int i = 0; i < numberOfSides; i++) {
	    	// Sequence is apex, 0, n-1, ..., 1, then 0 again. The reversed order gives the sides
	    	// the opposite winding to the base.
	    	bottomDiscCoordinateIndices[numberOfSides-i+1] = i;
		}
	    bottomDiscCoordinateIndices[1] = 0; //Complete the circle where we started

	    surface.setCoordinateIndices(0, topDiscCoordinateIndices);
	    // The second fan's indices start right after the first fan's n + 2 entries.
	    surface.setCoordinateIndices(numberOfSides+2, bottomDiscCoordinateIndices);

		return surface;
	}
}
