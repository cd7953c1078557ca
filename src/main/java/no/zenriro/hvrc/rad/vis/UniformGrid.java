package no.zenriro.hvrc.rad.vis;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.vecmath.Point3i;

/**
 * Grid sampled at the cell corners: n cells along an axis give n + 1 samples, the first on the
 * lower side and the last on the upper side.
 */
public class UniformGrid extends RadiationGrid {

    public UniformGrid(Vec3 lower, Vec3 upper, Point3i cellCounts) {
        this(lower, upper, cellCounts, new Mat4());
    }

    public UniformGrid(Vec3 lower, Vec3 upper, Point3i cellCounts, Mat4 localToWorld) {
        super(lower, upper, cellCounts, localToWorld);
    }

    @Override
    public Point3i getSampleCounts() {
        return new Point3i(cellCounts.x + 1, cellCounts.y + 1, cellCounts.z + 1);
    }

    @Override
    public Vec3 getSampleOrigin() {
        return new Vec3(lower);
    }
}
