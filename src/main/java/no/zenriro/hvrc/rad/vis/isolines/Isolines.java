package no.zenriro.hvrc.rad.vis.isolines;

import no.zenriro.hvrc.rad.vis.ColorRamp;
import no.zenriro.hvrc.rad.vis.util.ColoredGeometry;

import org.jogamp.vecmath.Color4f;

/**
 * Contours of a field given on triangles: isolines where it crosses each ramp level, and filled
 * bands between neighbouring levels.
 */
public class Isolines {
    /**
     * Slice axis; the ordinal is the coordinate index (x = 0, y = 1, z = 2).
     */
    public enum AXIS {
        XAXIS, YAXIS, ZAXIS
    }

    /**
     * Adds a line piece for every level the triangle's values cross, in the level's colour.
     *
     * @param p      the triangle's corners, xyz for each of the three
     * @param values the field at the corners
     */
    public static void addIsolines(float[] p, float[] values, ColorRamp ramp, ColoredGeometry lines) {
        for (int l = 0; l < ramp.getLevelCount(); l++) {
            float iso = ramp.getLevel(l);
            float[] seg = new float[6];
            int found = 0;
            for (int e = 0; e < 3 && found < 2; e++) {
                int a = e, b = (e + 1) % 3;
                if ((values[a] >= iso) != (values[b] >= iso)) {
                    float f = (iso - values[a]) / (values[b] - values[a]);
                    for (int c = 0; c < 3; c++) {
                        seg[3 * found + c] = p[3 * a + c] + f * (p[3 * b + c] - p[3 * a + c]);
                    }
                    found++;
                }
            }
            if (found == 2) {
                lines.add(ramp.getLevelColor(l), seg);
            }
        }
    }

    /**
     * Fills the parts of the triangle between each level and the next (the last band has no top)
     * with the level's colour. Parts below the first level stay empty.
     */
    public static void addBands(float[] p, float[] values, ColorRamp ramp, ColoredGeometry triangles) {
        int n = ramp.getLevelCount();
        for (int l = 0; l < n; l++) {
            float lo = ramp.getLevel(l);
            float hi = l + 1 < n ? ramp.getLevel(l + 1) : Float.POSITIVE_INFINITY;
            float[][] poly = clip(p, values, 3, lo, true);
            poly = clip(poly[0], poly[1], poly[1].length, hi, false);
            int count = poly[1].length;
            Color4f color = ramp.getLevelColor(l);
            for (int i = 1; i + 1 < count; i++) {
                triangles.add(color, poly[0][0], poly[0][1], poly[0][2],
                        poly[0][3 * i], poly[0][3 * i + 1], poly[0][3 * i + 2],
                        poly[0][3 * i + 3], poly[0][3 * i + 4], poly[0][3 * i + 5]);
            }
        }
    }

    /**
     * Clips a convex polygon (count corners) to values >= limit (keepAbove) or < limit. Returns
     * the corner coordinates and the corner values.
     */
    private static float[][] clip(float[] p, float[] values, int count, float limit, boolean keepAbove) {
        float[] outP = new float[3 * (count + 2)];
        float[] outV = new float[count + 2];
        int m = 0;
        for (int i = 0; i < count; i++) {
            int j = (i + 1) % count;
            boolean inI = keepAbove ? values[i] >= limit : values[i] < limit;
            boolean inJ = keepAbove ? values[j] >= limit : values[j] < limit;
            if (inI) {
                System.arraycopy(p, 3 * i, outP, 3 * m, 3);
                outV[m++] = values[i];
            }
            if (inI != inJ) {
                float f = (limit - values[i]) / (values[j] - values[i]);
                for (int c = 0; c < 3; c++) {
                    outP[3 * m + c] = p[3 * i + c] + f * (p[3 * j + c] - p[3 * i + c]);
                }
                outV[m++] = limit;
            }
        }
        return new float[][] {java.util.Arrays.copyOf(outP, 3 * m), java.util.Arrays.copyOf(outV, m)};
    }
}
