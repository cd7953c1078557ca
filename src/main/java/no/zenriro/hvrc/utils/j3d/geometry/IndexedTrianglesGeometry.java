/*
 * Converts any IndexedTriangles source into a Java 3D IndexedTriangleArray with generated normals.
 * Only coordinates and indices are used, so texture coordinates are not carried over.
 */
package no.zenriro.hvrc.utils.j3d.geometry;

import org.jogamp.java3d.IndexedGeometryArray;
import org.jogamp.java3d.IndexedTriangleArray;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;

public class IndexedTrianglesGeometry {
    public IndexedGeometryArray geom;

    public IndexedTrianglesGeometry(IndexedTriangles it) {
        this(it.createCoordinates(), it.createIndices());
    }

    public IndexedTrianglesGeometry(float[] coordinates, int[] indices) {
        geom = new IndexedTriangleArray(
                coordinates.length/3,
                IndexedTriangleArray.COORDINATES | IndexedTriangleArray.USE_COORD_INDEX_ONLY, indices.length);
        geom.setCoordinates(0, coordinates);
        geom.setCoordinateIndices(0, indices);

        GeometryInfo geomInfo = new GeometryInfo(geom);
        NormalGenerator ng = new NormalGenerator();
        ng.generateNormals(geomInfo);
        // geom is replaced by the GeometryInfo output, a new array that carries the normals.
        geom = geomInfo.getIndexedGeometryArray();
    }
}
