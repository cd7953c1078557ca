package no.zenriro.hvrc.rad.calc.dosemap;

import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.vecmath.Point3i;

/**
 * Grid nodes evenly spread over a box, elements[axis] of them along each axis with the first on
 * the lower and the last on the upper side. Values are stored x fastest, then y, then z.
 */
public class DosemapGrid {

    private final DosemapBBox bbox;
    private final int[] elements;

    public DosemapGrid(DosemapBBox bbox, Point3i elements) {
        this.bbox = bbox;
        this.elements = new int[] { elements.x, elements.y, elements.z };
    }

    public Vec3 getLower() {
        return bbox.getLower();
    }

    public Vec3 getUpper() {
        return bbox.getUpper();
    }

    public int[] getElements() {
        return elements.clone();
    }

    public int getNodeCount() {
        return elements[0] * elements[1] * elements[2];
    }

    /**
     * Interpolates the node values trilinearly at the point (in the grid's space). Points outside
     * the box get 0. An axis with a single node does not limit the map: its values hold all along
     * that axis.
     */
    public float getValue(float[] data, float x, float y, float z) {
        Vec3 lower = bbox.getLower();
        Vec3 upper = bbox.getUpper();
        float[] p = { x, y, z };
        float[] lo = { lower.x, lower.y, lower.z };
        float[] hi = { upper.x, upper.y, upper.z };
        int[] i0 = new int[3];
        float[] f = new float[3];
        for (int a = 0; a < 3; a++) {
            if (elements[a] > 1) {
                float t = (p[a] - lo[a]) / (hi[a] - lo[a]) * (elements[a] - 1);
                if (!(t >= 0 && t <= elements[a] - 1)) {
                    return 0;
                }
                i0[a] = Math.min((int) t, elements[a] - 2);
                f[a] = t - i0[a];
            }
        }
        float value = 0;
        for (int corner = 0; corner < 8; corner++) {
            float w = 1;
            int[] idx = new int[3];
            for (int a = 0; a < 3; a++) {
                int bit = (corner >> a) & 1;
                if (elements[a] == 1 && bit == 1) {
                    w = 0;
                }
                idx[a] = i0[a] + bit;
                w *= bit == 1 ? f[a] : 1 - f[a];
            }
            if (w != 0) {
                value += w * data[idx[0] + elements[0] * (idx[1] + elements[1] * idx[2])];
            }
        }
        return value;
    }
}
