/*
 * Turns an outline and a list of transform matrices into Java 3D geometry. Each transform places
 * one copy of the outline, and createMesh stacks those copies into one vertex array.
 * createGridIndices stitches neighbouring copies into triangle pairs, and
 * createGeometryWithNormals wraps the result with generated normals. createExtrusionGeometries
 * drives this and can add flat polygon caps at the first and last transform. Vertex j of copy i
 * sits at index i * outlineSize + j; both the index grid and the texture coordinates depend on
 * that order.
 */
package no.zenriro.hvrc.utils.j3d.geometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.IndexedGeometryArray;
import org.jogamp.java3d.IndexedTriangleArray;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;

public class Extrusion {

    /**
     * creates an extrusion with caps at both ends
     */
    public static List<Geometry> createCappedExtrusionGeometries(List<Vec3> roofCoords, List<Mat4> transforms, boolean reverse, boolean closed) {
        // Always asks for both end caps and an open sweep; the caller's flag becomes the
        // closed-path setting, which joins the last outline point back to the first.
        return createExtrusionGeometries(roofCoords, transforms, reverse, closed, true, true, false);
    }

    /**
     * @param reverse
     *            reverse order of list (roof normals directed down/up,
     *            reference new Z coordinate)
     * @param startCap
     *            adds a cap at the first transform
     * @param endCap
     *            adds a cap at the last transform
     */
    public static List<Geometry> createExtrusionGeometries(List<Vec3> coords, List<Mat4> transforms, boolean reverse, boolean closed, boolean startCap, boolean endCap, boolean closedSweep) {
        // Fewer than two outline points give an empty list; otherwise the side mesh comes first,
        // then the start cap and then the end cap when requested.
        List<Geometry> geoms = new ArrayList<Geometry>();
        if (coords.size() >= 2) {

            if(reverse) {
                // Reverses a copy, which flips the winding of every generated face and leaves the
                // caller's list unchanged.
                coords = reverse(coords);
            }

            IndexedMesh m = createMesh(coords, transforms, closed, closedSweep);
            geoms.add(createGeometryWithNormals(m));

            if (coords.size() > 2) {
                Mat4 startT = transforms.get(0);
                Mat4 endT = transforms.get(transforms.size()-1);

                // The two caps take opposite vertex orders, so the start and end caps face
                // opposite ways.
                boolean startCapReverse = true;
                boolean endCapReverse = !startCapReverse;

                if(startCap) {
                    geoms.add(createCap(coords, startT, startCapReverse));
                }
                if(endCap) {
                    geoms.add(createCap(coords, endT, endCapReverse));
                }
            }
        }
        return geoms;
    }

    public static List<Vec3> reverse(List<Vec3> l) {
        ArrayList<Vec3> aList = new ArrayList<Vec3>(l);
        Collections.reverse(aList);
        return aList;
    }


    /**
     * Builds one flat polygon from the outline placed by t; clockwise=true reverses the vertex
     * order to flip the face. Texture coordinates come from the untransformed outline.
     */
    public static GeometryArray createCap(List<Vec3> roofCoords, Mat4 t, boolean clockwise) {
        List<Vec3> verts = new ArrayList<Vec3>(roofCoords);    //clone list

        if(clockwise) {
            verts = reverse(verts);
        }
        List<Vec3> coords = transformAll(verts, t);


        GeometryInfo gi = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
        int texCoordSet = 0;
        gi.setTextureCoordinateParams(1, 2);
        gi.setTextureCoordinates(texCoordSet, createCapTextureCoords(verts));

        gi.setCoordinates(Vec3.toPackedFloats(coords));
        // The whole outline is one strip in one contour, so GeometryInfo triangulates it as a
        // single polygon without holes.
        gi.setStripCounts(new int[] {verts.size()});
        gi.setContourCounts(new int[] { 1 } );
        new NormalGenerator().generateNormals(gi);
        return gi.getGeometryArray();
    }

    /**
     * Maps each vertex's z and y to 0..1 across the outline's bounding box; with z in [2,6], a
     * vertex at z = 3 gets u = 0.25.
     */
    private static float[] createCapTextureCoords(List<Vec3> verts) {
        float[] coords = Vec3.toPackedFloats(verts);
        BBox bb = new BBox(coords);
        Vec3 p = bb.getLower();
        Vec3 dim = bb.getSize();
        float[] texcoords = new float[verts.size()*2];
        for (int i = 0; i < verts.size(); i++) {
            texcoords[i*2+0] = (verts.get(i).z - p.z) / dim.z;
            texcoords[i*2+1] = (verts.get(i).y - p.y) / dim.y;
        }
        return texcoords;
    }

    public static IndexedGeometryArray createGeometryWithNormals(IndexedMesh m) {
        IndexedGeometryArray ga = null;
        float[] coords = m.coords;
        int[] indices = m.indices;
        // USE_COORD_INDEX_ONLY makes the coordinate indices address the texture coordinates too,
        // so texCoords must hold one pair per vertex in the same order.
        final int formatFlags = IndexedTriangleArray.COORDINATES | IndexedTriangleArray.USE_COORD_INDEX_ONLY
            | (m.texCoords != null ? IndexedTriangleArray.TEXTURE_COORDINATE_2 : 0);
        if(m.texCoords != null) {
            ga = new IndexedTriangleArray(coords.length/3, formatFlags, 1, new int[1], indices.length);
        } else {
            ga = new IndexedTriangleArray(coords.length/3, formatFlags,indices.length);
        }
        ga.setCoordinates(0, coords);
        ga.setCoordinateIndices(0, indices);
        if(m.texCoords != null) {
            ga.setTextureCoordinates(0, 0, m.texCoords);
        }

        GeometryInfo gi = new GeometryInfo(ga);
        gi.recomputeIndices();

        new NormalGenerator().generateNormals(gi);

        // The returned array is a new one built by GeometryInfo and carries the generated normals.
        ga = gi.getIndexedGeometryArray();

        return ga;
    }


    public static IndexedMesh createMesh(List<Vec3> coords, List<Mat4> transforms, boolean closedPath, boolean closedSweep) {
        List<Vec3> allCoords = new ArrayList<Vec3>();

        for (Mat4 matrix: transforms) {
            allCoords.addAll( transformAll(coords, matrix) );
        }
        float[] coordsArr = Vec3.toPackedFloats(allCoords);
        float[] texCoords = generateTexCoords(transforms.size(), coords);
        boolean invertTriangles = false;
        int[] indices = createGridIndices(coords.size(), transforms.size(), closedPath, closedSweep, invertTriangles);
        return new IndexedMesh(coordsArr, indices, texCoords);
    }

    /**
     * u runs from 0 at the first transform to 1 at the last, and v is the fraction of outline
     * length covered so far. For outline (0,0,0),(1,0,0),(1,0,3), segment lengths 1 and 3 give v =
     * 0, 0.25, 1, and three transforms give u = 0, 0.5, 1.
     */
    private static float[] generateTexCoords(int transformSize, List<Vec3> coords) {
        int extrusionSize = coords.size();
        float[] accumulatedLength = new float[coords.size()];
        float totalLength = 0;
        for(int i = 0; i < extrusionSize-1; i++) {
            totalLength += coords.get(i).distance(coords.get(i+1));
            accumulatedLength[i+1] = totalLength;
        }
        float[] texCoords = new float[transformSize*extrusionSize*2];
        int idx = 0;
        for(int i = 0; i < transformSize; i++) {
            for(int j = 0; j < extrusionSize; j++) {
                texCoords[idx++] = (float)i / (transformSize-1);
                texCoords[idx++] = accumulatedLength[j] / totalLength;
            }
        }
        return texCoords;
    }

    public static List<Vec3> transformAll(List<Vec3> roofCoords, Mat4 t) {
        List<Vec3> transformed = new ArrayList<Vec3>();
        for (Vec3 v: roofCoords) {
            Vec3 point = new Vec3(v);
            Vec3 transformedPoint = t.transformAsPoint(point);
            transformed.add(transformedPoint);
        }
        return transformed;
    }

    //invertTriangles fills the index array backwards, reversing the winding
    public static int[] createGridIndices(int extr, int trans, boolean closedPath, boolean closedSweep, boolean invertTriangles) {
        // There is one quad per neighbouring pair in each direction, and wrapping adds the
        // last-to-first pair. For extr = 3, trans = 2 and both open, that is 2 * 1 = 2 quads and
        // 12 indices.
        int gridCount = (closedPath ? extr : (extr-1)) * (closedSweep ? trans : (trans-1));
        int[] indices = new int[6*gridCount];
        // idx starts one step outside the array because every write steps first, so the first
        // write lands on slot 0 or on the last slot.
        int idx = invertTriangles
            ? indices.length
            : -1;
        int idxDelta = invertTriangles
            ? -1
            : 1;
        for(int i = 0; i < (closedSweep ? trans : (trans-1)); i++) {
            // The modulo makes the last ring connect to ring 0 when closedSweep adds that extra
            // row.
            int jtop = ((i+1)%(trans))*extr;
            int jbot = i*extr;
            for(int j = 0; j < (closedPath ? extr : (extr-1)); j++) {
                int idest = (j+1)%(extr);

                // Each quad becomes two triangles: (j, j+1, j+1 on the next ring) and (j+1 on the
                // next ring, j on the next ring, j). For the example above, the first quad gives
                // 0,1,4 and 4,3,0.
                indices[idx+=idxDelta] = j + jbot;
                indices[idx+=idxDelta] = idest + jbot;
                indices[idx+=idxDelta] = idest + jtop;

                indices[idx+=idxDelta] = idest + jtop;
                indices[idx+=idxDelta] = j + jtop;
                indices[idx+=idxDelta] = j + jbot;
            }
        }

        return indices;
    }

}
