/*
 * Drives a VRML CylinderSensor from pointer input, turning drags into a rotation about the
 * sensor's local y axis. pressed records the parent's world transform and its inverse and picks a
 * mode. Disk mode, used when the pointer looks nearly along the axis, sums angle steps on a plane.
 * Cylinder mode measures the angle between the first and current hits on a virtual cylinder
 * through the pressed point. pressed must run before dragged, which relies on the stored
 * transforms, radius and plane.
 */
package no.zenriro.hvrc.utils.vrmlsensor;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jdesktop.j3d.loaders.vrml97.impl.CylinderSensor;
import org.jdesktop.j3d.loaders.vrml97.impl.SFBool;
import org.jdesktop.j3d.loaders.vrml97.impl.SFFloat;
import org.jdesktop.j3d.loaders.vrml97.impl.SFRotation;

public class CylinderSensorWrapper extends SensorWrapper {

    private static final float EPSILON = 0.0001f;

    private Mat4 startL2W;
    private Mat4 startW2L;
    private boolean isDisk;
    private float radius;
    private Vec3 cylinderLocalStart;
    private float cylinderAngle;
    private float angleSum;
    private Vec3 prevDiskPos;
    private MyPickPlane pickPlane;

    public CylinderSensorWrapper(CylinderSensor sensor) {
        super(sensor);
        startL2W = null;
        startW2L = null;
        isDisk = false;
        radius = 0;
        cylinderLocalStart = new Vec3();
        cylinderAngle = 0;
        angleSum = 0;
        prevDiskPos = null;
        pickPlane = new MyPickPlane();
    }

    public void pressed(Pointer pointer) {
        startL2W = SGUtils.getWorldTransform(getParentNode());
        startW2L = new Mat4(startL2W).invert_();

        // Disk mode is chosen when the angle between the pointer ray and the local up axis, folded
        // into 0..pi/2 by the absolute value, is below diskAngle; looking straight down the axis
        // gives 0.
        isDisk = (float) Math.acos(Math.abs(pointer.getDirection().normalize_().dot(startL2W.getUp().normalize_()))) < ((SFFloat) sensor.getField("diskAngle")).getValue();


        angleSum = 0;
        if (isDisk) {

            Mat4 t = new Mat4(startL2W);
            t.rotateEuler((float) Math.PI / 2, 0, 0);
            t.setTranslation_(pointer.getIntersectionWorld());
            pickPlane.fromTransform(t);
            prevDiskPos = null;
        } else {

            // The plane passes through the sensor origin, is built from the up axis and the
            // direction to the pointer origin, and is used only when the ray misses the cylinder.
            Vec3 p0 = startL2W.getTranslation();
            Vec3 planeNormal = startL2W.getUp();
            Vec3 sourcePoint = pointer.getOrigin();
            pickPlane.fromPosAndNormal(p0, planeNormal, sourcePoint);

            Vec3 diff = startW2L.transformAsPoint(pointer.getIntersectionWorld());
            diff.y = 0;
            // The radius is the distance of the pressed point from the local y axis, so the
            // virtual cylinder passes through that point.
            radius = diff.length();
            cylinderLocalStart = intersectCylinder(pointer);

        }
        setIsActive(true);
        dragged(pointer);
    }

    public void dragged(Pointer pointer) {
        if (isDisk) {

            Vec3 pp = pickPlane.pick(pointer.getOrigin(), pointer.getDirection());
            if (pp == null)
                return;
            pp = startW2L.transformAsPoint(new Vec3(pp));

            // Angles are summed step by step, so the total can go past half a turn without
            // wrapping; the first step after a press only records the position.
            if (prevDiskPos != null)
                angleSum += getDiskAngle(prevDiskPos, pp);
            setRotation(angleSum);


            setTrackPoint(pp);
            prevDiskPos = new Vec3(pp);
        } else {

            float angle = 0;
            Vec3 pp0 = new Vec3(cylinderLocalStart);


            Vec3 pp = intersectCylinder(pointer);


            if (pp == null) {
                // missed the cylinder: extrapolate the angle from the overshoot on the pick plane
                Vec3 planePos = pickPlane.pick(pointer.getOrigin(), pointer.getDirection());
                if (planePos == null)
                    return;
                planePos = startW2L.transformAsPoint(new Vec3(planePos));
                pp = planePos;
                // Sideways coordinate of the plane hit, across the viewer's line of sight.
                Vec3 side = startW2L.transformAsPoint(pointer.getOrigin());
                side.y = 0;
                float sideX = (planePos.x * side.z - planePos.z * side.x) / side.length();


                // Overshoot past the cylinder's outline adds a quarter turn per radius to the last
                // on-cylinder angle, e.g. radius 2 and sideways offset 3 add pi/4. Inside the outline
                // the last angle is kept.
                float overShoot = 0;
                if (sideX < -radius)
                    overShoot = sideX + radius;
                else if (sideX > radius)
                    overShoot = sideX - radius;
                angle += ((float) Math.PI / 2 * overShoot / radius) + cylinderAngle;
            } else {

                angle = getDiskAngle(pp0, pp);
                // The angle is measured from the start hit each time and kept, so a later miss can
                // extrapolate from it.
                cylinderAngle = angle;
            }

            setRotation(angle);
            setTrackPoint(pp);
        }

    }

    /**
     * Returns the signed angle between two points seen along the y axis: both are copied and
     * flattened to y=0, the unsigned angle comes from angle, and the sign comes from the cross
     * product's y; e.g. going from (1,0,0) to (0,0,-1) gives +pi/2.
     */
    private float getDiskAngle(Vec3 p0, Vec3 p1) {
        p0 = new Vec3(p0);
        p1 = new Vec3(p1);


        p0.y = 0;
        p1.y = 0;


        p0.normalize();
        p1.normalize();


        float a = p0.angle(p1);


        Vec3 cross = new Vec3().cross_(p0, p1);
        if (cross.y < 0)
            a = -a;
        return a;
    }

    private Vec3 intersectCylinder(Pointer pointer) {
        return intersectCylinder(startW2L.transformAsPoint(pointer.getOrigin()), startW2L.transformAsVector(pointer.getDirection()));
    }

    /**
     * Solves |(x,z) + t(dx,dz)| = r as c t^2 + 2b t + a = 0 and takes the smaller root, the near
     * side. E.g. origin (0,0,5), direction (0,0,-1) and r 1 give t 4 and the point (0,0,1).
     * Tangent rays, rays that miss and rays pointing nearly along +y return null.
     */
    private Vec3 intersectCylinder(Vec3 origin, Vec3 direction) {
        float r = radius;
        if (direction.y >= 1 - EPSILON)
            return null;
        float x = origin.x;
        float z = origin.z;
        float dx = direction.x;
        float dz = direction.z;
        float a = x * x + z * z - r * r;
        float b = x * dx + z * dz;
        float c = dx * dx + dz * dz;
        float D = b * b - a * c;
        if (D <= 0)
            return null;
        float d = (-b - (float) Math.sqrt(D)) * (1 / c);
        return new Vec3(direction.scale_(d)).add_(origin);
    }

    public void released(boolean inside) {
        updateOffset();
        setIsActive(false);
    }

    public float clampRotation(float rotation) {
        float maxAngle = ((SFFloat) sensor.getField("maxAngle")).getValue();
        float minAngle = ((SFFloat) sensor.getField("minAngle")).getValue();
        // Limits apply only when minAngle <= maxAngle, e.g. with 0 and 1 a value of 1.5 becomes 1;
        // otherwise the rotation is returned unchanged.
        if (minAngle <= maxAngle)
            rotation = Math.min(maxAngle, Math.max(minAngle, rotation));
        return rotation;
    }

    public void setRotation(float rotation) {
        // The offset is clamped on its own, added to the drag angle, and the sum clamped again;
        // e.g. offset 0.5, angle 0.7 and maxAngle 1 give 1.
        rotation = clampRotation(rotation + clampRotation(((SFFloat) sensor.getField("offset")).getValue()));
        ((SFRotation) sensor.getField("rotation")).setValue(0.0f, 1.0f, 0.0f, rotation);
    }

    public void updateOffset() {
        // The angle component of the current rotation becomes the offset only when autoOffset is
        // true.
        if (((SFBool) sensor.getField("autoOffset")).getValue())
            ((SFFloat) sensor.getField("offset")).setValue(((SFRotation) sensor.getField("rotation")).getValue()[3]);
    }
}
