package no.zenriro.hvrc.vreng.navigation;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.event.EventMethod;

@I18N
public class TanksNavigation extends SimulationComponent {

    public final Property<Boolean> enabled = addObjectProperty("Enabled", false);
    public final Property<Float> trackWidth = addObjectProperty("TrackWidth", 1f);
    public final Property<Float> leftSpeed = addObjectProperty("LeftSpeed", 0f);
    public final Property<Float> rightSpeed = addObjectProperty("RightSpeed", 0f);

    @EventMethod(runInEditor = true)
    public void update(float deltaTime) {
        if (!enabled.get()) {
            return;
        }
        Mat4 transform = getTransform().getWorldTransform();
        Vec3 center = transform.getTranslation();
        Vec3 right = transform.getRight();
        Vec3 up = transform.getUp();

        // Forward is the local -Z axis turned into world space; transforming it as a vector leaves
        // out the translation.
        Vec3 forward = transform.transformAsVector(new Vec3(0, 0, -1));

        Vec3 leftTrack = new Vec3().scaleAdd_(-0.5f, right, center);
        Vec3 rightTrack = new Vec3().scaleAdd_(0.5f, right, center);
        // Each track point moves along forward by its own speed times deltaTime, so unequal speeds
        // turn the body toward the slower track.
        leftTrack.add_(new Vec3(forward).scale_(deltaTime*leftSpeed.get()));
        rightTrack.add_(new Vec3(forward).scale_(deltaTime*rightSpeed.get()));

        center.set_(leftTrack).add_(rightTrack).scale_(0.5f);
        // The new right axis points from the left to the right track point, so equal speeds keep
        // its direction.
        right.set_(rightTrack).sub_(leftTrack).normalize_();
        // Up is kept as it was, and the third axis is rebuilt from right and up.
        Vec3 look = new Vec3().cross_(right, up);

        // Each column holds one basis vector, with the translation in the last column. The matrix is
        // in world space, so it is set as the world transform and the parent is taken out.
        float[] transformValues = new float[]{
                right.x, up.x, look.x, center.x,
                right.y, up.y, look.y, center.y,
                right.z, up.z, look.z, center.z,
                0, 0, 0, 1
        };

        this.getTransform().setWorldTransform(new Mat4(transformValues));
    }

}
