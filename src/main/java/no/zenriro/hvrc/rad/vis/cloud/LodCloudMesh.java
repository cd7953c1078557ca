/*
 * Builds a point cloud by rejection sampling: uniform random positions in the grid's box are
 * interpolated on the field and kept with a chance that grows with the value's ramp level, and,
 * when minCellSize is positive, only if no earlier point fell in the same cell. Kept points are
 * written in the order found and trimmed to that count, giving flat xyz and RGBA arrays that
 * LodCloud turns into its distance levels.
 */
package no.zenriro.hvrc.rad.vis.cloud;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import no.zenriro.hvrc.rad.vis.ColorRamp;
import no.zenriro.hvrc.rad.vis.GeometryParameters;
import no.zenriro.hvrc.rad.vis.RadiationGrid;
import no.zenriro.hvrc.rad.vis.progress.PollableProgressTree;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.vecmath.Color4f;

/**
 * Random points in a grid's box, denser where the field is in a higher ramp level and absent
 * below the ramp, at most one per cube of minCellSize. Points are in random order, so any prefix
 * is an even thinning of the whole cloud.
 */
public class LodCloudMesh {
    public final float[] coords;
    public final float[] colors;
    public final Vec3 lower;
    public final Vec3 upper;

    public LodCloudMesh(GeometryParameters params, int maxPoints, float minCellSize, PollableProgressTree progress) {
        // The fixed seed of 1 makes the same grid, ramp and values give the same cloud on every
        // build.
        this(params.grid, params.colorRamp, params.calculator.getRadiation(progress, params.grid.createWorldCoordsRef()),
                maxPoints, minCellSize, new Random(1));
    }

    public LodCloudMesh(RadiationGrid grid, ColorRamp ramp, float[] values, int maxPoints, float minCellSize, Random random) {
        lower = grid.getLower();
        upper = grid.getUpper();
        // A negative maxPoints gives empty buffers, and the loop below then runs zero times.
        float[] c = new float[3 * Math.max(0, maxPoints)];
        float[] col = new float[4 * Math.max(0, maxPoints)];
        Set<Long> taken = new HashSet<>();
        int count = 0;
        // Attempts are capped at twenty per wanted point, so a mostly empty field or a fully taken
        // cell grid ends the loop; for 1000 points at most 20000 positions are tried.
        for (int attempt = 0; attempt < 20 * maxPoints && count < maxPoints; attempt++) {
            float x = lower.x + random.nextFloat() * (upper.x - lower.x);
            float y = lower.y + random.nextFloat() * (upper.y - lower.y);
            float z = lower.z + random.nextFloat() * (upper.z - lower.z);
            float value = grid.interpolate(values, x, y, z);
            int level = ramp.getLevelIndex(value);
            // A negative level drops the point; otherwise it is kept with chance (level + 1) /
            // levelCount, so with 8 levels a value in level 1 passes about a quarter of the time
            // and one in level 7 always.
            if (level < 0 || random.nextFloat() * ramp.getLevelCount() > level + 1) {
                continue;
            }
            if (minCellSize > 0) {
                // The key mixes the three integer cell indices with large multipliers and XOR; a
                // cell counts as taken once its key is in the set.
                long key = ((long) Math.floor(x / minCellSize) * 73856093L) ^ ((long) Math.floor(y / minCellSize) * 19349663L)
                        ^ ((long) Math.floor(z / minCellSize) * 83492791L);
                if (!taken.add(key)) {
                    continue;
                }
            }
            Color4f color = ramp.getInterpolatedColorWithAlpha(value);
            c[3 * count] = x;
            c[3 * count + 1] = y;
            c[3 * count + 2] = z;
            col[4 * count] = color.x;
            col[4 * count + 1] = color.y;
            col[4 * count + 2] = color.z;
            // Alpha is stored as 1 and only the ramp's RGB is used; LodCloud.createPoints scales
            // this alpha per layer.
            col[4 * count + 3] = 1;
            count++;
        }
        // Trims the buffers to the points actually kept.
        coords = java.util.Arrays.copyOf(c, 3 * count);
        colors = java.util.Arrays.copyOf(col, 4 * count);
    }
}
