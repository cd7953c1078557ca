/*
 * Sphere of a given radius around its local origin. Substituting s + t d into |p|² − r² gives a
 * quadratic in t whose negative part is the inside. Its local box is the cube of side 2r.
 */
package no.zenriro.hvrc.rad.calc.intersect.csg.model;

import no.zenriro.hvrc.rad.calc.intersect.csg.Segments;
import no.zenriro.hvrc.utils.j3d.Mat4;

/**
 * Sphere centred on its local origin.
 */
public class Sphere extends Primitive {
    public final float radius;

    public Sphere(float radius, Mat4 localToWorld) {
        super(localToWorld);
        this.radius = radius;
    }

    @Override
    void getLocalSegments(float sx, float sy, float sz, float dx, float dy, float dz, Segments result) {
        // Example: s=(-2,0,0), d=(4,0,0) and r=1 give 16t² − 16t + 3, with roots 0.25 and 0.75, so
        // the inside part is [0.25, 0.75].
        quadraticInside(dx * dx + dy * dy + dz * dz, 2.0 * (sx * dx + sy * dy + sz * dz),
                sx * sx + sy * sy + sz * sz - radius * radius, 0, 1, result);
    }

    @Override
    float getLocalDistance(float x, float y, float z) {
        // This is the exact Euclidean distance, which minScale in Primitive turns into a world
        // bound.
        return (float) Math.sqrt(x * x + y * y + z * z) - radius;
    }

    @Override
    float[] getLocalBounds() {
        return new float[] {-radius, -radius, -radius, radius, radius, radius};
    }
}
