/*
 * Cylinder primitive standing on y = 0. It limits segments to the height slab first, then keeps
 * the part inside the circular wall. Its distance combines how far a point lies past the wall and
 * past the caps.
 */
package no.zenriro.hvrc.rad.calc.intersect.csg.model;

import no.zenriro.hvrc.rad.calc.intersect.csg.Segments;
import no.zenriro.hvrc.utils.j3d.Mat4;

/**
 * Cylinder around the local y axis, from y = 0 up to y = height, as the CSG view draws it.
 */
public class Cylinder extends Primitive {
    public final float radius, height;

    public Cylinder(float radius, float height, Mat4 localToWorld) {
        super(localToWorld);
        this.radius = radius;
        this.height = height;
    }

    @Override
    void getLocalSegments(float sx, float sy, float sz, float dx, float dy, float dz, Segments result) {
        float[] t = slab(sy, dy, 0, height, 0, 1);
        if (t != null) {
            // These are the coefficients in t of (sx + t dx)^2 + (sz + t dz)^2 - radius^2, which
            // is below 0 inside the wall. Only the slab range is searched.
            quadraticInside(dx * dx + dz * dz, 2.0 * (sx * dx + sz * dz), sx * sx + sz * sz - radius * radius, t[0], t[1], result);
        }
    }

    @Override
    float getLocalDistance(float x, float y, float z) {
        float dr = (float) Math.sqrt(x * x + z * z) - radius;
        // Height is measured from the mid plane y = height/2. With radius 1 and height 4, the
        // point (0, 5, 0) gives dr = -1, dh = 1 and distance 1.
        float dh = Math.abs(y - height / 2) - height / 2;
        float ox = Math.max(dr, 0), oy = Math.max(dh, 0);
        return Math.min(Math.max(dr, dh), 0) + (float) Math.sqrt(ox * ox + oy * oy);
    }

    @Override
    float[] getLocalBounds() {
        return new float[] {-radius, 0, -radius, radius, height, radius};
    }
}
