/*
 * Utilities that pick, from a list of sorted pick results, the nearest hit whose face is not
 * culled, and that compute a hit's face normal in world space. getClosestPickResultNotBackface
 * reads each shape's cull mode and tests the intersections of each result against the eye
 * position, using getNormalVW for the face direction. Per result, the first intersection that
 * passes is kept. The kept hits compete by distance in closest.
 */
package no.zenriro.hvrc.vreng.j3d;

import java.util.List;

import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.Pair;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.IndexedTriangleStripArray;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TriangleStripArray;
import org.jogamp.java3d.View;
import org.jogamp.java3d.utils.picking.PickIntersection;
import org.jogamp.java3d.utils.picking.PickResult;
import org.jogamp.vecmath.Point3d;

public class SlowPickUtil
{
    /**
     * Computes the normal of the intersected primitive in virtual world
     * coordinates. For triangle strips, the normal is flipped on every
     * other triangle of a strip.
     *
     * @param intersec
     * @return the normal, or null if the primitive has fewer than three vertices
     */
    public static Vec3 getNormalVW(PickIntersection intersec)
    {
        GeometryArray geom = intersec.getGeometryArray();
        Point3d[] vertices = intersec.getPrimitiveCoordinatesVW();
        // At least three corner points are needed to span a face, so null is returned when fewer
        // are available.
        if (geom != null && vertices != null && vertices.length >= 3) {
            Vec3 ab = new Vec3(vertices[0]).sub(vertices[1]);
            Vec3 cb = new Vec3(vertices[2]).sub(vertices[1]);
            // The cross product (c-b)×(a-b) is normalized, so its direction follows the winding of
            // the first three points.
            Vec3 normal = new Vec3().cross_(cb, ab).normalize_();
            if (geom instanceof TriangleStripArray) {
                TriangleStripArray tris = (TriangleStripArray) geom;
                // Counts are read per strip so that negate can find the strip that holds the first
                // vertex of the hit triangle.
                int[] stripCounts = new int[tris.getNumStrips()];
                tris.getStripVertexCounts(stripCounts);
                if (negate(stripCounts, intersec.getPrimitiveVertexIndices()[0])) {
                    normal.negate();
                }
            } else if (geom instanceof IndexedTriangleStripArray) {
                IndexedTriangleStripArray tris = (IndexedTriangleStripArray) geom;
                int[] stripIndexCounts = new int[tris.getNumStrips()];
                tris.getStripIndexCounts(stripIndexCounts);
                if (negate(stripIndexCounts, intersec.getPrimitiveVertexIndices()[0])) {
                    normal.negate();
                }
            }
            return normal;
        }
        return null;
    }

    // True if the vertex index is at an odd position within its strip.
    private static boolean negate(int[] stripCounts, int index)
    {
        // Strips are walked until the running total passes index; the remainder is the offset
        // within that strip. Example: counts {4,5} and index 5 stop at the second strip with total
        // 4, offset 1, odd, so the normal is flipped.
        int totCount = 0;
        int strip = 0;
        while (strip < stripCounts.length) {
            if (totCount + stripCounts[strip] > index) {
                break;
            }
            totCount += stripCounts[strip];
            strip ++;
        }
        return (index - totCount) % 2 != 0;
    }

    /**
     * Gets the closest pick not to backface.
     * 
     * @param list
     * @param view
     *            the view
     * @return the closest pick result not backface
     */
    public static Pair<PickResult, PickIntersection> getClosestPickResultNotBackface(List<PickResult> list, View view)
    {
        // The eye is taken as the translation of the view platform's world transform.
        Vec3 eye = SGUtils.getWorldTransform(view.getViewPlatform()).getTranslation();
        Pair<PickResult, PickIntersection> closest = null;
        for (PickResult pickRes : list) {
            // This defaults to CULL_BACK unless a Shape3D has polygon attributes.
            int cullFace = getCullFace(pickRes.getObject());
            for (int i = 0; i < pickRes.numIntersections(); i ++) {
                PickIntersection pi = pickRes.getIntersection(i);
                // A cull face of 0, CULL_NONE, accepts the first intersection of this result
                // without any facing test.
                if (0 == cullFace) {
                    closest = closest(closest, pickRes, pi);
                    break;
                } else {
                    Vec3 normalRaw = getNormalVW(pi);
                    Point3d pw = pi.getPointCoordinatesVW();
                    // Without a point or a normal the facing cannot be tested, so the hit is
                    // accepted.
                    if (pw == null || normalRaw == null) {
                        closest = closest(closest, pickRes, pi);
                        break;
                    }
                    Vec3 normal = new Vec3(normalRaw);
                    // The ray runs from the eye to the hit. Example: eye at origin, hit (0,0,-5)
                    // gives (0,0,-1); a normal (0,0,1) yields dot -1, so it is accepted under
                    // CULL_BACK.
                    Vec3 direction = new Vec3(pw).sub_(eye).normalize_();
                    // Under CULL_FRONT the normal is flipped, so the same test rejects faces that
                    // point toward the eye.
                    if (cullFace == PolygonAttributes.CULL_FRONT) {
                        normal.negate();
                    }
                    // A dot of zero or less means the kept side faces the eye; on rejection the
                    // loop tries this result's next intersection.
                    if (normal.dot(direction) <= 0) {
                        closest = closest(closest, pickRes, pi);
                        break;
                    }
                }
            }
        }
        // Null when every intersection was rejected or the list is empty.
        return closest;
    }

    private static Pair<PickResult, PickIntersection> closest(Pair<PickResult, PickIntersection> t0, PickResult r1,
            PickIntersection p1)
    {
        // The strict comparison keeps the earlier candidate on equal distances.
        return t0 == null || p1.getDistance() < t0.getSecond().getDistance()
                ? new Pair<>(r1, p1)
                : t0;
    }

    private static int getCullFace(Node object)
    {
        int cullFace = PolygonAttributes.CULL_BACK;
        if (object instanceof Shape3D) {
            final Appearance app = ((Shape3D) object).getAppearance();
            if (app != null && app.getPolygonAttributes() != null) {
                cullFace = app.getPolygonAttributes().getCullFace();
            }
        }
        return cullFace;
    }

}
