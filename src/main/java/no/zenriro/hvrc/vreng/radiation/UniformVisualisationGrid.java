/*
 * Builds a UniformGrid with a fixed cell count per axis from the editable centre, size and cell
 * counts. It is placed by the component's world transform, or by a fresh Mat4 when there is no
 * transform.
 */
package no.zenriro.hvrc.vreng.radiation;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.rad.vis.RadiationGrid;
import no.zenriro.hvrc.rad.vis.UniformGrid;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.sg.Transform;

import org.jogamp.vecmath.Point3i;

/**
 * @see UniformGrid
 */
@I18N
public class UniformVisualisationGrid extends VisualisationGridBase {
    public final Property<Vec3> center = addObjectProperty("Center", new Vec3());
    public final Property<Vec3> size = addObjectProperty("Size", new Vec3(10, 5, 10));
    public final Property<Point3i> cellCounts = addObjectProperty("CellCounts", new Point3i(10, 10, 10));

    @Override
    public RadiationGrid get() {
        Transform transform = getTransform();
        Mat4 mat4 = transform != null ? transform.getWorldTransform() : new Mat4();
        // Bounds are centre ± size/2: the defaults, centre (0,0,0) and size (10,5,10), give lower
        // (-5,-2.5,-5) and upper (5,2.5,5).
        Vec3 lower = new Vec3(size.get()).scale_(-0.5f).add_(center.get());
        Vec3 upper = new Vec3(size.get()).scale_(0.5f).add_(center.get());
        return new UniformGrid(lower, upper, cellCounts.get(), mat4);
    }
}
