package no.zenriro.hvrc.rad.calc.intersect;

import no.zenriro.hvrc.utils.j3d.Vec3;

/**
 * A straight line piece from start to end. Positions along it are given as a parameter t, 0 at
 * start and 1 at end, which keeps them valid under any affine transform of the two points.
 */
public class Segment {
    public final Vec3 start;
    public final Vec3 end;

    public Segment(Vec3 start, Vec3 end) {
        this.start = start;
        this.end = end;
    }

    /**
     * Copies the two points into this segment.
     */
    public Segment set(Vec3 start, Vec3 end) {
        this.start.set(start);
        this.end.set(end);
        return this;
    }

    public float length() {
        float dx = end.x - start.x, dy = end.y - start.y, dz = end.z - start.z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
