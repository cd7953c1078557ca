/*
 * Builds a CubeGrid over the box centre ± size/2, sampled in cubes with edge sampleSize. It is
 * placed by the world transform, or by a fresh Mat4 without one.
 */
package no.zenriro.hvrc.vreng.radiation;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.rad.vis.CubeGrid;
import no.zenriro.hvrc.rad.vis.RadiationGrid;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.sg.Transform;

/**
 * @see CubeGrid
 */
@I18N
public class VisualisationGrid extends VisualisationGridBase {
    public final Property<Vec3> center = addObjectProperty("Center", new Vec3());
    public final Property<Vec3> size = addObjectProperty("Size", new Vec3(10, 5, 10));
    public final Property<Float> sampleSize = addObjectProperty("SampleSize", 1f);

    {
        // Keeps the sample edge at 0.01 or more. With the default size 10 × 5 × 10 and sample 1,
        // the box spans 10, 5 and 10 sample edges per axis.
        sampleSize.clamp(0.01f, Float.MAX_VALUE);
    }

    @Override
    public RadiationGrid get() {
        Transform transform = getTransform();
        Mat4 mat4 = transform != null ? transform.getWorldTransform() : new Mat4();
        Vec3 lower = new Vec3(size.get()).scale_(-0.5f).add_(center.get());
        Vec3 upper = new Vec3(size.get()).scale_(0.5f).add_(center.get());
        Vec3 sample = new Vec3(sampleSize.get(), sampleSize.get(), sampleSize.get());
        return new CubeGrid(lower, upper, sample, mat4);
    }
}
