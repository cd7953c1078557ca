package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.IndexedTriangleFanArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;

/**
 * This class creates a general pyramid with n side triangles around a regular n-edged base.
 */

public class POPyramid extends DefaultPropertyOwner implements ParametricObject, DimensionObject, SetColor {

    /**
     * Width holds the radius of the base's circumscribed circle, not the edge-to-edge size.
     */
    public final Property<Float> width = addObjectProperty("width", 1f);
    public final Property<Float> height = addObjectProperty("height", 1f);
    public final Property<Integer> edgeNumber = addObjectProperty("edgeNumber", 4);
    /**
     * This is assigned in the constructor because its default is read from the appearance's
     * material.
     */
    public final Property<Color3f> color;

    private final Appearance appearance;
    private final BranchGroup rootBG;

    public POPyramid() {
        appearance = ImageBoxGeometry.createAppearance();
        rootBG = SGUtils.wrapInBrancGroup(createPyramid());
        color = addObjectProperty("color", SGUtils.getDiffuseColor(appearance.getMaterial()));
    }

    @Override
    public void ownerPropertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() == color) {
            appearance.getMaterial().setDiffuseColor(this.color.get());
        }
        // A colour change also rebuilds the geometry.
        update();
    }

    @Override
    public void setDimension(Vec3 v) {
    	// For a square base, min/2 times sqrt(2) puts the corners on the box's footprint. A 2x2
    	// box gives r = 1.414 and corners at (±1, ±1). Other edge counts use half the smaller side
    	// as the radius.
    	float edgeLengthcorrection = (this.edgeNumber.get() == 4) ? (float)Math.sqrt(2) : 1;
        float radius = (Math.min(v.x, v.z) / 2) * edgeLengthcorrection;
        this.width.set(radius);
        this.height.set(v.y);
    }

    @Override
    public Vec3 getDimension() {
        float edgeLengthcorrection = (this.edgeNumber.get() == 4) ? (float)Math.sqrt(2) : 1;
        float footprint = (getWidth() * 2) / edgeLengthcorrection;
        return new Vec3(footprint, getHeight(), footprint);
    }

    @Override
    public Axis getAllowedAxis() {
        return Axis.XYZ;
    }

    public float getWidth() {
        return this.width.get();
    }

    public void setWidth(float width) {
        this.width.set(width);
    }

    public int getEdgeNumber() {
        return this.edgeNumber.get();
    }

    public void setEdgeNumber(int edgeNumber) {
        this.edgeNumber.set(edgeNumber);
    }

    public float getHeight() {
        return this.height.get();
    }

    public void setHeight(float height) {
        this.height.set(height);
    }

    public Color3f getColor() {
        return this.color.get();
    }

    @Override
    public void setColor(Color3f color) {
        this.color.set(color);
    }

    private void update() {
        rootBG.removeAllChildren();
        rootBG.addChild(createPyramid());
    }

    private BranchGroup createPyramid() {
        // Shifting up by |h|/2 puts the base at y = 0 and the apex at y = h. With a negative
        // height the pyramid points down, apex at 0 and base at |h|, so it stays within [0, |h|].
        Shape3D pyramid = new Shape3D(createMesh(edgeNumber.get(), width.get(), height.get()), appearance);
        return SGUtils.wrapInBrancGroup(
            SGUtils.createTransformGroup(new Vec3(0, Math.abs(height.get()) / 2, 0),
                pyramid)
        );
    }

    /**
     * Creates a right pyramid mesh with the center of its base at (0,-h/2,0)
     * and the top at (0,h/2,0), h = height.
     *
     * @param n - the edgeNumber
     * @param r - radius of the circumscribed circle at the base
     * @param h - the height of the pyramid
     * @return the geometry of the triangular mesh with generated normals.
     */
    private static GeometryArray createMesh(int n, float r, float h) {
        // two triangle fans of n+2 vertices each: one for the base, one for the sides
        int[] stripVertexCounts = new int[] {n+2, n+2};
        // create the indexed triangle fan array
        IndexedTriangleFanArray trianglesMesh = new IndexedTriangleFanArray(n+2,
            GeometryArray.COORDINATES, 2*(n+2), stripVertexCounts);

        // find the coordinates corresponding to the eges start and end points of the base edges
        // put them in the coordinate array of the trianglesMesh
        trianglesMesh.setCoordinates(0,
            generateCoordinates(n, r, h));

        // first triangle fan set of coordinates and their indices
        int[] coordinateIndices_1 = new int [n+2];
        coordinateIndices_1[0] = n; // base center
        for(int i = 0; i < n; i++) {
            coordinateIndices_1[i+1] = i; // base point
        }
        // The first base point is repeated to close the last base triangle. For n = 4 the fan is
        // [4, 0, 1, 2, 3, 0].
        coordinateIndices_1[n+1] = 0;

        // second triangle fan set of coordinates and their indices
        int[] coordinateIndices_2 = new int [n+2];
        coordinateIndices_2[0] = n+1; // apex point
        for(int i = 0; i < n; i++) {
            // The base points are listed in reverse, so this fan winds opposite to the base fan.
            // For n = 4 the fan is [5, 0, 3, 2, 1, 0].
            coordinateIndices_2[n-i+1] = i;
        }
        coordinateIndices_2[1] = 0;

        trianglesMesh.setCoordinateIndices(0, coordinateIndices_1);
        // The second fan's indices start right after the n+2 indices of the first fan.
        trianglesMesh.setCoordinateIndices(n+2, coordinateIndices_2);

        return ImageBoxGeometry.generateNormals(new GeometryInfo(trianglesMesh));
    }

    /**
     * Generates the coordinates for the bottom of a pyramid. The vertical position of the center of the bottom points is -h/2.0.
     * The radius of the pyramid bottom is set by r and the height - by h.
     *
     * @param n - the number of edges of the base
     * @param r - radius of the circumscribed circle at the base
     * @param h - the height of the pyramid
     * @return an array with all point3d-s in the correct order: base points, base center, apex
     */
    private static Point3d[] generateCoordinates(int n, float r, float h) {
        Point3d[] majorPoints = new Point3d[n+2];
        // For an even n, d = n and the offset is pi/n. For an odd n, d = 2n and the offset is
        // pi/(2n). So n = 4 rotates by 45° and gives axis-aligned edges, while n = 3 rotates by
        // 30°.
        double d = (2.0 * n) / GCD(n, 2);
        double angle = Math.PI / d;

        for(int i = 0; i < n; i++) {
            majorPoints[i] = new Point3d(
                r * Math.cos((((2.0 * i *  Math.PI) / n) + angle)),
                - h / 2.0f,
                r * Math.sin((((2.0 * i *  Math.PI) / n) + angle)));
        }
        // base center
        majorPoints[majorPoints.length-2] = new Point3d(0, - h / 2.0f, 0);
        // top apex
        majorPoints[majorPoints.length-1] = new Point3d(0, h / 2.0f, 0);
        return majorPoints;
    }

    /**
     * Euclidean algorithm for the greatest common divisor (GCD)
     * @param a - the first integer positive number
     * @param b - the second integer positive number
     * @return the GCD
     */
    private static int GCD(int a, int b) {
        // With b = 2, as in the only call, the recursion ends within two steps.
        if (b == 0) {
            return a;
        }
        return GCD(b, a % b);
    }

    @Override
    public BranchGroup getObject() {
        return rootBG;
    }

    public static void main(final String[] args) {
        ParametricObjectViewer.view(POPyramid.class);
    }

}
