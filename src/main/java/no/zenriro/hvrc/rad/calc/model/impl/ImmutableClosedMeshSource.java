package no.zenriro.hvrc.rad.calc.model.impl;

import org.jogamp.vecmath.Matrix4f;

/**
 * A source spread through the volume inside a closed triangle mesh, placed by a local-to-world
 * matrix. The arrays are shared, not copied, and must not be changed.
 */
public class ImmutableClosedMeshSource extends ImmutableSource {

    private final float[] coords;
    private final int[] indices;
    private final Matrix4f localToWorld;

    public ImmutableClosedMeshSource(int id, ImutableActivities activities, ImutableShielding shielding, float[] coords, int[] indices, Matrix4f localToWorld) {
        super(id, activities, shielding);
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

    @Override
    public ImmutableSource setActivities(ImutableActivities activities) {
        return new ImmutableClosedMeshSource(getId(), activities, getShielding(), coords, indices, localToWorld);
    }
}
