package no.zenriro.hvrc.rad.calc.intersect.csg.model;

import no.zenriro.hvrc.rad.calc.intersect.csg.SegmentsProducer;
import no.zenriro.hvrc.rad.calc.intersect.csg.distance.DistanceProducer;
import no.zenriro.hvrc.utils.j3d.Vec3;

/**
 * A solid of a CSG tree, placed in the space the tree was built in (see CsgNodeToNode). It cuts
 * segments into inside parts and gives a signed distance bound.
 */
public abstract class Node implements SegmentsProducer, DistanceProducer {
    public String name = "";

    /**
     * Signed distance bound at (x, y, z): negative inside, never above the true distance.
     */
    public abstract float getDistance(float x, float y, float z);

    /**
     * Grows bounds {minX, minY, minZ, maxX, maxY, maxZ} to hold this solid. A solid with no
     * volume leaves them as they are.
     */
    public abstract void addBounds(float[] bounds);

    @Override
    public float getDistance(Vec3 position) {
        return getDistance(position.x, position.y, position.z);
    }

    static float[] emptyBounds() {
        return new float[] {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
    }

    static boolean isEmpty(float[] bounds) {
        return bounds[0] > bounds[3];
    }
}
