/*
 * Holds a convex region as a list of planes and derives three things from it: the corner points
 * where the planes meet, a triangle mesh of the hull around those points, and how a given triangle
 * mesh lies against the region. toVertices feeds the plane equations to Bullet's GeometryUtil.
 * triangulate builds a hull over those points with HullLibrary. intersects clips each mesh
 * triangle by every plane through Polygon.clip. The public planes list is read anew on each call.
 */
package no.zenriro.hvrc.vred.tools;

import com.bulletphysics.linearmath.GeometryUtil;
import com.bulletphysics.linearmath.convexhull.HullDesc;
import com.bulletphysics.linearmath.convexhull.HullFlags;
import com.bulletphysics.linearmath.convexhull.HullLibrary;
import com.bulletphysics.linearmath.convexhull.HullResult;
import com.bulletphysics.util.ObjectArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

import no.zenriro.hvrc.utils.j3d.Plane;
import no.zenriro.hvrc.utils.j3d.geometry.IndexedTriangles;
import no.zenriro.hvrc.vreng.bullet.BulletUtils;
import no.zenriro.hvrc.vreng.bullet.BulletVec4;

public class ConvexVolume {

    public List<Plane> planes = new ArrayList<Plane>();

    public ObjectArrayList<Vector3f> toVertices() {
        ObjectArrayList<Vector4f> planeEquations = new ObjectArrayList<Vector4f>();
        for (Plane plane : planes) {
            planeEquations.add(new BulletVec4(plane.toEquation()));
        }
        ObjectArrayList<Vector3f> vertices = new ObjectArrayList<Vector3f>();
        // Bullet intersects triples of planes and keeps the points that satisfy all the plane
        // equations.
        GeometryUtil.getVerticesFromPlaneEquations(planeEquations, vertices);
        return vertices;
    }

    public IndexedTriangles triangulate() {
        ObjectArrayList<Vector3f> vertices = toVertices();
        HullDesc desc = new HullDesc(HullFlags.TRIANGLES, vertices.size(), vertices);
        final HullResult hullResult = new HullResult();
        HullLibrary lib = new HullLibrary();
        lib.createConvexHull(desc, hullResult);

        // Vertex i goes to coords[3i..3i+2], which is the layout the hull indices refer to.
        final float[] coords = new float[hullResult.outputVertices.size() * 3];
        for (int i = 0; i < hullResult.outputVertices.size(); i++) {
            Vector3f v = hullResult.outputVertices.get(i);
            coords[i * 3 + 0] = v.x;
            coords[i * 3 + 1] = v.y;
            coords[i * 3 + 2] = v.z;
        }

        // createCoordinates returns this same array on each call, while createIndices converts
        // hullResult.indices again on each call.
        return new IndexedTriangles() {
            @Override
            public float[] createCoordinates() {
                return coords;
            }

            @Override
            public int[] createIndices() {
                return BulletUtils.getInts(hullResult.indices);
            }
        };
    }

    public enum IntersectionType {NONE, PARTLY, FULL}

    /**
     * Clips fresh copies of the mesh triangles against every plane and sorts the outcome. The
     * result is NONE when no triangle has points left, or when the mesh has no triangles. It is
     * FULL when no plane touched any triangle, and PARTLY otherwise. For example, one triangle
     * emptied by a plane plus one untouched triangle gives allclipped false and anyclipped true,
     * so PARTLY.
     */
    public IntersectionType intersects(float[] coordinates, int[] indices) {
        boolean allclipped = true;
        boolean anyempty = false;
        boolean anyclipped = false;
        List<Polygon> polygons = toPolygons(coordinates, indices);
        if (polygons.isEmpty())
            return IntersectionType.NONE;
        for (Polygon _p : polygons) {
            boolean clipped = false;
            for (Plane plane : planes) {
                clipped |= _p.clip(plane);
            }
            allclipped &= clipped;
            anyempty |= _p.isEmpty();
            // A triangle that was cut but still has points is partly inside, so later triangles
            // cannot change the answer.
            if (clipped && !_p.isEmpty()) // clipped and not empty
                return IntersectionType.PARTLY;
            anyclipped |= clipped;
            if (anyempty && !anyclipped)
                return IntersectionType.PARTLY;
        }
        // Reaching this point, every clipped triangle was emptied. The result is NONE if all were
        // clipped, FULL if none was touched and PARTLY otherwise.
        return allclipped ? IntersectionType.NONE
                : (anyclipped ? IntersectionType.PARTLY : IntersectionType.FULL);
    }

    /**
     * Builds one three-point Polygon per consecutive index triple, so indices.length must be a
     * multiple of three or the last triple reads past the array.
     */
    private static List<Polygon> toPolygons(float[] coordinates, int[] indices) {
        List<Polygon> polygons = new ArrayList<Polygon>();
        for (int i = 0; i < indices.length; i += 3) {
            Polygon pentry = new Polygon();
            pentry.points.add(getCoord(coordinates, indices[i + 0]));
            pentry.points.add(getCoord(coordinates, indices[i + 1]));
            pentry.points.add(getCoord(coordinates, indices[i + 2]));
            polygons.add(pentry);
        }
        return polygons;
    }

    private static Polygon.Point getCoord(float[] coordinates, int index) {
        // Vertex index n maps to coordinates[3n..3n+2], and copyOfRange gives each Point its own
        // three-float array.
        return new Polygon.Point(Arrays.copyOfRange(coordinates, index * 3, index * 3 + 3));
    }
}
