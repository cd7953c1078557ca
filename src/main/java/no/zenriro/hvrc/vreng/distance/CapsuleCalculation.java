package no.zenriro.hvrc.vreng.distance;

import no.zenriro.hvrc.utils.j3d.SegmentSegmentDistance;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.primitives.Capsule;

/**
 * Wrapper for calculations between capsule and points. Points being p1 and p2
 */
public class CapsuleCalculation {
    public final Vec3 p1 = new Vec3(); //Tail
    public final Vec3 p2 = new Vec3(); //Head
    public final SegmentSegmentDistance segmentSegmentDistance;
    public final Capsule capsule;

    /**
     * p1 is the vertex getAngle measures at, and p2 sets the reference direction from it.
     */
    public CapsuleCalculation(Vec3 p1, Vec3 p2, SegmentSegmentDistance segmentSegmentDistance, Capsule capsule) {
        this.p1.set(p1);
        this.p2.set(p2);
        this.segmentSegmentDistance = segmentSegmentDistance;
        this.capsule = capsule;
    }

    /**
     * Distance from capsule hull to closest point of char joint, negative when inside the capsule
     * @returns distance
     */
    public float getClosestDistanceToCapsule() {
        //Math.sqrt because distance is squared - and radius is distance...
        //Subtract the radius since distance is to the center of the joint
        return (float) Math.sqrt(segmentSegmentDistance.squaredDistance) - capsule.radius.get();
    }

    /**
     * Distance form joint position to closes point on capsule skeleton
     * @return distance
     */
    public float getDistanceToPoint() {
        return segmentSegmentDistance.c2.distance(p1);
    }

    /**
     * Find closes point in capsule
     */
    public Vec3 getClosestPointInCapsule() {
        // Exactly on the hull counts as inside here, but intersects() uses a strict comparison, so
        // a distance of 0 returns c1 here while intersects() is false.
        if (getClosestDistanceToCapsule() <= 0) {
            return new Vec3(segmentSegmentDistance.c1);
        }

        // Moves from c2 toward c1 by the radius. Example: c2 at the origin, c1 at (3,0,0) and
        // radius 1 give ratio 1/3 and the point (1,0,0).
        Vec3 n = new Vec3(segmentSegmentDistance.c1).sub_(segmentSegmentDistance.c2);
        float ratio = capsule.radius.get() / n.length(); //Normalised distance to the hull
        n.scale(ratio);
        n.add(segmentSegmentDistance.c2);

        return n;
    }

    /**
     * Angle between the lines p1-p2 and p1-closests point in capsule
     *          n
     *        /  \
     *     p1____p2
     */
    public float getAngle() {
        return Vec3.angle(new Vec3(p2).sub_(p1), new Vec3(getClosestPointInCapsule()).sub_(p1));
    }

    public float getScore() {
        if (intersects()) {

        } else {

        }

        return getAngle();
    }

    /**
     * Check if joint is inside the capsule
     * @returns true - inside
     */
    public boolean intersects() {
        // Example: squaredDistance 0.16 and radius 0.5 give 0.4 < 0.5, so this is inside, and
        // getClosestDistanceToCapsule returns -0.1.
        return Math.sqrt(segmentSegmentDistance.squaredDistance) < capsule.radius.get();
    }

    @Override
    public String toString() {
        return capsule.toString() + " closestDistanceToCapsule: " + getClosestDistanceToCapsule()
                + " angle: " + getAngle();
    }
}
