/*
 * Holds three points, with the second as the vertex. It caches the angle between the directions
 * from the vertex to the first point and from the vertex to the third point, and recomputes it on
 * each set call.
 */
package no.zenriro.hvrc.create.util.viewer.calc;

import no.zenriro.hvrc.utils.j3d.Vec3;

public class AngleResult {
    private Vec3 p1 = new Vec3(); // From direction
    private Vec3 p2 = new Vec3(); // center of angle
    private Vec3 p3 = new Vec3(); // To direction
    private float angle = 0;

    public void set(Vec3 np1, Vec3 np2, Vec3 np3) {
        // The given vectors are stored as they are, so later changes to them do not update the
        // cached angle until set is called again.
        p1 = np1;
        p2 = np2;
        p3 = np3;
        angle = calculateAngle();
    }

    public AngleResult set_(Vec3 np1, Vec3 np2, Vec3 np3) {
        set(np1, np2, np3);
        return this;
    }

    public AngleResult set(AngleResult result) {
        set(result.getP1(), result.getP2(), result.getP3());
        return this;
    }

    private float calculateAngle() {
        Vec3 dir = new Vec3();
        dir.sub(p1, p2); //direction from center to p1
        dir.normalize();
        Vec3 dir2 = new Vec3();
        dir2.sub(p3, p2); //direction from center to p3
        dir2.normalize();
        return dir.angle(dir2);
    }

    public float getAngle() {
        return angle;
    }

    public Vec3 getP1() {
        return p1;
    }

    public Vec3 getP2() {
        return p2;
    }

    public Vec3 getP3() {
        return p3;
    }

}
