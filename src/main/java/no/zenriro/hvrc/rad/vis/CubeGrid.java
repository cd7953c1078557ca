package no.zenriro.hvrc.rad.vis;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.vecmath.Point3i;

/**
 * Grid of cubes of about the given sample size, sampled at the cube centres: a side of 10 with
 * sample size 1 gives 10 samples.
 */
public class CubeGrid extends RadiationGrid {

    public CubeGrid(Vec3 lower, Vec3 upper, Vec3 sampleSize, Mat4 localToWorld) {
        super(lower, upper, new Point3i(count(upper.x - lower.x, sampleSize.x), count(upper.y - lower.y, sampleSize.y),
                count(upper.z - lower.z, sampleSize.z)), localToWorld);
    }

    private static int count(float size, float sample) {
        return sample > 0 ? Math.max(1, Math.round(Math.abs(size) / sample)) : 1;
    }

    @Override
    public Point3i getSampleCounts() {
        return new Point3i(cellCounts);
    }

    @Override
    public Vec3 getSampleOrigin() {
        Vec3 d = getCellSize3();
        return new Vec3(lower.x + d.x / 2, lower.y + d.y / 2, lower.z + d.z / 2);
    }
}
