package no.zenriro.hvrc.utils.intersection;

import java.util.List;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Point4f;
import org.jogamp.vecmath.Tuple3f;
import org.jogamp.vecmath.Tuple4f;
import org.jogamp.vecmath.Vector3f;

/**
 * Static geometry helpers. All comparisons are exact float comparisons with no tolerance. The
 * plain box and point tests are strict; the OrAreAdjacent and OrOnEdge variants count touching
 * boundaries.
 */
public class Intersection {

    /**
     * Check for overlap on the line segment between points (aMin,aMax) and (bMin,bMax).
     * <p/>
     * [aMin, aMax] and [bMin, bMax] must be normalized segments, that is
     * aMin <= aMax and bMin <= bMax.
     *
     * @param aMin lower bound of segment a
     * @param aMax higher bound of segment a
     * @param bMin lower bound of segment b
     * @param bMax higher bound of segment b
     * @return true if the two line segments between (aMin,aMax) and (bMin,bMax) overlaps and false if otherwise
     */
    public static boolean segmentsOverlap(float aMin, float aMax, float bMin, float bMax) {
        // The last two terms exclude segments that only share an endpoint: [0,1] and [1,2] give
        // false, while [0,2] and [1,3] give true.
        return aMin <= bMax && aMax >= bMin && aMax != bMin && bMax != aMin;
    }

    /**
     * Check if two 3 dimensional bounding boxes intersects. A and B are normalized boxes (that is minA, minB is the
     * per component/dimension minimum and maxA, maxB the per component/dimension maximum).
     * <p/>
     * Boxes that only touch each other are not reported as intersecting.
     *
     * @param minA A's normalized minimum bound
     * @param maxA A's normalized maximum bound
     * @param minB B's normalized minimum bound
     * @param maxB B's normalized maximum bound
     * @return true if A and B intersects and false if otherwise
     */
    public static boolean boundingBoxesIntersects(Tuple3f minA, Tuple3f maxA, Tuple3f minB, Tuple3f maxB) {
        // A missing bound is reported as no intersection rather than throwing.
        if (minA == null || maxA == null || minB == null || maxB == null) {
            return false;
        }
        return segmentsOverlap(minA.x, maxA.x, minB.x, maxB.x) &&
               segmentsOverlap(minA.y, maxA.y, minB.y, maxB.y) &&
               segmentsOverlap(minA.z, maxA.z, minB.z, maxB.z);
    }
    
    /**
     * Like the method above.  Differs only in that intersections are reported for touching
     * bounding segments, too.
     */
    public static boolean boundingBoxesIntersectsOrAreAdjacent(Tuple3f minA, Tuple3f maxA, Tuple3f minB, Tuple3f maxB) {
        if (minA == null || maxA == null || minB == null || maxB == null) {
            return false;
        }
        // The comparisons are inclusive, so boxes sharing only a face, edge or corner count: [0,1]
        // and [1,2] on every axis give true.
        return minA.x <= maxB.x && maxA.x >= minB.x &&
               minA.y <= maxB.y && maxA.y >= minB.y &&
               minA.z <= maxB.z && maxA.z >= minB.z;
    }

    /**
     * Check, per axis, if the extent of A is inside the extent of B or the extent of B is inside the extent of A.
     *
     * @param minA A's normalized minimum bound
     * @param maxA A's normalized maximum bound
     * @param minB B's normalized minimum bound
     * @param maxB B's normalized maximum bound
     * @return true if on every axis one box's extent contains the other's and false if otherwise
     */
    public static boolean boundingBoxInside(Tuple3f minA, Tuple3f maxA, Tuple3f minB, Tuple3f maxB) {
        // There is no null check, so a null argument throws NullPointerException. Each axis is
        // decided separately, so A narrower on x and B narrower on y still returns true even
        // though neither box contains the other.
        return ((minA.x >= minB.x && maxA.x <= maxB.x) || (minB.x >= minA.x && maxB.x <= maxA.x)) &&
               ((minA.y >= minB.y && maxA.y <= maxB.y) || (minB.y >= minA.y && maxB.y <= maxA.y)) &&
               ((minA.z >= minB.z && maxA.z <= maxB.z) || (minB.z >= minA.z && maxB.z <= maxA.z));
    }

    /**
     * Check if point P is inside the normalized bounding box (MinCb, MaxCb)
     *
     * @param point a point in (normalized) 3 dimensional space
     * @param min   normalized minimum bound of a 3 dimensional bounding box
     * @param max   normalized maximum bound of a 3 dimension bounding box
     * @return true if point is inside the giving bounding box and false if otherwise
     */
    public static boolean pointInsideBoundingBox(Tuple3f point, Tuple3f min, Tuple3f max) {
        if (point == null || min == null || max == null) {
            return false;
        }
        // The bounds are strict, so a point on a face, edge or corner is outside.
        // convexShapesIntersects relies on this to reject shapes that only touch.
        return (point.x > min.x && point.x < max.x) &&
               (point.y > min.y && point.y < max.y) &&
               (point.z > min.z && point.z < max.z);
    }

    /**
     * Check if point P is inside the normalized bounding box (MinCb, MaxCb) or on the edge
     *
     * @param point a point in (normalized) 3 dimensional space
     * @param min   normalized minimum bound of a 3 dimensional bounding box
     * @param max   normalized maximum bound of a 3 dimension bounding box
     * @return true if point is inside or on the edge of the giving bounding box and false if otherwise
     */
    public static boolean pointInsideBoundingBoxOrOnEdge(Tuple3f point, Tuple3f min, Tuple3f max) {
        if (point == null || min == null || max == null) {
            return false;
        }
        // This is the inclusive counterpart of pointInsideBoundingBox; a point on the boundary
        // counts as inside.
        return (point.x >= min.x && point.x <= max.x) &&
               (point.y >= min.y && point.y <= max.y) &&
               (point.z >= min.z && point.z <= max.z);
    }

    /**
     * Check if point P is on the negative side of N number of planes
     *
     * @param point  a point in (normalized) 3 dimensional space
     * @param planes a list of N number of planes (normal and distance from origin as a single
     *               4 tuple for each of the provided planes
     * @return true if point is on the negative side of all planes and false if otherwise
     */
    public static boolean pointInsidePlanes(Tuple3f point, Tuple4f[] planes) {
        // For an empty planes array the loop never runs and the point counts as inside.
        if (point == null || planes == null) {
            return false;
        }

        for (int i = 0; i < planes.length; i++) {
            // Only a strictly positive value rejects. A point exactly on a plane counts as inside,
            // and so does a null plane entry, since pointInsidePlane returns -1 for it.
            if (pointInsidePlane(point, planes[i]) > 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Check if point is 0, on, on the negative side or positive side of plane.
     *
     * @param point a point in (normalized) 3 dimensional space
     * @param plane a plane normal and distance from origin as a 4 tuple
     * @return < 0 (negative), 0 or > 0 (positive) if the pass point is respectively on the negative side, on or on the
     *         positive side of the plane
     */
    public static float pointInsidePlane(Tuple3f point, Tuple4f plane) {
        if (point == null || plane == null) {
            // -1 places a missing point or plane on the negative (inside) side.
            return -1f;
        }
        // This is the plane equation a*x + b*y + c*z + w. It is a true distance only when (a, b,
        // c) has unit length; otherwise it is scaled. Plane (0, 0, 2, -2) and point (0, 0, 3) give
        // 2*3 - 2 = 4, although the distance is 2.
        return plane.x * point.x + plane.y * point.y + plane.z * point.z + plane.w;
    }

    /**
     * Check if a triangle has a vertice on the opposite side of plane.
     *
     * @param triangle a triangle in (normalized) 3 dimensional space
     * @param plane    a plane defined as plane normal and the distance from the plane to the origin
     * @return true if triangle A intersects plane and false if otherwise
     */
    public static boolean trianglePlaneIntersection(Tuple3f[] triangle, Tuple4f plane) {
        // Any array of two or more points is accepted. The method returns true once a vertex is
        // classified differently from the first one. A vertex on the plane counts as inside, so a
        // triangle touching the plane from the negative side gives false.
        if (triangle == null || triangle.length < 2 || plane == null) {
            return false;
        }

        Tuple4f[] planes = new Tuple4f[]{plane};

        boolean state = false;

        int i = 0;
        for (Tuple3f aTriangle : triangle) {
            // pointInsidePlanes classifies a null vertex as outside.
            boolean mod = pointInsidePlanes(aTriangle, planes);

            // remember state of first comparison of next state and state
            if (i == 0) {
                state = mod;
            } else if (state != mod) {
                return true;
            }
            i++;
        }

        return false;
    }

    /**
     * Gets the (signed) distance from planes to each of the provided triangle vertices
     *
     * @param triangle a triangle in (normalized) 3 dimensional space
     * @param plane    a plane defined as plane normal and the distance from the plane to the origin
     * @return an array of distances from provided triangle's vertices and the provided plane
     */
    public static float[] trianglePlaneDistances(Tuple3f[] triangle, Tuple4f plane) {
        // Fewer than two points give null rather than an empty array. Each entry is the raw
        // plane-equation value, scaled by the normal's length as in pointInsidePlane.
        if (triangle == null || triangle.length < 2 || plane == null) {
            return null;
        }

        float[] distances = new float[triangle.length];

        int i = 0;
        for (Tuple3f aTriangle : triangle) {
            distances[i] = pointInsidePlane(aTriangle, plane);
            i++;
        }

        return distances;
    }

    /**
     * Get the intersection point between a plane (with a given plane normal and distance to origin) and a ray.
     *
     * @param plane     a plane defined by plane normal and the distance from origin
     * @param rayOrigin a ray could for instance be a line defined by two points
     * @param ray       a ray direction
     * @return the intersection point or null if no intersection occurred (that is ray is in the plane, parallel-ly
     *         with the plane or the plane is behind the ray)
     */
    public static Point3f rayPlaneIntersection(Tuple4f plane, Tuple3f rayOrigin, Vector3f ray) {

        if (plane == null || rayOrigin == null || ray == null) {
            return null;
        }

        // The normal and the ray are copied before normalizing, so the caller's tuples are not
        // touched.
        Vector3f planeNormal = new Vector3f(plane.x, plane.y, plane.z);
        float normalLength = planeNormal.length();
        TupleUtil.normalize(planeNormal);
        ray = new Vector3f(ray);
        TupleUtil.normalize(ray);

        // Only an exact zero is rejected; a nearly parallel ray passes this check and yields a
        // very large fraction.
        float denominator = TupleUtil.dot(planeNormal, ray);
        // ray is in the plane or parallel with the plane (which is considered equivalent)
        if (denominator == 0) {
            return null;
        }

        // This solves n·(o + t·d) + w = 0 for t. Plane (0, 0, 1, -2), origin (0, 0, 0) and ray (0,
        // 0, 1) give denominator 1, fraction -(0 - 2) / 1 = 2 and hit (0, 0, 2).
        float fraction = -(TupleUtil.dot(planeNormal, rayOrigin) + plane.w / normalLength) / denominator;

        // A fraction of 0 is accepted, so an origin lying on the plane returns a point equal to
        // the origin.
        if (fraction < 0) {
            // plane is behind ray
            return null;
        }

        return new Point3f(rayOrigin.x + fraction * ray.x,
                           rayOrigin.y + fraction * ray.y,
                           rayOrigin.z + fraction * ray.z);
    }

    /**
     * Check if a point is inside triangle in 3d space. The point is assumed to be in the plane defined by the triangle.
     *
     * @param point    a point in 3d space
     * @param triangle a triangle in 3d space
     * @return true if point is inside the giving triangle and false if otherwise
     */
    public static boolean pointInsideTriangle(Tuple3f point, Tuple3f[] triangle) {
        // The array must have exactly three points; larger polygons go through
        // pointInsideConvexPolygon directly.
        if (point == null || triangle == null || triangle.length != 3) {
            return false;
        }
        return pointInsideConvexPolygon(point, triangle);
    }

    /**
     * Check if ray intersects a triangle
     *
     * @param triangle  a triangle
     * @param rayOrigin a point describing a position in space where the ray starts
     * @param ray       a vector pointing out from the ray origin.
     * @return true if the ray intersects the triangle (i.e. the ray hits plane defined by the triangle and the point
     *         is inside the triangle)
     */
    public static boolean rayTriangleIntersection(Tuple3f[] triangle, Tuple3f rayOrigin, Vector3f ray) {
        Point4f plane = TupleUtil.getPlane(triangle);

        Point3f point = rayPlaneIntersection(plane, rayOrigin, ray);
        if (point == null) {
            // ray missed triangle's plane
            return false;
        }

        // The triangle's edges and vertices count as outside, because pointInsideConvexPolygon
        // rejects a zero dot product.
        return pointInsideTriangle(point, triangle);
    }

    /**
     * Check if point is inside convex polygon.
     *
     * @param point   point to test
     * @param polygon polygon to test
     * @return true if point is inside polygon and false if otherwise
     */
    public static boolean pointInsideConvexPolygon(Tuple3f point, Tuple3f[] polygon) {
        // At each vertex, the cross product of the outgoing edge with the direction to the point
        // must point the same way as the cross product of the outgoing edge with the incoming
        // edge. This works for either winding order but needs a convex polygon. Example: for
        // triangle (0,0,0), (1,0,0), (0,1,0) and point (0.25, 0.25, 0), vertex 0 gives k1 = (0, 0,
        // 0.25) and k2 = (0, 0, 1), with dot 0.25 > 0.
        if (point == null || polygon == null || polygon.length < 3) {
            return false;
        }

        // These are reused on each iteration; sub fully overwrites each one before use.
        Vector3f p0p1 = new Vector3f();
        Vector3f p0p = new Vector3f();
        Vector3f p0pi = new Vector3f();

        for (int i = 0; i < polygon.length; i++) {

            // p0 -> next vertex on edge
            if (i < polygon.length - 1) {
                p0p1.sub(polygon[i + 1], polygon[i]);
            } else {
                p0p1.sub(polygon[0], polygon[i]);
            }

            // p0 -> previous vertex on edge
            if (i == 0) {
                p0pi.sub(polygon[polygon.length - 1], polygon[0]);
            } else {
                p0pi.sub(polygon[i - 1], polygon[i]);
            }

            // p0 -> point
            p0p.sub(point, polygon[i]);

            Vector3f k1 = TupleUtil.cross(p0p1, p0p);
            Vector3f k2 = TupleUtil.cross(p0p1, p0pi);

            // not on same side, that is point outside polygon
            if (TupleUtil.dot(k1, k2) <= 0) {
                // A zero dot product also rejects. A point on an edge is never inside, and neither
                // is any point of a polygon with three collinear consecutive vertices, where k2 is
                // zero.
                return false;
            }
        }

        return true;
    }

    /**
     * Check if two triangles intersects with respect to edges and vertices
     *
     * @param triangleA a triangle in 3 dimensional space
     * @param triangleB another triangle in 3 dimensional space
     * @return true if triangle A and B intersects and false if otherwise
     */
    public static boolean triangleTriangleIntersection(Tuple3f[] triangleA, Tuple3f[] triangleB) {
        // The method rejects early when one triangle's vertices all lie strictly on one side of
        // the other's plane. It handles the coplanar case by vertex containment and in-plane overlap. Otherwise it
        // compares the segments each triangle cuts from the other's plane along the line where the
        // planes meet.
        if (triangleA == null || triangleB == null || triangleA.length < 3 || triangleB.length < 3) {
            return false;
        }

        // if one or more vertices in one triangle is on the opposite side of
        // the other then the two triangles may intersect
        Point4f plane = TupleUtil.getPlane(triangleB);
        // mods holds A's vertex values against B's plane. It is reused below for the coplanar test
        // and the sign analysis.
        float[] mods = trianglePlaneDistances(triangleA, plane);
        {
            boolean hasIntersection = false;
            boolean state = false;

            int i = 0;
            for (float mod : mods) {
                // vertice in one triangle lies on plane of the other
                if (mod == 0) {
                    // A vertex on the plane is taken as a possible contact without looking at the
                    // remaining vertices.
                    hasIntersection = true;
                    break;
                }

                // remember state of first comparison of next state and state
                if (i == 0) {
                    // The first vertex fixes the reference side; it is nonzero here because a zero
                    // value breaks out above.
                    state = mod < 0;
                } else if (state && mod > 0 || // transition from negative to position
                           !state && mod < 0) { // transition from positive to negative
                    hasIntersection = true;
                    break;
                }
                i++;
            }

            // All of A's vertices lie strictly on one side of B's plane, so the triangles cannot
            // meet.
            if (!hasIntersection) {
                return false;
            }
        }
        Point4f planeTriangleA = TupleUtil.getPlane(triangleA);
        // This is the symmetric test of B's vertices against A's plane. Both triangles must
        // straddle or touch the other's plane before the segment comparison below.
        float[] modAgainst = trianglePlaneDistances(triangleB, planeTriangleA);
        {
            boolean hasIntersection = false;
            boolean state = false;

            int i = 0;
            for (float mod : modAgainst) {
                // vertice in one triangle lies on plane of the other
                if (mod == 0) {
                    hasIntersection = true;
                    break;
                }

                // remember state of first comparison of next state and state
                if (i == 0) {
                    state = mod < 0;
                } else if (state && mod > 0 || // transition from negative to position
                           !state && mod < 0) { // transition from positive to negative
                    hasIntersection = true;
                    break;
                }
                i++;
            }

            if (!hasIntersection) {
                return false;
            }
        }

        // triangles are lying in plane of each other, so test whether a vertex of one
        // triangle is enclosed in the other or whether their areas overlap in the plane
        if (mods != null && mods.length == 3 && mods[0] == 0 && mods[1] == 0 && mods[2] == 0) {
            // This is reached only when all of A's vertices lie on B's plane. Containment is
            // strict, so a vertex on the other triangle's edge does not count.
            for (Tuple3f aTriangle : triangleB) {
                if (pointInsideTriangle(aTriangle, triangleA)) {
                    return true;
                }
            }

            for (Tuple3f aTriangle : triangleA) {
                if (pointInsideTriangle(aTriangle, triangleB)) {
                    return true;
                }
            }

            return coplanarTrianglesOverlap(triangleA, triangleB);
        }

        Vector3f direction = new Vector3f();

        int p;
        int[] q = new int[2];

        // Find the apex p, the vertex alone on its side of B's plane, and the two others q. The
        // edges p-q[0] and p-q[1] cross the plane and give the endpoints of A's cut segment.
        float[] modSigns =
                new float[]{Math.signum(mods[0]), Math.signum(mods[1]), Math.signum(mods[2])};

        // test for single vertice positioned on opposite side of two vertices
        // (it is possible to combine the if statements, but it is easier to think about these
        // cases if they are separated)
        if (modSigns[0] == modSigns[1]) { // 2 has different sign
            p = 2;
            q[0] = 0;
            q[1] = 1;
        } else if (modSigns[0] == modSigns[2]) { // 1 has different sign
            p = 1;
            q[0] = 0;
            q[1] = 2;
        } else if (modSigns[1] == modSigns[2]) { // 0 has different sign
            p = 0;
            q[0] = 1;
            q[1] = 2;
        } else if (modSigns[0] == 0) {
            // When all three signs differ, one vertex lies on the plane. These branches always
            // pick a p with nonzero sign; for example, signs (0, 1, -1) give p = 1 and q = {0, 2}.
            // One cut endpoint is then the on-plane vertex itself.
            p = 1;
            q[0] = 0;
            q[1] = 2;
        } else {
            p = 0;
            q[0] = 1;
            q[1] = 2;
        }

        Point3f[] intersectionA = new Point3f[2];
        for (int i = 0; i < 2; i++) {
            direction.sub(triangleA[q[i]], triangleA[p]);
            TupleUtil.normalize(direction);
            // Each call returns a new point, so reusing direction does not alias earlier results.
            // A null result, such as an edge parallel to the plane, is skipped when the interval
            // is built.
            intersectionA[i] = rayPlaneIntersection(plane, triangleA[p], direction);
        }

        // The same apex selection is applied to B against A's plane.
        modSigns[0] = Math.signum(modAgainst[0]);
        modSigns[1] = Math.signum(modAgainst[1]);
        modSigns[2] = Math.signum(modAgainst[2]);

        if (modSigns[0] == modSigns[1]) { // 2 has different sign
            p = 2;
            q[0] = 0;
            q[1] = 1;
        } else if (modSigns[0] == modSigns[2]) { // 1 has different sign
            p = 1;
            q[0] = 0;
            q[1] = 2;
        } else if (modSigns[1] == modSigns[2]) { // 0 has different sign
            p = 0;
            q[0] = 1;
            q[1] = 2;
        } else if (modSigns[0] == 0) {
            p = 1;
            q[0] = 0;
            q[1] = 2;
        } else {
            p = 0;
            q[0] = 1;
            q[1] = 2;
        }

        Point3f[] intersectionB = new Point3f[2];
        for (int i = 0; i < 2; i++) {
            direction.sub(triangleB[q[i]], triangleB[p]);
            TupleUtil.normalize(direction);
            intersectionB[i] = rayPlaneIntersection(planeTriangleA, triangleB[p], direction);
        }

        // need the correct dominate axis with respect to projections into R^2 - therefore the cross product
        // of the two triangle normals

        int dominateAxis = TupleUtil
                .getDominantAxis(TupleUtil.cross(TupleUtil.getNormal(triangleA), TupleUtil.getNormal(triangleB)));

        // test for one dimension (segment defined by two dimensional interval)

        float[] edgeA = new float[]{Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY};
        // Both cut segments lie on the line where the planes meet, whose direction is the cross
        // product of the normals, so one coordinate orders points along it. dominateAxis indexes
        // x, y, z as 0, 1, 2. tri is scratch storage for reading a point by axis.
        float[] tri = new float[3];
        for (Point3f anIntersectionA : intersectionA) {
            if (anIntersectionA != null) {
                tri[0] = anIntersectionA.x;
                tri[1] = anIntersectionA.y;
                tri[2] = anIntersectionA.z;
                if (tri[dominateAxis] < edgeA[0]) {
                    edgeA[0] = tri[dominateAxis];
                }
                if (tri[dominateAxis] > edgeA[1]) {
                    edgeA[1] = tri[dominateAxis];
                }
            }
        }

        float[] edgeB = new float[]{Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY};
        for (Point3f anIntersectionB : intersectionB) {
            if (anIntersectionB != null) {
                tri[0] = anIntersectionB.x;
                tri[1] = anIntersectionB.y;
                tri[2] = anIntersectionB.z;
                if (tri[dominateAxis] < edgeB[0]) {
                    edgeB[0] = tri[dominateAxis];
                }
                if (tri[dominateAxis] > edgeB[1]) {
                    edgeB[1] = tri[dominateAxis];
                }
            }
        }

        // The overlap test is inclusive, so segments that only touch count: [1,3] and [3,5] give
        // true. If every cut point was null, the interval stays [+inf, -inf] and the test is
        // false.
        return edgeA[0] <= edgeB[1] && edgeA[1] >= edgeB[0];
    }

    /**
     * Check if two coplanar triangles overlap with positive area, using the in-plane edge normals
     * of both triangles as separating axes. Triangles that only touch do not overlap.
     */
    private static boolean coplanarTrianglesOverlap(Tuple3f[] triangleA, Tuple3f[] triangleB) {
        Vector3f edge = new Vector3f();
        Vector3f other = new Vector3f();
        Vector3f normal = new Vector3f();
        edge.sub(triangleA[1], triangleA[0]);
        other.sub(triangleA[2], triangleA[0]);
        normal.cross(edge, other);

        Vector3f axis = new Vector3f();
        Tuple3f[][] triangles = new Tuple3f[][]{triangleA, triangleB};
        for (Tuple3f[] triangle : triangles) {
            for (int i = 0; i < 3; i++) {
                edge.sub(triangle[(i + 1) % 3], triangle[i]);
                axis.cross(edge, normal);
                float minA = Float.POSITIVE_INFINITY, maxA = Float.NEGATIVE_INFINITY;
                float minB = Float.POSITIVE_INFINITY, maxB = Float.NEGATIVE_INFINITY;
                for (int k = 0; k < 3; k++) {
                    float a = TupleUtil.dot(axis, triangleA[k]);
                    float b = TupleUtil.dot(axis, triangleB[k]);
                    minA = Math.min(minA, a);
                    maxA = Math.max(maxA, a);
                    minB = Math.min(minB, b);
                    maxB = Math.max(maxB, b);
                }
                if (!segmentsOverlap(minA, maxA, minB, maxB)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Check if a shape, defined by a set of points, intersects or is full inside a set of plane definitions.
     * <p/>
     * If the given type is FULL, the method stops as soon as it has found one point inside the planes and one
     * point outside the planes, since that tells the shape is partly inside. If the given type is PARTLY, the
     * method stops at the first point inside the planes.
     *
     * @param type   if FULL then shape is test is fully inside the provided planes.
     * @param points a set of points defining a shape
     * @param planes a set of planes defined by their normals and the distance from the plane to origo of space.
     * @return a type defined by the belongs to type intersection or IntersectionType.NONE if points falls outside the
     *         planes.
     */
    public static IntersectionType shapeCoordsIntersectsPlanes(IntersectionType type, List<? extends Tuple3f> points,
                                                               Tuple4f[] planes) {
        if (points == null || planes == null) {
            return IntersectionType.NONE;
        }

        // full starts true and is cleared by any outside point; none is set by any inside point.
        // With an empty points list, a FULL request returns FULL and any other type returns NONE.
        boolean full = true;
        boolean none = false;
        for (int i = 0; i < points.size(); i++) {
            if (type == IntersectionType.FULL &&
                !pointInsidePlanes(points.get(i), planes)) {
                full = false;
            }

            if (pointInsidePlanes(points.get(i), planes)) {
                none = true;
            }

            // For FULL, the loop stops once both an inside and an outside point were seen, which
            // means PARTLY. For PARTLY, it stops at the first inside point. For any other
            // requested type, every point is visited.
            if ((type == IntersectionType.FULL && !full && none)
                || (type == IntersectionType.PARTLY && none)) {
                break;
            }
        }

        // full is only tracked when FULL is requested
        if (type == IntersectionType.FULL && full) {
            return IntersectionType.FULL;
        }

        // Any inside point yields PARTLY, including under a FULL request that failed.
        if (none) {
            return IntersectionType.PARTLY;
        }

        return IntersectionType.NONE;
    }

    /**
     * Check if a shape, defined by a set of points, intersects or is full inside a set of plane definitions. If no
     * point of the shape is found inside the planes, the method falls back to a convex shape intersection test
     * between the original points and the points.
     *
     * @param shapeFilter a shape filter possible to be IntersectionType.FULL or IntersectionType.PARTLY, passed on
     *                    to shapeCoordsIntersectsPlanes
     * @param origPoints  the "original" points
     * @param points      a set of points defining a shape
     * @param planes      a set of planes defined by their normals and the distance from the plane to origo of space.
     * @return and IntersectionType object belongs to class defined by a {@link IntersectionType}
     */
    public static IntersectionType convexShapeIntersectsPlanes(IntersectionType shapeFilter,
                                                               List<? extends Tuple3f> origPoints,
                                                               List<? extends Tuple3f> points,
                                                               Tuple4f[] planes) {
        if (points != null && planes != null) {
            // Only a NONE result from the point test falls through to the Minkowski test, which
            // returns PARTLY or NONE but never FULL.
            IntersectionType type = shapeCoordsIntersectsPlanes(shapeFilter, points, planes);
            if (type != IntersectionType.NONE) {
                return type;
            }
        }

        // This is also reached when points or planes are null; convexShapesIntersects returns NONE
        // for a null list.
        return convexShapesIntersects(origPoints, points);
    }

    /**
     * Determines the type of intersection, if any, between two shapes defined by two lists of points.
     */
    public static IntersectionType convexShapesIntersects(List<? extends Tuple3f> origPoints,
                                                          List<? extends Tuple3f> points) {
        // Two convex point sets overlap exactly when the origin lies in their Minkowski
        // difference. The bounding box of the difference is checked first because it is cheaper
        // than building a hull.
        if (origPoints == null || points == null) {
            return IntersectionType.NONE;
        }

        // =======================================
        // Accelerated check with bounding boxes
        // --------------------------------------->
        MinkowskiDifference minkowski = new MinkowskiDifference(origPoints, points);
        Point3f[] mbbs = minkowski.getBoundingBox();
        if (mbbs == null || mbbs.length != 2) {
            return IntersectionType.NONE;
        }

        // should not be possible
        Point3f mbbMin = mbbs[0];
        Point3f mbbMax = mbbs[1];
        if (mbbMin == null || mbbMax == null) {
            return IntersectionType.NONE;
        }

        Point3f origo = new Point3f(0, 0, 0);
        // The test is strict: an origin on the box boundary means the shapes at most touch, so
        // NONE is returned without building the hull.
        if (!pointInsideBoundingBox(origo, mbbMin, mbbMax)) {
            return IntersectionType.NONE;
        }
        // =======================================
        // <-----------------------------------------

        List<Point3f> difference = minkowski.getPoints();
        Point3f[] pointArray = difference.toArray(new Point3f[difference.size()]);

        // pointInsidePlanes treats positive values as outside, so the hull planes must evaluate
        // positive outside the hull. A point on a hull plane counts as inside.
        Point4f[] planes = new ConvexHull(pointArray).getPlanes();
        if (planes != null && pointInsidePlanes(origo, planes)) {
            return IntersectionType.PARTLY;
        }

        return IntersectionType.NONE;
    }

    /**
     * Determines the type of intersection, if any, between two shapes defined by two lists of points. The intersection
     * test also acknowledges adjacent shapes.
     */
    public static IntersectionType convexShapesIntersectsOrAreAdjacent(List<? extends Tuple3f> origPoints,
                                                                       List<? extends Tuple3f> points) {
        // This matches convexShapesIntersects except for the inclusive box test below.
        if (origPoints == null || points == null) {
            return IntersectionType.NONE;
        }

        // =======================================
        // Accelerated check with bounding boxes
        // --------------------------------------->
        MinkowskiDifference minkowski = new MinkowskiDifference(origPoints, points);
        Point3f[] mbbs = minkowski.getBoundingBox();
        if (mbbs == null || mbbs.length != 2) {
            return IntersectionType.NONE;
        }

        // should not be possible
        Point3f mbbMin = mbbs[0];
        Point3f mbbMax = mbbs[1];
        if (mbbMin == null || mbbMax == null) {
            return IntersectionType.NONE;
        }

        Point3f origo = new Point3f(0, 0, 0);
        // The test is inclusive, so an origin on the box boundary, meaning the shapes touch, still
        // reaches the hull test, which also counts on-plane points as inside.
        if (!pointInsideBoundingBoxOrOnEdge(origo, mbbMin, mbbMax)) {
            return IntersectionType.NONE;
        }
        // =======================================
        // <-----------------------------------------

        List<Point3f> difference = minkowski.getPoints();
        Point3f[] pointArray = difference.toArray(new Point3f[difference.size()]);

        Point4f[] planes = new ConvexHull(pointArray).getPlanes();
        if (planes != null && pointInsidePlanes(origo, planes)) {
            return IntersectionType.PARTLY;
        }

        return IntersectionType.NONE;
    }

    /**
     * Check if a shape, defined by a a set of points and indices, intersects a set of planes. If no point of the
     * shape is found inside the planes, every triangle of the original shape is tested against every triangle
     * of the shape.
     * <p/>
     * <strong>Warning</strong> this method is associated with very high complexity (that is
     * high computation costs).
     *
     * @param shapeFilter a shape filter possible to be IntersectionType.FULL or IntersectionType.PARTLY, passed on
     *                    to shapeCoordsIntersectsPlanes
     * @param origPoints  the "original" points
     * @param origIndices the "original" indices, three per triangle
     * @param points      a set of points of arbitrary shape where ever triangle can be mapped by three co-sequence
     *                    indices defined in indices field
     * @param indices     an set of indices grouping the tuples together
     * @param planes      a set of planes
     * @return an IntersectionType that describes the type of the intersection. If type == NONE, then there is not
     *         intersection, if PARTLY then the shape intersects at least one of the set of planes, and if FULL the
     *         the points and indices is fully inside a set of planes.
     */
    public static IntersectionType shapeIntersectsPlanes(IntersectionType shapeFilter,
                                                         List<? extends Tuple3f> origPoints, int[] origIndices,
                                                         List<? extends Tuple3f> points, int[] indices,
                                                         Tuple4f[] planes) {
        if (points != null && planes != null) {
            IntersectionType type = shapeCoordsIntersectsPlanes(shapeFilter, points, planes);
            if (type != IntersectionType.NONE) {
                return type;
            }
        }

        // Each index array holds three indices per triangle. An index outside its list makes
        // List.get throw IndexOutOfBoundsException.
        if (origPoints == null || origIndices == null || points == null || indices == null ||
            origPoints.size() < 3 || points.size() < 3 || origIndices.length % 3 != 0 ||
            indices.length % 3 != 0) {
            return IntersectionType.NONE;
        }

        // These arrays are reused for every triangle pair; triangleTriangleIntersection only reads
        // them.
        Tuple3f[] triA = new Tuple3f[3];
        Tuple3f[] triB = new Tuple3f[3];
        // Every original triangle is tested against every test triangle with no bounding-box
        // prefilter: 100 and 200 triangles give 20,000 exact tests.
        for (int i = 0; i < origIndices.length; i += 3) {
            triA[0] = origPoints.get(origIndices[i + 0]);
            triA[1] = origPoints.get(origIndices[i + 1]);
            triA[2] = origPoints.get(origIndices[i + 2]);

            for (int j = 0; j < indices.length; j += 3) {
                triB[0] = points.get(indices[j + 0]);
                triB[1] = points.get(indices[j + 1]);
                triB[2] = points.get(indices[j + 2]);

                if (triangleTriangleIntersection(triA, triB)) {
                    return IntersectionType.PARTLY;
                }
            }
        }

        return IntersectionType.NONE;
    }

    /**
     * Check intersection and non-intersection between two shapes defined as a list of vertices and a index ordering
     * of the vertices.
     *
     * @param origPoints the "original" points
     * @param origIndices the "original" indices
     * @param points the test points
     * @param indices the test indices
     * @return true if the two shapes intersects in one or more points and false if otherwise
     */
    public static boolean shapesIntersects(List<? extends Tuple3f> origPoints, int[] origIndices,
                                           List<? extends Tuple3f> points, int[] indices) {
        if (origPoints == null || origIndices == null || points == null || indices == null ||
            origPoints.size() < 3 || points.size() < 3 || origIndices.length % 3 != 0 ||
            indices.length % 3 != 0) {
            return false;
        }

        // Bounding boxes of the test triangles are built once here rather than once per original
        // triangle. Index 0 is used as the minimum corner and index 1 as the maximum.
        Point3f[][] unpackedBoundingVolumes = new Point3f[indices.length / 3][];
        for (int i = 0; i < indices.length; i += 3) {
            Tuple3f[] triangle = new Tuple3f[3];
            triangle[0] = points.get(indices[i]);
            triangle[1] = points.get(indices[i + 1]);
            triangle[2] = points.get(indices[i + 2]);
            unpackedBoundingVolumes[i / 3] = TupleUtil.getBoundingBox(triangle);
        }

        Tuple3f[] triA = new Tuple3f[3];
        Tuple3f[] triB = new Tuple3f[3];
        for (int i = 0; i < origIndices.length; i += 3) {
            triA[0] = origPoints.get(origIndices[i + 0]);
            triA[1] = origPoints.get(origIndices[i + 1]);
            triA[2] = origPoints.get(origIndices[i + 2]);

            Point3f[] boundingVolA = TupleUtil.getBoundingBox(triA);

            for (int j = 0; j < indices.length; j += 3) {
                triB[0] = points.get(indices[j + 0]);
                triB[1] = points.get(indices[j + 1]);
                triB[2] = points.get(indices[j + 2]);

                Point3f[] boundingVolB = unpackedBoundingVolumes[j / 3];

                // The box overlap is inclusive, so triangles whose boxes only touch still get the
                // exact test.
                if (boundingVolA[0].x <= boundingVolB[1].x &&
                    boundingVolA[1].x >= boundingVolB[0].x &&
                    boundingVolA[0].y <= boundingVolB[1].y &&
                    boundingVolA[1].y >= boundingVolB[0].y &&
                    boundingVolA[0].z <= boundingVolB[1].z &&
                    boundingVolA[1].z >= boundingVolB[0].z) {

                    if (triangleTriangleIntersection(triA, triB)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Casts a ray from a fixed point along the x axis against every face of a test box and prints
     * whether each face is hit.
     *
     * @param args commandline arguments, which will be ignored in this test case
     */
    public static void main(String[] args) {
        float[] tmpPoints = new float[]{1.0f, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f, -1.0f, 1.0f, 1.0f,
                                        -1.0f, 0.0f, 1.0f, -1.0f, 0.0f, -1.0f, -1.0f, 1.0f, -1.0f,
                                        1.0f, 1.0f, -1.0f, 1.0f, 0.0f, -1.0f};

        // Twelve triangles, two per face, index eight vertices of three floats each in tmpPoints.
        // The box spans x and z from -1 to 1 and y from 0 to 1.
        int[] indices = new int[]{0, 1, 2, 0, 2, 3,
                                  4, 5, 6, 4, 6, 7,
                                  7, 6, 1, 7, 1, 0,
                                  3, 2, 5, 3, 5, 4,
                                  1, 6, 5, 1, 5, 2,
                                  3, 4, 7, 3, 7, 0};

        // The x = 1 face is split along the diagonal from vertex 7 (1, 0, -1) to vertex 1 (1, 1,
        // 1), where z = 2y - 1. A hit at y = 0.5, z = 0 would lie on that shared edge, and both
        // triangles would reject it. At y = 0.5001 the diagonal has z = 0.0002, so the hit (1,
        // 0.5001, 0.001) lies inside triangle 7, 1, 0 only.
        Point3f origo = new Point3f(0.001f, 0.5001f, 0.001f);
        // Along +x, the y = 0, y = 1 and z = ±1 faces are parallel (zero denominator), and the x =
        // -1 face is behind the origin, so only one line should print true.
        Vector3f vector = new Vector3f(1.0f, 0.0f, 0.0f);

        // go through all faces (that is three points at a time)
        for (int face = 0; face < indices.length; face += 3) {

            // unpack points in tmp. array, to more easy way to test
            // with Tuple3f here
            Point3f pointA = new Point3f(tmpPoints[indices[face + 0] * 3],
                                         tmpPoints[indices[face + 0] * 3 + 1],
                                         tmpPoints[indices[face + 0] * 3 + 2]);
            Point3f pointB = new Point3f(tmpPoints[indices[face + 1] * 3],
                                         tmpPoints[indices[face + 1] * 3 + 1],
                                         tmpPoints[indices[face + 1] * 3 + 2]);
            Point3f pointC = new Point3f(tmpPoints[indices[face + 2] * 3],
                                         tmpPoints[indices[face + 2] * 3 + 1],
                                         tmpPoints[indices[face + 2] * 3 + 2]);

            boolean  i = rayTriangleIntersection(new Point3f[]{pointA, pointB, pointC}, origo, vector);
            System.out.println("intersection = " + i);
        }
    }
}
