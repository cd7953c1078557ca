package no.zenriro.hvrc.rad.calc.intersect.csg.model;

import no.zenriro.hvrc.rad.calc.intersect.csg.Segments;
import no.zenriro.hvrc.utils.j3d.Mat4;

/**
 * Cone around the local y axis with its base of the given radius at y = -height/2 and its tip at
 * y = height/2, as the CSG view draws it.
 */
public class Cone extends Primitive {
    public final float radius, height;

    public Cone(float radius, float height, Mat4 localToWorld) {
        super(localToWorld);
        this.radius = radius;
        this.height = height;
    }

    @Override
    void getLocalSegments(float sx, float sy, float sz, float dx, float dy, float dz, Segments result) {
        float h = height / 2;
        float[] t = slab(sy, dy, -h, h, 0, 1);
        if (t != null && height > 0) {
            // x^2 + z^2 < (k (h - y))^2 with k = radius / height; the slab keeps only the lower nappe.
            double k2 = (double) radius * radius / ((double) height * height);
            double a = dx * dx + dz * dz - k2 * dy * dy;
            double b = 2.0 * (sx * dx + sz * dz) + 2.0 * k2 * (h - sy) * dy;
            double c = sx * sx + sz * sz - k2 * (h - sy) * (h - sy);
            quadraticInside(a, b, c, t[0], t[1], result);
        }
    }

    @Override
    float getLocalDistance(float x, float y, float z) {
        // capped cone: radius r1 at y = -h, r2 = 0 at y = h
        float h = height / 2, r1 = radius, r2 = 0;
        float qx = (float) Math.sqrt(x * x + z * z), qy = y;
        float k1x = r2, k1y = h;
        float k2x = r2 - r1, k2y = 2 * h;
        float cax = qx - Math.min(qx, qy < 0 ? r1 : r2), cay = Math.abs(qy) - h;
        float k2len = k2x * k2x + k2y * k2y;
        float f = k2len > 0 ? Math.max(0, Math.min(1, ((k1x - qx) * k2x + (k1y - qy) * k2y) / k2len)) : 0;
        float cbx = qx - k1x + k2x * f, cby = qy - k1y + k2y * f;
        float s = cbx < 0 && cay < 0 ? -1 : 1;
        return s * (float) Math.sqrt(Math.min(cax * cax + cay * cay, cbx * cbx + cby * cby));
    }

    @Override
    float[] getLocalBounds() {
        return new float[] {-radius, -height / 2, -radius, radius, height / 2, radius};
    }
}
