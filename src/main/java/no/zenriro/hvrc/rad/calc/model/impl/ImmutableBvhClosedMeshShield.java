package no.zenriro.hvrc.rad.calc.model.impl;

import org.jogamp.vecmath.Matrix4f;

/**
 * A closed mesh shield that carries a bounding volume hierarchy over its triangles, in the same
 * local space as the mesh.
 */
public class ImmutableBvhClosedMeshShield extends ImmutableClosedMeshShield {

    private final ImmutableBvhNode bvhRoot;

    public ImmutableBvhClosedMeshShield(String material, boolean useBuildup, float[] coords, int[] indices, Matrix4f localToWorld, ImmutableBvhNode bvhRoot) {
        super(material, useBuildup, coords, indices, localToWorld);
        this.bvhRoot = bvhRoot;
    }

    /**
     * Null when the mesh has no hierarchy (e.g. before a model is loaded).
     */
    public ImmutableBvhNode getBvhRoot() {
        return bvhRoot;
    }

    /**
     * A box { min x, y, z, max x, y, z } holding either two children or, in a leaf, the numbers
     * of its triangles (triangle t uses indices 3t, 3t+1 and 3t+2).
     */
    public static class ImmutableBvhNode {

        public final float[] minMax;
        public final ImmutableBvhNode left;
        public final ImmutableBvhNode right;
        public final int[] triangles;

        public ImmutableBvhNode(float[] minMax, ImmutableBvhNode left, ImmutableBvhNode right, int[] triangles) {
            this.minMax = minMax;
            this.left = left;
            this.right = right;
            this.triangles = triangles;
        }
    }
}
