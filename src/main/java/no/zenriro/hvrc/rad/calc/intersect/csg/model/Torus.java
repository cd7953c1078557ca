package no.zenriro.hvrc.rad.calc.intersect.csg.model;

import no.zenriro.hvrc.rad.calc.intersect.csg.Segments;
import no.zenriro.hvrc.utils.j3d.Mat4;

/**
 * Torus around the local y axis: a tube of minorRadius around a circle of majorRadius in the xz
 * plane, as the CSG view draws it.
 */
public class Torus extends Primitive {
    public final float majorRadius, minorRadius;

    public Torus(float majorRadius, float minorRadius, Mat4 localToWorld) {
        super(localToWorld);
        this.majorRadius = majorRadius;
        this.minorRadius = minorRadius;
    }

    /**
     * Walks the line by the exact distance to the surface, which cannot step over it, and
     * refines each crossing by bisection.
     */
    @Override
    void getLocalSegments(float sx, float sy, float sz, float dx, float dy, float dz, Segments result) {
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len == 0) {
            if (getLocalDistance(sx, sy, sz) < 0) result.addAtEnd(0, 1);
            return;
        }
        float minStep = 1e-4f * Math.max(minorRadius, 1e-3f) / len;
        float t = 0;
        float d = getLocalDistance(sx, sy, sz);
        boolean inside = d < 0;
        float start = 0;
        while (t < 1) {
            float step = Math.max(Math.abs(d) / len, minStep);
            float next = Math.min(1, t + step);
            float dn = getLocalDistance(sx + next * dx, sy + next * dy, sz + next * dz);
            if ((dn < 0) != inside) {
                float lo = t, hi = next;
                for (int i = 0; i < 30; i++) {
                    float mid = (lo + hi) / 2;
                    boolean midInside = getLocalDistance(sx + mid * dx, sy + mid * dy, sz + mid * dz) < 0;
                    if (midInside == inside) lo = mid; else hi = mid;
                }
                float crossing = (lo + hi) / 2;
                if (inside) result.addAtEnd(start, crossing); else start = crossing;
                inside = !inside;
            }
            t = next;
            d = dn;
        }
        if (inside) result.addAtEnd(start, 1);
    }

    @Override
    float getLocalDistance(float x, float y, float z) {
        float q = (float) Math.sqrt(x * x + z * z) - majorRadius;
        return (float) Math.sqrt(q * q + y * y) - minorRadius;
    }

    @Override
    float[] getLocalBounds() {
        float r = majorRadius + minorRadius;
        return new float[] {-r, -minorRadius, -r, r, minorRadius, r};
    }
}
