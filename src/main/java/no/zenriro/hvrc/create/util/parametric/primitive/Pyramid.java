package no.zenriro.hvrc.create.util.parametric.primitive;

import java.util.ResourceBundle;

import no.zenriro.hvrc.create.util.parametric.ParametricObject;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.IndexedGeometryArray;
import org.jogamp.java3d.IndexedTriangleFanArray;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Tuple3f;
import org.jogamp.vecmath.Vector3f;

/**
 * An n-sided pyramid, centred vertically on the origin, drawn as two triangle fans: one for the
 * base and one for the sides.
 */
@Deprecated
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "SE_BAD_FIELD", justification = "Legacy class, not serialized anymore")
public class Pyramid extends ParametricObject {
	// radius, height
	private float R, h;

	// number of sides
	private int n = 4;

	// branchgroup from 'this' to the shape3D, here is
	// transformations downwards the graph allowed
	private BranchGroup rootBG, BG;

	// material of the pyramid
	private Material mat;
	/**
	 * Shared by every Shape3D that update creates, so a colour change applies to the current
	 * shape.
	 */
	private Appearance app;

	/**
	 * Constructor for pyramid with radius 1, height 1 and 4 edges.
	 * 
	 */
	public Pyramid() {
		final ResourceBundle bundle = ResourceBundle
				.getBundle("no/zenriro/hvrc/create/util/parametric/primitive/primitive");

		setCategory(bundle.getString("Primitive"));
		setModelName(bundle.getString("Pyramid"));

		setUpdateMode(UPDATE_AUTOMATIC);

		// creating a material without a specular colour
		mat = new Material();
		mat.setCapability(Material.ALLOW_COMPONENT_WRITE);
		mat.setCapability(Material.ALLOW_COMPONENT_READ);
		mat.setSpecularColor(new Color3f());

		// adding to the material
		app = new Appearance();
		app.setMaterial(mat);

		// defining a default material colour
		setColour(new Color3f(1f, 1f, 1f));

		// defining the radius and height
		R = 1f;
		h = 1f;
	}

	/**
	 * Generates the normals of the given geometry.
	 * 
	 */
	private IndexedGeometryArray calcNormals(final IndexedGeometryArray a) {
		final GeometryInfo gi = new GeometryInfo(a);

		final NormalGenerator ng = new NormalGenerator();

		ng.generateNormals(gi);

		gi.recomputeIndices();
		return gi.getIndexedGeometryArray();
	}

	/**
	 * Defines a geometry, with transformation, of the shape and assigning the appearance to the shape.
	 * 
	 */
	@Override
	public void update() {

		// rootBG and BG are created only in getObject, which must therefore be called before
		// update. Clearing rootBG first detaches BG, so BG is no longer live when its children are
		// replaced.
		rootBG.removeAllChildren();
		BG.removeAllChildren();

		// making a new shape to update the graph in the appearance
		// of the pyramid
		final Shape3D d = new Shape3D(calcNormals(surfaceGeometry()), app);
		BG.addChild(d);
		rootBG.addChild(BG);

		// setting the compensation position, this is used when
		// dragging the pyramiad, so the mouse pointer gets on
		// the centrepoint of the pyramid
		setCompensationPosition(new Vector3f(0.f, getHeight() * 0.5f, 0.f));
	}

	@Override
	public Object getObject() {
		if (rootBG == null) {
			rootBG = new BranchGroup();
			BG = new BranchGroup();

			BG.setCapability(BranchGroup.ALLOW_DETACH);
			rootBG.setCapability(BranchGroup.ALLOW_DETACH);
			// Capabilities must be set before the group goes live; update needs to remove and add
			// children.
			rootBG.setCapability(Group.ALLOW_CHILDREN_EXTEND);
			rootBG.setCapability(Group.ALLOW_CHILDREN_WRITE);
		}
		return rootBG;
	}

	/**
	 * Sets the colours of the pyramid, this is done by recasting the diffuse colour, so the appearance is updated.
	 * 
	 */
	@Override
	public void setColour(final Color3f color3f) {
		mat.setDiffuseColor(color3f);
	}

	/**
	 * Method that gets the current colours, this is used by the colour changer so the same colour is shown for the
	 * user.
	 * 
	 */
	@Override
	public Color3f getColour() {
		Color3f color3f = new Color3f();
		mat.getDiffuseColor(color3f);
		return (color3f);
	}

	/**
	 * Defines the parametric behaviour of the pyramid, this is possible to change any bounds of the object.
	 * 
	 */
	@Override
	public boolean isDepthResizable() {
		return true;
	}

	@Override
	public boolean isHeightResizable() {
		return true;
	}

	@Override
	public boolean isWidthResizable() {
		return true;
	}

	@Override
	public Class getEditor() {
		return Object.class;
	}

	@Override
	public void setDimensions(final Tuple3f tuple3f) {
		h = tuple3f.y;
		// For a square base, width is the side length and R is half the diagonal: width 2 gives R
		// ≈ 1.414 and corners at x and z = ±1.
		final float factor = ((n == 4) ? (float) Math.sqrt(2) : 1f);
		R = factor * tuple3f.x / 2;
		// The caller's tuple is changed: depth is forced to equal the width.
		tuple3f.setZ(tuple3f.x);
		super.setDimensions(tuple3f);
	}

	@Override
	public void setWidth(final float w) {
		final float factor = ((n == 4) ? (float) Math.sqrt(2) : 1f);
		R = factor * w / 2;
		super.setWidth(w);
		super.setDepth(w);
	}

	@Override
	public void setHeight(final float height) {
		h = height;
		super.setHeight(height);
	}

	@Override
	public void setDepth(final float w) {
		// R is half the diagonal for a square base, as in setWidth.
		final float factor = ((n == 4) ? (float) Math.sqrt(2) : 1f);
		R = factor * w / 2;
		super.setDepth(w);
		super.setWidth(w);
	}

	/**
	 * Greatest common divisor of a and b.
	 * 
	 */
	private int GCD(final int a, final int b) {
		// This is Euclid's algorithm; GCD(n, 2) is 2 for even n and 1 for odd n.
		if (b == 0) {
			return (a);
		}
		return (GCD(b, a % b));
	}

	/**
	 * Method to calculate the vertices of the pyramid. This class creates the pyramid with centrepoint on the y-axis.
	 * The vertices are calculated in each edged (distance from the centrepoint) and the are made around the y-axis.
	 * 
	 */
	private Point3d[] vertices() {
		// Layout: indices 0 to n-1 form the base ring, n is the base centre, and n+1 is the apex.
		final Point3d[] p = new Point3d[n + 2];
		// Rotates the base so that a side faces an axis. Even n gives π/n (n=4 gives corners at
		// 45°, 135° and so on); odd n gives π/(2n) (n=3 centres a side on +z).
		final double angle = Math.PI / ((2 * n) / GCD(n, 2));
		for (int i = 0; i < n; i++) {

			p[i] = new Point3d(R * Math.cos(((i * 2) * Math.PI / n) + angle),
					-h / 2, R * Math.sin(((i * 2) * Math.PI / n) + angle));
		}
		p[p.length - 2] = new Point3d(0, -h / 2, 0);
		p[p.length - 1] = new Point3d(0, h / 2, 0);

		return (p);
	}

	/**
	 * This method defines the indexedgeometryarray used to make the additions to the graph.
	 * 
	 */
	private IndexedGeometryArray surfaceGeometry() {
		int[] stripCounts = new int[] { n + 2, n + 2 };

		// n+2 vertices and two fans of n+2 indices each.
		final IndexedTriangleFanArray p = new IndexedTriangleFanArray(n + 2, 1, 2 * (n + 2), stripCounts);

		p.setCoordinates(0, vertices());

		int[] pInd = new int[n + 2];

		// Base fan for n=4 is [4, 0, 1, 2, 3, 0]; it repeats 0 to close the ring.
		pInd[0] = n;

		for (int i = 0; i < n; i++) {
			pInd[i + 1] = i;
		}

		pInd[pInd.length - 1] = 0;

		int[] pInd2 = new int[n + 2];

		// Side fan for n=4 is [5, 0, 3, 2, 1, 0]; the reversed ring makes the sides wind opposite
		// to the base.
		pInd2[0] = n + 1;

		for (int i = 0; i < n; i++) {
			pInd2[pInd2.length - 1 - i] = i;
		}

		pInd2[1] = 0;

		p.setCoordinateIndices(0, pInd);
		// The second fan's indices start right after the first fan's n+2 entries.
		p.setCoordinateIndices(n + 2, pInd2);

		return p;
	}

	/**
	 * The radius of the base; setting it updates the sizes of the pyramid.
	 * 
	 */
	public float getRadius() {
		return R;
	}

	public void setRadius(final float r) {
		R = r;

		final float max = getMaxLength();

		super.setDimensions(new Vector3f(max, getHeight(), max));
	}

	/**
	 * Finds twice the largest x or z extent of the vertices.
	 */
	private float getMaxLength() {
		// vertices() returns fresh points, so they can be changed in place here. For n=4 and R ≈
		// 1.414 the result is 2.
		final Point3d[] p = vertices();
		double max = 0;

		double maxTemp = 0;

		for (Point3d element : p) {
			element.absolute();
			element.scale(2);
			maxTemp = Math.max(element.x, element.z);
			max = Math.max(max, maxTemp);
		}

		return (float) max;
	}

	/**
	 * The number of sides in the object, at least 3.
	 */
	public int getEdgeNumber() {

		return n;
	}

	public void setEdgeNumber(final int n) {
		// Values below 3, including 0 and negatives, become 3.
		this.n = Math.max(n, 3);

		final float max = getMaxLength();

		super.setDimensions(new Vector3f(max, getHeight(), max));
		// Rebuilds the geometry, so getObject must have been called already.
		update();
	}

	/**
	 * Method that returns the side length of the pyramid, this sets the radius in the proper length, is dependent on
	 * n, which is the amount of edges.
	 * 
	 */
	public float getSideLength() {
		// Chord of the circumcircle, 2R·sin(π/n): n=4 with R ≈ 1.414 gives 2.
		return (float) (R * Math.sqrt(2f) * Math.sqrt(1f
				- Math.cos((Math.PI * 2f) / n)));
	}

	public void setSideLength(final float s) {
		// Inverse of getSideLength; it sets R so the chord equals s.
		setRadius((float) (s / Math.sqrt(2 - 2
				* Math.cos((2 * Math.PI) / n))));
	}
}
