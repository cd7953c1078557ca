/*
 * A Java 3D shape for a pipe segment along Y, built from triangle-strip walls. It always has an
 * outer wall; when inner is set, it adds an inner wall at radius - thickness plus two ring-shaped
 * end caps joining the walls. Every setter rebuilds all geometry through updateGeometry, which
 * empties the shape and calls createGeometry. The walls are built first because createEndCap reads
 * vertices back from outerGeom and innerGeom, so those fields must hold the current walls before
 * the caps are made.
 */
package no.zenriro.hvrc.utils.j3d.geometry;

import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.IndexedTriangleStripArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;

public class Pipe extends Shape3D {
    private float radius;
    private float height;
    private float thickness;
    private int divisions = 24;
    private boolean inner = true;
    private GeometryArray outerGeom;
    private GeometryArray innerGeom;
    
    public Pipe(float radius, float height, float thickness) {
        this(radius, height, thickness, true);
    }
    
    public Pipe(float radius, float height, float thickness, boolean inner) {
        this.height = height;
        this.radius = radius;
        this.thickness = thickness;
        this.inner = inner;
        // Lets the geometry list be replaced after the shape is live or compiled, which the
        // setters rely on.
        this.setCapability(ALLOW_GEOMETRY_WRITE);
        createGeometry();
    }

    public float getRadius() {
        return radius;
    }
    
    public void setRadius(float radius) {
        this.radius = radius;
        updateGeometry();
    }
    
    public float getHeight() {
        return height;
    }
    
    public void setHeight(float height) {
        this.height = height;
        updateGeometry();
    }
    
    public float getThickness() {
        return thickness;
    }
    
    public void setThickness(float thickness) {
        this.thickness =thickness;
        updateGeometry();
    }
    
    public int getDivisions() {
        return divisions;
    }
    
    public void setDivisions(int divisions) {
        this.divisions = divisions;
        updateGeometry();
    }
    
    public boolean isInner() {
        return inner;
    }
    
    public void setInner(boolean inner) {
        this.inner = inner;
        updateGeometry();
    }
    
    private void updateGeometry() {
        if(numGeometries() > 0) {
            removeAllGeometries();
        }
        createGeometry();
    }
    
    private void createGeometry() {
        outerGeom = createPipeWallGeometry(radius, false);
        if(inner) {
            innerGeom = createPipeWallGeometry(radius-thickness, true);
            this.addGeometry(createEndCap(true));
            this.addGeometry(createEndCap(false));
        }
    }

    private GeometryArray createPipeWallGeometry(float radius, boolean inner) {
        IndexedTriangleStripArray geom = null;
        // Vertices alternate between bottom and top at each angle step: vertex 2k is at y =
        // -height/2 and vertex 2k+1 at +height/2.
        final int vertexCount = divisions*2;
        final float[] coords = new float[vertexCount*3];
        final int stripFlags = GeometryArray.COORDINATES | GeometryArray.NORMALS;
        // Two extra indices repeat the first pair to close the ring; divisions = 4 gives 8
        // vertices and the strip 0,1,...,7,0,1.
        final int indexCount = divisions*2+2;
        final int[] indices = new int[indexCount];
        final int[] stripLengths = new int[] { indexCount };
        geom = new IndexedTriangleStripArray(vertexCount, stripFlags, indexCount, stripLengths);

        int k = 0;
        for (int i = 0; i < coords.length; i += 6, k++) {
            coords[i + 0] = (float) Math.cos(2 * Math.PI * k / (float) divisions) * radius;
            coords[i + 1] = -height / 2;
            coords[i + 2] = (float) Math.sin(2 * Math.PI * k / (float) divisions) * radius;

            coords[i + 3] = coords[i+0];
            coords[i + 4] = height / 2;
            coords[i + 5] = coords[i+2];

            indices[k*2+0] = k*2;
            indices[k*2+1] = k*2+1;
            // Swapping each bottom/top pair reverses the strip winding, so the inner wall faces
            // the opposite way to the outer wall.
            if(inner) {
                swap(indices, k*2+0, k*2+1);
            }
        }
        indices[k*2+0] = 0;
        indices[k*2+1] = 1;
        if(inner) {
            swap(indices, k*2+0, k*2+1);
        }

        geom.setCoordinates(0, coords);
        geom.setCoordinateIndices(0, indices);

        GeometryInfo geomInfo = new GeometryInfo(geom);
        NormalGenerator ng = new NormalGenerator();
        ng.generateNormals(geomInfo);
        // The shape gets the copy with normals, while the returned array without normals is kept
        // as the vertex source for the caps.
        this.addGeometry(geomInfo.getIndexedGeometryArray());
        return geom;
    }


    private GeometryArray createEndCap(boolean inner) {
        IndexedTriangleStripArray geom;
        // Without both walls there is nothing to join, so no cap is built.
        if(outerGeom == null || innerGeom == null) {
            return null;
        }
        final int vertexCount = divisions*2;
        final int stripFlags = GeometryArray.COORDINATES | GeometryArray.NORMALS;
        final int indexCount = divisions*2+2;
        final int[] indices = new int[indexCount];
        final int[] stripLengths = new int[] { indexCount };
        geom = new IndexedTriangleStripArray(vertexCount, stripFlags, indexCount, stripLengths);

        float[] temp = new float[3];
        int k = 0;
        // true selects the even vertices (the bottom ring at y = -height/2), and false the odd
        // ones (the top ring).
        int offset = inner ? 0 : 1;
        for(int i = offset; i < divisions*2; i+=2) {
            outerGeom.getCoordinate(i, temp);
            // Each step pairs an outer vertex with the inner vertex at the same angle, so the
            // strip zigzags between the two circles and fills the ring between them.
            geom.setCoordinate(k, temp);
            innerGeom.getCoordinate(i, temp);
            geom.setCoordinate(k+1, temp);

            indices[k+0] = k;
            indices[k+1] = k+1;
            if(inner) {
                swap(indices, k, k+1);
            }
            k += 2;
        }
        // Repeating the first pair closes the ring, which matches indexCount = divisions*2 + 2.
        indices[k+0] = 0;
        indices[k+1] = 1;
        // The bottom cap's winding is reversed so that it faces the opposite way to the top cap.
        if(inner) {
            swap(indices, k, k+1);
        }

        geom.setCoordinateIndices(0, indices);

        GeometryInfo geomInfo = new GeometryInfo(geom);
        NormalGenerator ng = new NormalGenerator();
        ng.generateNormals(geomInfo);
        return geomInfo.getIndexedGeometryArray();
    }

    private static void swap(int[] arr, int i, int j) {
        int temp = arr[i];
        arr[i] = arr[j];
        arr[j] = temp;
    }

    public static void main(String[] args) {
        Pipe pipe = new Pipe(0.5f, 1, 0.1f, true);
        System.out.println("-------------------------------------------------");
        // Changing divisions rebuilds every wall and cap at the new count.
        pipe.setDivisions(4);
    }
}
