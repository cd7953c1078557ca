package no.zenriro.hvrc.create.layouttool.layout.input;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.AxisAngle4f;

public class InputUtil {

    public static final Vec3 WORLD_UP = new Vec3(0, 1, 0);

    private static final Vec3 zVector3d = new Vec3(0, 0, 1);
    private static final Vec3 ceilNormal = new Vec3(0, -1, 0);
    /**
     * A normal near -z makes the z cross product almost zero. The azimuth is then taken as PI
     * about an axis pushed to -y.
     */
    private static final Vec3 zSpecialCase = new Vec3(-0.0f, 0.0f, -1);

    /**
     * Generates a transform that puts an object on a plane at pos.,
     * Bottom of object points toward plane, 0 degree rotation along planeNormal.
     *
     * @param position plane position
     * @param planeNormal plane normal to put object on
     * @param planeUp direction up on the plane
     * @return matrix
     */
    public static Mat4 getTransform(Vec3 position, Vec3 planeNormal, Vec3 planeUp) {
        Mat4 transform = new Mat4();
        try {
            Vec3 localY = new Vec3();
            Vec3 localX = new Vec3();
            Vec3 localZ = new Vec3();
            AxisAngle4f azPitch = new AxisAngle4f();
            Transform3D azTransform = new Transform3D();
            AxisAngle4f altAxisA = new AxisAngle4f();

            //Compute azimuth & altitude
            localY.set(planeNormal);
            localX.cross(planeUp, localY);
            // Angle from up to the normal, for example floor 0, wall PI/2, ceiling PI.
            float alt = planeUp.angle(localY);

            //Flip x over in ceiling case..
            if (localY.epsilonEquals(ceilNormal, 0.02f)) {
                localX.set(1, 0, 0);
            }

            // Drops the vertical part so the azimuth is measured in the horizontal plane.
            localY.y = 0;

            localZ.cross(zVector3d, localY);
            float azimuth;
            if (localY.epsilonEquals(zSpecialCase, 0.1f)) {
                azimuth = (float) Math.PI;
                localZ.y = -1;
            } else {
                azimuth = localY.angle(zVector3d);
            }

            //get azimuth matrix
            azPitch.set(localZ, azimuth);
            azTransform.set(azPitch);

            // get altitude axisangle
            altAxisA.set(localX, alt);

            //Compose Transform
            transform.set(altAxisA);
            transform.mul(azTransform);
            transform.setTranslation(position);

        } catch (Exception e) {
            // Any failure yields the identity, so callers always get a matrix.
            if (CREATEVersion.DEBUG) e.printStackTrace();
            transform.setIdentity();
        }

        return transform;
    }

    /**
     * Generates a transform with rotation toward pos, along upDir with
     * 0 degree rotation equal to looking at pos from center.
     *
     * @param position to align
     * @param center center to align around
     * @param upDir up direction
     * @return matrix
     */
    public static Mat4 getAlignTransform(Vec3 position, Vec3 center, Vec3 upDir) {
        // Rotation about y only, with no translation.
        return new Mat4().setEuler(new Vec3(0f, Vec3.angle2PI(center, position, upDir), 0f));
    }
}
