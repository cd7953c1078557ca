package no.zenriro.hvrc.rad.vis;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.vecmath.Matrix4f;
import org.jogamp.vecmath.Point3i;

/**
 * A box in a local space, split into cells, with a regular lattice of sample points where values
 * are calculated. Samples are numbered with x fastest, then y, then z. Local coordinates are what
 * the visualisations draw (they hang under the grid's transform); world coordinates are what the
 * calculators are asked for.
 */
public abstract class RadiationGrid {
    protected final Vec3 lower;
    protected final Vec3 upper;
    protected final Point3i cellCounts;
    protected final Mat4 localToWorld;
    private float[] worldCoords;

    protected RadiationGrid(Vec3 lower, Vec3 upper, Point3i cellCounts, Mat4 localToWorld) {
        this.lower = new Vec3(lower);
        this.upper = new Vec3(upper);
        this.cellCounts = new Point3i(Math.max(1, cellCounts.x), Math.max(1, cellCounts.y), Math.max(1, cellCounts.z));
        this.localToWorld = localToWorld != null ? new Mat4(localToWorld) : new Mat4();
    }

    public Vec3 getLower() {
        return new Vec3(lower);
    }

    public Vec3 getUpper() {
        return new Vec3(upper);
    }

    public Point3i getCellCounts() {
        return new Point3i(cellCounts);
    }

    public Mat4 getLocalToWorld() {
        return new Mat4(localToWorld);
    }

    /**
     * Size of one cell, which is also the distance between neighbouring samples.
     */
    public Vec3 getCellSize3() {
        return new Vec3((upper.x - lower.x) / cellCounts.x, (upper.y - lower.y) / cellCounts.y, (upper.z - lower.z) / cellCounts.z);
    }

    /**
     * Number of samples along each axis.
     */
    public abstract Point3i getSampleCounts();

    /**
     * Local position of sample (0, 0, 0).
     */
    public abstract Vec3 getSampleOrigin();

    public int getSampleIndex(int i, int j, int k) {
        Point3i n = getSampleCounts();
        return (k * n.y + j) * n.x + i;
    }

    /**
     * Local sample positions, three floats per sample.
     */
    public float[] createLocalCoords() {
        Point3i n = getSampleCounts();
        Vec3 o = getSampleOrigin(), d = getCellSize3();
        float[] coords = new float[3 * n.x * n.y * n.z];
        int p = 0;
        for (int k = 0; k < n.z; k++) {
            for (int j = 0; j < n.y; j++) {
                for (int i = 0; i < n.x; i++) {
                    coords[p++] = o.x + i * d.x;
                    coords[p++] = o.y + j * d.y;
                    coords[p++] = o.z + k * d.z;
                }
            }
        }
        return coords;
    }

    /**
     * World sample positions, three floats per sample. The array is made once and shared, so it
     * must not be changed.
     */
    public synchronized float[] createWorldCoordsRef() {
        if (worldCoords == null) {
            float[] c = createLocalCoords();
            Matrix4f m = localToWorld.getMatrix4f();
            for (int p = 0; p < c.length; p += 3) {
                float x = c[p], y = c[p + 1], z = c[p + 2];
                c[p] = m.m00 * x + m.m01 * y + m.m02 * z + m.m03;
                c[p + 1] = m.m10 * x + m.m11 * y + m.m12 * z + m.m13;
                c[p + 2] = m.m20 * x + m.m21 * y + m.m22 * z + m.m23;
            }
            worldCoords = c;
        }
        return worldCoords;
    }

    /**
     * Value at a local position from the sample values by trilinear interpolation; outside the
     * lattice the nearest edge sample counts.
     */
    public float interpolate(float[] values, float x, float y, float z) {
        Point3i n = getSampleCounts();
        Vec3 o = getSampleOrigin(), d = getCellSize3();
        float fx = clamp((x - o.x) / d.x, n.x - 1), fy = clamp((y - o.y) / d.y, n.y - 1), fz = clamp((z - o.z) / d.z, n.z - 1);
        int i = Math.min((int) fx, Math.max(0, n.x - 2)), j = Math.min((int) fy, Math.max(0, n.y - 2)), k = Math.min((int) fz, Math.max(0, n.z - 2));
        float u = fx - i, v = fy - j, w = fz - k;
        float sum = 0;
        for (int c = 0; c < 8; c++) {
            int ci = Math.min(i + (c & 1), n.x - 1), cj = Math.min(j + (c >> 1 & 1), n.y - 1), ck = Math.min(k + (c >> 2 & 1), n.z - 1);
            float weight = ((c & 1) == 0 ? 1 - u : u) * ((c & 2) == 0 ? 1 - v : v) * ((c & 4) == 0 ? 1 - w : w);
            sum += weight * values[getSampleIndex(ci, cj, ck)];
        }
        return sum;
    }

    private static float clamp(float f, int max) {
        return Float.isNaN(f) ? 0 : Math.max(0, Math.min(max, f));
    }
}
