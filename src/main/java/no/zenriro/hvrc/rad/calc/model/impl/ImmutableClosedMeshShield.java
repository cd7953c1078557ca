package no.zenriro.hvrc.rad.calc.model.impl;

import org.jogamp.vecmath.Matrix4f;

/**
 * A shield filling the inside of a closed triangle mesh, placed by a local-to-world matrix. The
 * arrays are shared, not copied, and must not be changed.
 */
public class ImmutableClosedMeshShield extends ImmutableShield {

    private final float[] coords;
    private final int[] indices;
    private final Matrix4f localToWorld;

    public ImmutableClosedMeshShield(String material, boolean useBuildup, float[] coords, int[] indices, Matrix4f localToWorld) {
        super(material, useBuildup);
        this.coords = coords;
        this.indices = indices;
        this.localToWorld = new Matrix4f(localToWorld);
    }

    public float[] getCoords() {
        return coords;
    }

    public int[] getIndices() {
        return indices;
    }

    public Matrix4f getLocalToWorld() {
        return new Matrix4f(localToWorld);
    }
}
