package no.zenriro.hvrc.rad.vis.marchingcube;

import no.zenriro.hvrc.rad.calc.intersect.csg.visualisation.CubeTriangleSink;

/**
 * One grid cell with a value at each of its 8 corners. Corner i sits at the low or high side of
 * the cell on x, y and z as bits 0, 1 and 2 of i say. generate() emits the part of the surface
 * value == iso inside the cell, split into six tetrahedra around the 0-7 diagonal so neighbouring
 * cells meet without cracks. Values above iso count as inside; triangles face outwards.
 */
public class Cube {
    private static final int[][] TETRAHEDRA = {
            {0, 1, 3, 7}, {0, 1, 5, 7}, {0, 2, 3, 7}, {0, 2, 6, 7}, {0, 4, 5, 7}, {0, 4, 6, 7}};

    public final float[] x = new float[8];
    public final float[] y = new float[8];
    public final float[] z = new float[8];
    public final float[] values = new float[8];

    public void set(int corner, float x, float y, float z, float value) {
        this.x[corner] = x;
        this.y[corner] = y;
        this.z[corner] = z;
        this.values[corner] = value;
    }

    /**
     * Sets the corners from a box and the 8 corner values.
     */
    public void set(float x0, float y0, float z0, float x1, float y1, float z1, float[] cornerValues) {
        for (int i = 0; i < 8; i++) {
            set(i, (i & 1) == 0 ? x0 : x1, (i & 2) == 0 ? y0 : y1, (i & 4) == 0 ? z0 : z1, cornerValues[i]);
        }
    }

    public void generate(float iso, CubeTriangleSink sink) {
        int inside = 0;
        for (int i = 0; i < 8; i++) {
            if (values[i] > iso) inside++;
        }
        if (inside == 0 || inside == 8) {
            return;
        }
        int[] in = new int[4], out = new int[4];
        float[] p = new float[12];
        for (int[] tet : TETRAHEDRA) {
            int ni = 0, no = 0;
            for (int c : tet) {
                if (values[c] > iso) in[ni++] = c; else out[no++] = c;
            }
            if (ni == 1) {
                edge(in[0], out[0], iso, p, 0);
                edge(in[0], out[1], iso, p, 3);
                edge(in[0], out[2], iso, p, 6);
                emit(p, in, ni, out, no, sink);
            } else if (ni == 3) {
                edge(out[0], in[0], iso, p, 0);
                edge(out[0], in[1], iso, p, 3);
                edge(out[0], in[2], iso, p, 6);
                emit(p, in, ni, out, no, sink);
            } else if (ni == 2) {
                // The cut is a quad a-b-c-d around the tetrahedron, split along a-c.
                edge(in[0], out[0], iso, p, 0);
                edge(in[0], out[1], iso, p, 3);
                edge(in[1], out[1], iso, p, 6);
                emit(p, in, ni, out, no, sink);
                float[] q = new float[12];
                System.arraycopy(p, 0, q, 0, 3);
                System.arraycopy(p, 6, q, 3, 3);
                edge(in[1], out[0], iso, q, 6);
                emit(q, in, ni, out, no, sink);
            }
        }
    }

    /**
     * The iso crossing on the edge a-b, computed from the endpoint that comes first in x, y, z
     * order so both cells sharing the edge get the same bits.
     */
    private void edge(int a, int b, float iso, float[] p, int offset) {
        if (x[b] < x[a] || (x[b] == x[a] && (y[b] < y[a] || (y[b] == y[a] && z[b] < z[a])))) {
            int t = a;
            a = b;
            b = t;
        }
        float dv = values[b] - values[a];
        float f = dv == 0 ? 0.5f : (iso - values[a]) / dv;
        p[offset] = x[a] + f * (x[b] - x[a]);
        p[offset + 1] = y[a] + f * (y[b] - y[a]);
        p[offset + 2] = z[a] + f * (z[b] - z[a]);
    }

    /**
     * Emits the triangle in p[0..8], turned so its normal points from the inside corners to the
     * outside ones.
     */
    private void emit(float[] p, int[] in, int ni, int[] out, int no, CubeTriangleSink sink) {
        float ux = p[3] - p[0], uy = p[4] - p[1], uz = p[5] - p[2];
        float vx = p[6] - p[0], vy = p[7] - p[1], vz = p[8] - p[2];
        float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        float dx = 0, dy = 0, dz = 0;
        for (int i = 0; i < no; i++) {
            dx += x[out[i]] / no; dy += y[out[i]] / no; dz += z[out[i]] / no;
        }
        for (int i = 0; i < ni; i++) {
            dx -= x[in[i]] / ni; dy -= y[in[i]] / ni; dz -= z[in[i]] / ni;
        }
        if (nx * dx + ny * dy + nz * dz >= 0) {
            sink.addTriangle(p[0], p[1], p[2], p[3], p[4], p[5], p[6], p[7], p[8]);
        } else {
            sink.addTriangle(p[0], p[1], p[2], p[6], p[7], p[8], p[3], p[4], p[5]);
        }
    }
}
