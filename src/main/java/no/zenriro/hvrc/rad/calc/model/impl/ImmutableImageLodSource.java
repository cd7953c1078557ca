/*
 * A flat quad source that also holds an array of ImageLod entries. The constructor and getLods
 * each clone the array, so callers share its elements but never the stored array itself.
 */
package no.zenriro.hvrc.rad.calc.model.impl;

import no.zenriro.hvrc.rad.calc.model.ImageLodSource;

import org.jogamp.vecmath.Matrix4f;

public class ImmutableImageLodSource extends ImmutableQuadSource implements ImageLodSource {

    private final ImageLod[] lods;

    public ImmutableImageLodSource(int id, ImutableActivities activities, ImutableShielding shielding, float width, float height, Matrix4f local2world, ImageLod[] lods) {
        super(id, activities, shielding, width, height, local2world);
        this.lods = lods.clone();
    }

    @Override
    public ImageLod[] getLods() {
        return lods.clone();
    }

    @Override
    public ImmutableSource setActivities(ImutableActivities activities) {
        // The constructor clones the stored array again, so the new source does not share it with
        // this one.
        return new ImmutableImageLodSource(getId(), activities, getShielding(), getWidth(), getHeight(), getLocal2world(), lods);
    }
}
