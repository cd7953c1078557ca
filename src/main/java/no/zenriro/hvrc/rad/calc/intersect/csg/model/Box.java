/*
 * Box primitive, symmetric about its local origin. It clips a local segment against one slab per
 * axis, gives a signed distance and reports its local bounds.
 */
package no.zenriro.hvrc.rad.calc.intersect.csg.model;

import no.zenriro.hvrc.rad.calc.intersect.csg.Segments;
import no.zenriro.hvrc.utils.j3d.Mat4;

/**
 * Box of the given full size, centred on its local origin.
 */
public class Box extends Primitive {
    public final float sizeX, sizeY, sizeZ;

    public Box(float sizeX, float sizeY, float sizeZ, Mat4 localToWorld) {
        super(localToWorld);
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
    }

    @Override
    void getLocalSegments(float sx, float sy, float sz, float dx, float dy, float dz, Segments result) {
        // Each slab narrows the parameter range, starting from the whole segment [0, 1]. A null
        // result ends the clipping, so the later axes are skipped and no interval is added.
        float[] t = slab(sx, dx, -sizeX / 2, sizeX / 2, 0, 1);
        if (t != null) t = slab(sy, dy, -sizeY / 2, sizeY / 2, t[0], t[1]);
        if (t != null) t = slab(sz, dz, -sizeZ / 2, sizeZ / 2, t[0], t[1]);
        if (t != null) result.addAtEnd(t[0], t[1]);
    }

    @Override
    float getLocalDistance(float x, float y, float z) {
        // q is how far the point lies beyond each pair of faces, and is negative inside. With size
        // 2, the point (3, 0, 0) gives q = (2, -1, -1) and distance 2, while (0.5, 0, 0) gives q =
        // (-0.5, -1, -1) and distance -0.5.
        float qx = Math.abs(x) - sizeX / 2, qy = Math.abs(y) - sizeY / 2, qz = Math.abs(z) - sizeZ / 2;
        float ox = Math.max(qx, 0), oy = Math.max(qy, 0), oz = Math.max(qz, 0);
        return (float) Math.sqrt(ox * ox + oy * oy + oz * oz) + Math.min(Math.max(qx, Math.max(qy, qz)), 0);
    }

    @Override
    float[] getLocalBounds() {
        return new float[] {-sizeX / 2, -sizeY / 2, -sizeZ / 2, sizeX / 2, sizeY / 2, sizeZ / 2};
    }
}
