/*
 * Builds a planar slice: a grid of points at the chosen fraction along one axis is mapped to world
 * space, the calculator is sampled there, and each grid square is split into two triangles whose
 * corner values Isolines turns into bands or lines. The output stays in grid-local coordinates.
 * The setters take effect only on the next updateGeometry, which builds new geometry and swaps
 * both fields at its end, so getTriangles and getLines return the earlier result until then; clear
 * replaces both with empty geometry.
 */
package no.zenriro.hvrc.rad.vis.marchingsquare;

import no.zenriro.hvrc.rad.vis.GeometryParameters;
import no.zenriro.hvrc.rad.vis.RadiationGrid;
import no.zenriro.hvrc.rad.vis.isolines.Isolines;
import no.zenriro.hvrc.rad.vis.progress.PollableProgressTree;
import no.zenriro.hvrc.rad.vis.util.ColoredGeometry;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.vecmath.Matrix4f;
import org.jogamp.vecmath.Point3i;

/**
 * A plane through a grid, across one axis, coloured by the field: filled bands between the ramp
 * levels, or isolines at the levels. The plane sits at a fraction y (0 at the grid's lower side,
 * 1 at its upper side) along the axis and uses the grid's sample spacing.
 */
public class MarchingSquare {
    private int axis;
    private boolean filled = true;
    /**
     * A fraction along the slice axis, not a coordinate; see the class comment.
     */
    private float y = 0.5f;
    private ColoredGeometry triangles = new ColoredGeometry(3, false);
    private ColoredGeometry lines = new ColoredGeometry(2, false);

    /**
     * @param axis the ordinal of Isolines.AXIS: 0 = x, 1 = y, 2 = z
     */
    public MarchingSquare(int axis) {
        this.axis = axis;
    }

    public void setAxis(int axis) {
        this.axis = axis;
    }

    public void setFilled(boolean filled) {
        this.filled = filled;
    }

    public void setY(float y) {
        this.y = y;
    }

    public ColoredGeometry getTriangles() {
        return triangles;
    }

    public ColoredGeometry getLines() {
        return lines;
    }

    public void clear() {
        triangles = new ColoredGeometry(3, false);
        lines = new ColoredGeometry(2, false);
    }

    /**
     * Samples the calculator on the plane and builds the bands or lines in the grid's local space.
     */
    public void updateGeometry(GeometryParameters params, PollableProgressTree progress) {
        RadiationGrid grid = params.grid;
        // u and v are the other two axes in cyclic order; for axis 2 (z) they are x then y.
        int u = (axis + 1) % 3, v = (axis + 2) % 3;
        Point3i n3 = grid.getSampleCounts();
        int[] n = {n3.x, n3.y, n3.z};
        float[] o = toArray(grid.getSampleOrigin()), d = toArray(grid.getCellSize3());
        float[] lo = toArray(grid.getLower()), hi = toArray(grid.getUpper());
        // With lo = -2, hi = 4 and y = 0.5 the plane lies at 1; it is not snapped to a sample
        // layer, and a y outside 0..1 puts it outside the box.
        float position = lo[axis] + y * (hi[axis] - lo[axis]);
        int nu = n[u], nv = n[v];
        // Plane points are stored row by row with u varying fastest, point (i, j) at index j * nu
        // + i, the same order the values come back in.
        float[] local = new float[3 * nu * nv];
        for (int j = 0; j < nv; j++) {
            for (int i = 0; i < nu; i++) {
                int p = 3 * (j * nu + i);
                local[p + axis] = position;
                local[p + u] = o[u] + i * d[u];
                local[p + v] = o[v] + j * d[v];
            }
        }
        Matrix4f m = grid.getLocalToWorld().getMatrix4f();
        float[] world = new float[local.length];
        for (int p = 0; p < local.length; p += 3) {
            // Applies the matrix as an affine map to (x, y, z, 1); its bottom row is not used, so
            // there is no divide by w.
            world[p] = m.m00 * local[p] + m.m01 * local[p + 1] + m.m02 * local[p + 2] + m.m03;
            world[p + 1] = m.m10 * local[p] + m.m11 * local[p + 1] + m.m12 * local[p + 2] + m.m13;
            world[p + 2] = m.m20 * local[p] + m.m21 * local[p + 1] + m.m22 * local[p + 2] + m.m23;
        }
        float[] values = params.calculator.getRadiation(progress, world);
        ColoredGeometry tri = new ColoredGeometry(3, false), lin = new ColoredGeometry(2, false);
        float[] p = new float[9], val = new float[3];
        for (int j = 0; j + 1 < nv; j++) {
            for (int i = 0; i + 1 < nu; i++) {
                // The square's corners are a (i, j), b (i + 1, j), c (i + 1, j + 1) and e (i, j +
                // 1), split along a-c; with nu = 4, i = 1 and j = 2 they are 9, 10, 14 and 13.
                int a = j * nu + i, b = a + 1, c = a + nu + 1, e = a + nu;
                for (int[] t : new int[][] {{a, b, c}, {a, c, e}}) {
                    for (int k = 0; k < 3; k++) {
                        // p and val are refilled for each triangle from the local positions and
                        // sampled values.
                        System.arraycopy(local, 3 * t[k], p, 3 * k, 3);
                        val[k] = values[t[k]];
                    }
                    // Only one kind is built per update, so the other geometry comes out empty.
                    if (filled) {
                        Isolines.addBands(p, val, params.colorRamp, tri);
                    } else {
                        Isolines.addIsolines(p, val, params.colorRamp, lin);
                    }
                }
            }
        }
        // Both fields are replaced only after everything is built, so an exception from
        // getRadiation leaves the previous geometry in place.
        triangles = tri;
        lines = lin;
    }

    private static float[] toArray(Vec3 v) {
        return new float[] {v.x, v.y, v.z};
    }
}
