/*
 * Models a prism whose bottom face is a 2D polygon laid in the x–z plane at y = 0 and whose top
 * face is the same polygon raised to the set height. It answers volume, point-containment and
 * shape-intersection queries in world space. Each query that needs geometry first calls update,
 * which rebuilds the world-space corner points, a triangle index list and the bounding planes from
 * the current area, height and world transform. Setters therefore take effect on the next query.
 * Volume comes straight from the polygon area and needs no rebuild.
 */
package no.zenriro.hvrc.measure.volume;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import no.zenriro.hvrc.measure.area.PolygonArea;
import no.zenriro.hvrc.utils.intersection.Intersection;
import no.zenriro.hvrc.utils.intersection.IntersectionType;
import no.zenriro.hvrc.utils.intersection.TupleUtil;

import org.jogamp.vecmath.Matrix3f;
import org.jogamp.vecmath.Matrix4f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Point4f;
import org.jogamp.vecmath.Vector3f;

/**
 * A prism volume built by extruding a polygon area along the local y axis.
 */
public class VolumeTool implements Serializable {
    private PolygonArea area = new PolygonArea();
    private float height = 1f;
    /**
     * Identity by default, so corner points stay in local coordinates until a transform is set;
     * the setter stores the given matrix object itself.
     */
    private Matrix4f worldTransform = new Matrix4f(1f, 0f, 0f, 0f,
                                                   0f, 1f, 0f, 0f,
                                                   0f, 0f, 1f, 0f,
                                                   0f, 0f, 0f, 1f);

    /**
     * Cached results of the last update: planes as (a, b, c, d) with ax + by + cz + d = 0, the 2n
     * corner points (bottom ring first, then top ring), and 3 indices per triangle into those
     * points. They start empty and are left unchanged when the area is degenerate.
     */
    private Point4f[] planes = new Point4f[0];
    private Point3f[] points = new Point3f[0];
    private int[] triangleIndices = new int[0];


    public void setPolygonArea(PolygonArea area) {
        if (null == area) {
            throw new IllegalArgumentException("PolygonAraa can not be null");
        }
        this.area = area;
    }

    public PolygonArea getPolygonArea() {
        return area;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getHeight() {
        return height;
    }

    /**
     * Zero or negative height yields 0; for example, area 2.5 and height 4 give 10.
     */
    public float getVolume() {
        float volume = 0;
        if (height > 0) {
            volume = area.getArea() * height;
        }
        return volume;
    }

    public void setWorldTransform(Matrix4f worldTransform) {
        this.worldTransform = worldTransform;
    }

    public Matrix4f getWorldTransform() {
        return worldTransform;
    }

    /**
     * Rebuilds first, so the list reflects the current area, height and transform; Arrays.asList
     * wraps the cached array rather than copying it.
     */
    public List<Point4f> getPlanes() {
        update();
        return Arrays.asList(planes);
    }

    /**
     *
     * @param point - a point in world space. Size of array must be 3.
     * @return true if the point is inside 
     */
    public boolean isInside(final float[] point) {
        // A null or wrongly sized point is reported as outside rather than failing.
        if (point == null || point.length != 3) {
            return false;
        } else {
            update();
            return Intersection.pointInsidePlanes(new Point3f(point[0], point[1], point[2]), planes);
        }
    }

    /**
     * Returns NONE for a null coordinate list. Otherwise it first tests the axis-aligned bounding
     * boxes of the prism corners and of the given coordinates, and runs the plane-based shape test
     * only when they overlap, so distant shapes are rejected cheaply. The requested type and the
     * caller's indices are passed through unchanged.
     */
    public IntersectionType intersects(final IntersectionType type, final List<Point3f> coords, final int[] indices) {
        if (coords == null) {
            return IntersectionType.NONE;
        }
        update();
        final Point3f[] pBoxes = TupleUtil.getBoundingBox(points);
        final Point3f[] cBoxes = TupleUtil.getBoundingBox(coords.toArray(new Point3f[coords.size()]));

        IntersectionType isIntersected = IntersectionType.NONE;
        if (Intersection.boundingBoxesIntersects(pBoxes[0], pBoxes[1], cBoxes[0], cBoxes[1])) {
            isIntersected = Intersection.shapeIntersectsPlanes(type, Arrays.asList(points), triangleIndices, coords, indices, planes);
        }

        return isIntersected;
    }

    private void update() {
        // A degenerate polygon keeps the previous points, indices and planes, so queries then use
        // the last shape that was built, or empty arrays if none was.
        if (area.isDegenerate()) {
            return;
        }
        points = createPointsInWorldSpace();
        // Half the corner count is the polygon's vertex count n, which both the index builder and
        // the plane builder need.
        final int length = points.length / 2;
        triangleIndices = createIndices(length);
        planes = createPlanes(points, length);
    }

    private Point3f[] createPointsInWorldSpace() {
        final float[][] verts = area.getVertices();

        // Index i (below n) is the bottom copy of polygon vertex i and index i + n is its top
        // copy; polygon (x, y) maps to world (x, z).
        final Point3f[] points = new Point3f[verts.length * 2];
        for (int i = 0; i < points.length / 2; i++) {
            points[i] = new Point3f(verts[i][0], 0f, verts[i][1]);
        }

        int n = 0;
        for (int i = points.length / 2; i < points.length; i++) {
            points[i] = new Point3f(verts[n][0], getHeight(), verts[n][1]);
            n++;
        }

        // Transforming in place after both rings exist keeps local y as the extrusion axis
        // whatever the world transform is.
        for (Point3f point : points) {
            TupleUtil.transform(point, worldTransform);
        }

        return points;
    }

    private int[] createIndices(final int n) {
        // 6n indices for the 2n side triangles plus 3(n - 2) for each fan cap; for n = 4 that is
        // 24 + 6 + 6 = 36.
        final int[] indices = new int[(n * 2) * 3 + (n - 2) * 2 * 3];

        // side faces: two triangles per polygon edge
        int i = 0;
        int l = 0;
        // Edge i gives triangles (i, i+n, i+n+1) and (i+n+1, i+n, i+1), with the last edge
        // wrapping to n and 0; for n = 4, i = 3 gives (3, 7, 4) and (4, 7, 0). l records where the
        // caps start.
        for (int k = 0; k < (n * 2) * 3; k += 6) {
            indices[k + 1] = i + n;
            indices[k] = i;
            if (i < n - 1) {
                indices[k + 2] = i + n + 1;
            } else {
                indices[k + 2] = n;
            }

            indices[k + 3] = indices[k + 2];
            indices[k + 4] = indices[k + 1];
            if (i < n - 1) {
                indices[k + 5] = i + 1;
            } else {
                indices[k + 5] = 0;
            }

            i++;
            l += 6;
        }

        // top cap as a fan around the first top vertex
        int j = n;
        // Top fan triangles are (n, j+1, j+2) for j from n to 2n - 3, so the last one ends at top
        // vertex 2n - 1.
        final int end = l + (n - 2) * 3;
        for (int k = l; k < end; k += 3) {
            indices[k] = n;
            indices[k + 1] = j + 1;
            indices[k + 2] = j + 2;
            j++;
            l += 3;
        }

        // bottom cap as a fan around the first bottom vertex
        j = 0;
        // The bottom fan fills the remaining 3(n - 2) slots with (0, j+1, j+2), ending at bottom
        // vertex n - 1.
        for (int k = l; k < indices.length; k += 3) {
            indices[k] = 0;
            indices[k + 1] = j + 1;
            indices[k + 2] = j + 2;
            j++;
        }

        return indices;
    }

    private Point4f[] createPlanes(final Point3f[] pointsInWorldCoords, final int n) {
        // Upper-left 3x3 of the world transform, so the cap normals follow its rotation but ignore
        // its translation.
        final Matrix3f rotation = new Matrix3f(worldTransform.m00, worldTransform.m01, worldTransform.m02,
                                               worldTransform.m10, worldTransform.m11, worldTransform.m12,
                                               worldTransform.m20, worldTransform.m21, worldTransform.m22);
        final Vector3f up = new Vector3f(0f, 1f, 0f);
        final Vector3f down = new Vector3f(0f, -1f, 0f);
        TupleUtil.transform(up, rotation);
        TupleUtil.transform(down, rotation);


        // Slot 0 holds the top cap, slot 1 the bottom cap, and slots 2 to n+1 one side plane per
        // polygon edge.
        Point4f[] planes = new Point4f[n + 2];
        Vector3f v1 = new Vector3f();
        Vector3f v2 = new Vector3f();

        // d = -(normal · point) makes each plane pass through a known corner: the first top corner
        // for the top cap, the first bottom corner for the bottom cap.
        float d = -(up.x * pointsInWorldCoords[n].x + up.y * pointsInWorldCoords[n].y + up.z * pointsInWorldCoords[n].z);
        planes[0] = new Point4f(up.x, up.y, up.z, d);

        d = -(down.x * pointsInWorldCoords[0].x + down.y * pointsInWorldCoords[0].y + down.z * pointsInWorldCoords[0].z);
        planes[1] = new Point4f(down.x, down.y, down.z, d);

        for (int k = 0; k < planes.length - 2; k++) {
            // v1 runs up the vertical edge at corner k. v2 runs from the next bottom corner back
            // to corner k, wrapping to 0 for the last edge. Their cross product is therefore
            // perpendicular to that side face; it is not normalized.
            v1.sub(pointsInWorldCoords[k + n], pointsInWorldCoords[k]);
            if (k == n - 1) {
                v2.sub(pointsInWorldCoords[k], pointsInWorldCoords[0]);
            } else {
                v2.sub(pointsInWorldCoords[k], pointsInWorldCoords[k + 1]);
            }
            Vector3f normal = TupleUtil.cross(v1, v2);
            d = -(normal.x * pointsInWorldCoords[k].x + normal.y * pointsInWorldCoords[k].y + normal.z * pointsInWorldCoords[k].z);
            planes[k + 2] = new Point4f(normal.x, normal.y, normal.z, d);
        }

        return planes;
    }

}
