package no.zenriro.hvrc.rad.vis.cloud;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import no.zenriro.hvrc.rad.vis.ColorRamp;
import no.zenriro.hvrc.rad.vis.RadiationGrid;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.vecmath.Color4f;
import org.jogamp.vecmath.Point3i;

/**
 * Point clouds around the hot spots (local maxima within the ramp) of a sampled field. Points
 * scatter around a hot spot normally distributed, or on shells a fixed step apart, and keep the
 * colour of the field where they land; points below the ramp are dropped.
 */
public class GaussianPointCloudMesh {

    public static class Hotspot {
        public final Vec3 position;
        public final float value;
        public float[] coords = new float[0];
        public float[] colors = new float[0];

        public Hotspot(Vec3 position, float value) {
            this.position = position;
            this.value = value;
        }
    }

    /**
     * Samples above the first ramp level that no neighbour exceeds, strongest first, at most
     * maxCount.
     */
    public static List<Hotspot> findHotspots(RadiationGrid grid, ColorRamp ramp, float[] values, int maxCount) {
        Point3i n = grid.getSampleCounts();
        Vec3 o = grid.getSampleOrigin(), d = grid.getCellSize3();
        List<Hotspot> result = new ArrayList<>();
        for (int k = 0; k < n.z; k++) {
            for (int j = 0; j < n.y; j++) {
                for (int i = 0; i < n.x; i++) {
                    float v = values[grid.getSampleIndex(i, j, k)];
                    if (ramp.getLevelIndex(v) < 0 || !isMaximum(grid, values, n, i, j, k, v)) {
                        continue;
                    }
                    result.add(new Hotspot(new Vec3(o.x + i * d.x, o.y + j * d.y, o.z + k * d.z), v));
                }
            }
        }
        result.sort((a, b) -> Float.compare(b.value, a.value));
        return result.size() > maxCount ? new ArrayList<>(result.subList(0, maxCount)) : result;
    }

    private static boolean isMaximum(RadiationGrid grid, float[] values, Point3i n, int i, int j, int k, float v) {
        for (int dk = -1; dk <= 1; dk++) {
            for (int dj = -1; dj <= 1; dj++) {
                for (int di = -1; di <= 1; di++) {
                    int a = i + di, b = j + dj, c = k + dk;
                    if ((di | dj | dk) != 0 && a >= 0 && b >= 0 && c >= 0 && a < n.x && b < n.y && c < n.z
                            && values[grid.getSampleIndex(a, b, c)] > v) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Fills the hot spot's points: count normally distributed ones with deviation std (y scaled by
     * yFlatten), or with spherical set, count points spread over shells dRadius apart out to
     * three deviations.
     */
    public static void scatter(Hotspot hotspot, RadiationGrid grid, ColorRamp ramp, float[] values, int count, float std,
            float yFlatten, float dRadius, boolean spherical, Random random) {
        float[] c = new float[3 * count];
        float[] col = new float[4 * count];
        int shells = spherical ? Math.max(1, Math.round(3 * std / Math.max(1e-3f, dRadius))) : 1;
        int kept = 0;
        for (int p = 0; p < count; p++) {
            float dx, dy, dz;
            if (spherical) {
                float r = dRadius * (1 + p % shells);
                double theta = 2 * Math.PI * random.nextDouble(), cosPhi = 2 * random.nextDouble() - 1;
                double sinPhi = Math.sqrt(1 - cosPhi * cosPhi);
                dx = (float) (r * sinPhi * Math.cos(theta));
                dy = (float) (r * cosPhi);
                dz = (float) (r * sinPhi * Math.sin(theta));
            } else {
                dx = (float) random.nextGaussian() * std;
                dy = (float) random.nextGaussian() * std;
                dz = (float) random.nextGaussian() * std;
            }
            float x = hotspot.position.x + dx, y = hotspot.position.y + dy * yFlatten, z = hotspot.position.z + dz;
            float value = grid.interpolate(values, x, y, z);
            if (ramp.getLevelIndex(value) < 0) {
                continue;
            }
            Color4f color = ramp.getInterpolatedColorWithAlpha(value);
            c[3 * kept] = x;
            c[3 * kept + 1] = y;
            c[3 * kept + 2] = z;
            col[4 * kept] = color.x;
            col[4 * kept + 1] = color.y;
            col[4 * kept + 2] = color.z;
            col[4 * kept + 3] = 1;
            kept++;
        }
        hotspot.coords = java.util.Arrays.copyOf(c, 3 * kept);
        hotspot.colors = java.util.Arrays.copyOf(col, 4 * kept);
    }
}
