/*
 * A width-by-height rectangle source placed in the world by a local-to-world matrix. The matrix is
 * copied on construction and again by getLocal2world, so the stored transform cannot be changed
 * from outside.
 */
package no.zenriro.hvrc.rad.calc.model.impl;

import no.zenriro.hvrc.rad.calc.model.QuadSource;

import org.jogamp.vecmath.Matrix4f;

public class ImmutableQuadSource extends ImmutableSource implements QuadSource {

    private final float width;
    private final float height;
    private final Matrix4f local2world;

    public ImmutableQuadSource(int id, ImutableActivities activities, ImutableShielding shielding, float width, float height, Matrix4f local2world) {
        super(id, activities, shielding);
        this.width = width;
        this.height = height;
        this.local2world = new Matrix4f(local2world);
    }

    @Override
    public float getWidth() {
        return width;
    }

    @Override
    public float getHeight() {
        return height;
    }

    @Override
    public Matrix4f getLocal2world() {
        return new Matrix4f(local2world);
    }

    @Override
    public ImmutableSource setActivities(ImutableActivities activities) {
        // Subclasses with more data override this, as ImmutableImageLodSource does, so that the
        // copy keeps that data and does not become a plain quad.
        return new ImmutableQuadSource(getId(), activities, getShielding(), width, height, local2world);
    }
}
