/*
 * Builds a bounding volume hierarchy over a triangle mesh given as packed vertex coordinates (x,
 * y, z per vertex) and index triples. The public method computes each triangle's centre once, then
 * hands a shared permutation array to a recursive builder. The builder sorts its own slice of that
 * array and splits it in half. Leaves keep original triangle numbers, so callers can look
 * triangles up in indices.
 */
package no.zenriro.hvrc.rad.dosim.utils;

import java.util.Arrays;

import no.zenriro.hvrc.rad.calc.model.impl.ImmutableBvhClosedMeshShield.ImmutableBvhNode;

/**
 * Bounding volume hierarchies over triangle meshes.
 */
public class BvhUtils {
    private static final int LEAF_SIZE = 4;

    /**
     * A tree over the triangles (index triples in indices) whose leaves hold at most four
     * triangles; each node splits its triangles at the median of their centres along the longest
     * side of their bounds.
     */
    public static ImmutableBvhNode createImmutableBvhNode(float[] coords, int[] indices) {
        // Integer division drops trailing indices that do not make a whole triangle, e.g. 10
        // indices give 3 triangles.
        int n = indices.length / 3;
        // Boxed so Arrays.sort can take a comparator over a sub-range; it starts as the identity
        // order.
        Integer[] order = new Integer[n];
        float[] centers = new float[3 * n];
        for (int t = 0; t < n; t++) {
            order[t] = t;
            for (int a = 0; a < 3; a++) {
                // Vertex v's coordinate on axis a lies at 3 * v + a, so this is the mean of the
                // three vertices per axis.
                centers[3 * t + a] = (coords[3 * indices[3 * t] + a] + coords[3 * indices[3 * t + 1] + a] + coords[3 * indices[3 * t + 2] + a]) / 3;
            }
        }
        return build(coords, indices, centers, order, 0, n);
    }

    private static ImmutableBvhNode build(float[] coords, int[] indices, float[] centers, Integer[] order, int from, int to) {
        // Holds min x, y, z then max x, y, z, starting inverted so the first vertex sets both; an
        // empty range keeps these values.
        float[] minMax = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        // Bounds of the centres alone, used only to pick the split axis; the node stores the full
        // triangle bounds.
        float[] centerBounds = minMax.clone();
        for (int i = from; i < to; i++) {
            int t = order[i];
            for (int k = 0; k < 3; k++) {
                int v = 3 * indices[3 * t + k];
                for (int a = 0; a < 3; a++) {
                    minMax[a] = Math.min(minMax[a], coords[v + a]);
                    minMax[a + 3] = Math.max(minMax[a + 3], coords[v + a]);
                }
            }
            for (int a = 0; a < 3; a++) {
                centerBounds[a] = Math.min(centerBounds[a], centers[3 * t + a]);
                centerBounds[a + 3] = Math.max(centerBounds[a + 3], centers[3 * t + a]);
            }
        }
        // This also ends the recursion for an empty mesh, giving a leaf with no triangles.
        if (to - from <= LEAF_SIZE) {
            int[] triangles = new int[to - from];
            for (int i = from; i < to; i++) {
                triangles[i - from] = order[i];
            }
            return new ImmutableBvhNode(minMax, null, null, triangles);
        }
        // Picks the axis with the widest spread of centres; the strict comparison keeps the lower
        // axis on a tie.
        int axis = 0;
        for (int a = 1; a < 3; a++) {
            if (centerBounds[a + 3] - centerBounds[a] > centerBounds[axis + 3] - centerBounds[axis]) {
                axis = a;
            }
        }
        final int sortAxis = axis;
        // Only this node's slice is sorted, and the two children work on disjoint halves of the
        // same array, so the recursion reorders order in place without overlap.
        Arrays.sort(order, from, to, (p, q) -> Float.compare(centers[3 * p + sortAxis], centers[3 * q + sortAxis]));
        // For 9 triangles in [0, 9), mid is 4, so the children get 4 and 5; since a split only
        // happens above four triangles, both halves are non-empty.
        int mid = (from + to) / 2;
        return new ImmutableBvhNode(minMax, build(coords, indices, centers, order, from, mid),
                build(coords, indices, centers, order, mid, to), new int[0]);
    }
}
