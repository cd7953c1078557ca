/*
 * Drives a character model's joints every frame from animations loaded from a project file.
 * Loading the file fills the choice lists of the reset, stand, walk and gesture properties with
 * the animation names. update then writes layers onto the model's named scene-graph objects in a
 * fixed order: the reset pose, then walk or stand depending on movement along the facing direction
 * since the last frame, then optional arm pointing and head tilt, and last a one-shot gesture.
 * Each layer keeps its own clock, so walking advances with distance moved rather than with elapsed
 * time.
 */
package no.zenriro.hvrc.vreng.anim;

import java.beans.PropertyChangeEvent;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyChoices;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.event.EventMethod;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;
import no.zenriro.hvrc.vreng.sg.Model;
import no.zenriro.hvrc.vreng.sg.Transform;

import org.jogamp.java3d.TransformGroup;

@I18N
public class ManikinAnimation extends SimulationComponent {

	private static final String R_SHOULDER = "r_shoulder";
	/**
	 * Fallback prefix, tried only when the plain shoulder name is not among the model's named
	 * objects.
	 */
	public static final String HANIM_PREFIX = "hanim_";

	public final Property<RelativePath> file = addObjectProperty("File", new RelativePath("", FileType.ANIMATION));
	public final Property<String> reset = addObjectProperty("Reset", "ResetStandOrg");
	public final Property<String> stand = addObjectProperty("Stand", "waiting3");
	public final Property<String> walk = addObjectProperty("Walk", "Walk");
	public final Property<String> gesture = addObjectProperty("Gesture", "");
	public final Property<Boolean> tiltHead = addObjectProperty("TiltHead", false);
	public final Property<Float> headTilt = addObjectProperty("HeadTilt", 0f);
	public final Property<Boolean> pointAtTarget = addObjectProperty("PointAtTarget", false);
	public final Property<Vec3> target = addObjectProperty("Target", new Vec3());

	private Animations animations;
	/**
	 * Total elapsed time, which drives the reset and stand layers.
	 */
	private float time = 0;
	/**
	 * Sum of signed forward displacement, so the walk cycle tracks distance and runs backwards
	 * when the model moves backwards.
	 */
	private float walkTime = 0;
	/**
	 * Restarted at 0 whenever the gesture property changes, so a new gesture plays from its start.
	 */
	private float gestureTime = 0;
	/**
	 * World position at the previous update; it stays null until the first update that has
	 * animations loaded.
	 */
	private Vec3 prevPos = null;
	private final Mat4 pointAtArmRotation;

	{
		// A fixed correction composed once: a quarter turn about X, a half turn about Y, then 5
		// degrees about Z (5 / 360 * 2π ≈ 0.0873 rad).
		pointAtArmRotation = new Mat4();
		pointAtArmRotation.rotateEuler((float) (Math.PI / 2), 0, 0);
		pointAtArmRotation.rotateEuler(0, (float) Math.PI, 0);
		pointAtArmRotation.rotateEuler(0, 0, (float) 5.0 / 360.0f * (float) (Math.PI * 2.0));

	}

	@Override
	protected void attachedToWorld() {
		reload();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		Object source = evt.getSource();
		if (source == file) {
			reload();
		} else if (source == gesture) {
			gestureTime = 0;
		}
	}

	private void reload() {
		try {
			// Clear the animations and choices first, so that a missing or failing file leaves
			// empty lists rather than names from the previous file.
			animations = null;
			reset.setChoices(PropertyChoices.fromObjects(new ArrayList<String>(), true, true));
			stand.setChoices(PropertyChoices.fromObjects(new ArrayList<String>(), true, true));
			walk.setChoices(PropertyChoices.fromObjects(new ArrayList<String>(), true, true));
			gesture.setChoices(PropertyChoices.fromObjects(new ArrayList<String>(), true, true));
			World world = getWorld();
			if (world != null) {
				// A null stream loads nothing, and animations stays null.
				InputStream inputStream = world.getProject().toStream(file.get());
				if (inputStream != null) {
					List<JointInterpolator> interpolators = new AnimationLoader().load(inputStream);
					animations = new Animations(interpolators);
					List<String> animationNames = animations.getAnimationNames();
					reset.setChoices(PropertyChoices.fromObjects(animationNames, true, true));
					stand.setChoices(PropertyChoices.fromObjects(animationNames, true, true));
					walk.setChoices(PropertyChoices.fromObjects(animationNames, true, true));
					gesture.setChoices(PropertyChoices.fromObjects(animationNames, true, true));
				}
			}
		} catch (Exception e) {
			// Failures are only printed, and update then does nothing while animations is null.
			e.printStackTrace();
		}
	}

	@EventMethod(runInEditor = true)
	public void update(float deltaTime) {
		// The clock advances even while the model or transform is missing.
		time += deltaTime;
		Transform transform = getTransform();
		Model model = getComponent(Model.class);
		if (model == null || transform == null) {
			return;
		}
		if (animations != null) {
			// The reset pose is the base every frame; later layers overwrite only the joints they
			// animate.
			animations.update(reset.get(), model.namedObjects, time);
			Vec3 position = transform.getWorldTranslation();
			Mat4 transform2 = transform.getWorldTransform();
			Vec3 forward = transform2.getForward().scale_(1.0f);
			// On the first frame the displacement is zero, so the stand animation plays.
			if (prevPos == null)
				prevPos = new Vec3(position);
			// Displacement since the last frame projected on the forward axis. For example, 0.02
			// units forward adds 0.02 to walkTime. Values of 1e-4 or less count as standing, so
			// tiny jitter does not trigger walking.
			float dot = new Vec3(position).sub_(prevPos).dot(forward);
			if (Math.abs(dot) > 1.0E-4f) {
				walkTime += dot;
				animations.update(walk.get(), model.namedObjects, walkTime);
			} else {
				animations.update(stand.get(), model.namedObjects, time);
			}
			if (pointAtTarget.get()) {
				applyPointAt(model, target.get());
			}
			if (tiltHead.get()) {
				applyHeadTilt(model);
			}
			String selectedGesture = gesture.get();
			// An empty or unknown name gives null, and no gesture is applied.
			JointAnimation selected = animations.namedAnimations.get(selectedGesture);
			if (selected != null) {
				gestureTime += deltaTime;
				// The gesture plays while its time is below the sensor's cycleInterval. After that
				// the property is cleared, so it runs once.
				if (gestureTime < selected.timeSensor.cycleInterval) {
					animations.update(selected.name, model.namedObjects, gestureTime);
				} else {
					gesture.set("");
				}
			}
			// Updated in place after every use in this frame.
			prevPos.set(position);
		}
	}

	private void applyHeadTilt(Model model) {
		TransformGroup skullTrans = (TransformGroup) model.namedObjects.get("skullbase");
		if (skullTrans != null) {
			Mat4 mat = SGUtils.getTransform(skullTrans);
			// Clamped to [-π/3, π/2]; for example, 2.0 becomes 1.5708. It is then negated as the X
			// Euler angle and replaces the skull's rotation from the animation.
			double headTilt = Math.min(Math.PI / 2.0, Math.max(-Math.PI / 3.0, this.headTilt.get()));
			mat.setEuler(new Vec3(-headTilt, 0, 0));
			skullTrans.setTransform(mat);
		}
	}

	private void applyPointAt(Model model, Vec3 target) {
		TransformGroup tg = null;
		// Try the plain joint name first, then the prefixed name "hanim_r_shoulder".
		tg = (TransformGroup) model.namedObjects.get(R_SHOULDER);

		if (tg == null) {
			tg = (TransformGroup) model.namedObjects.get(HANIM_PREFIX + R_SHOULDER);
		}

		if (tg != null) {

			// The shoulder's world matrix; m is the same object and is changed in place below.
			Mat4 originalTries = SGUtils.getWorldTransform(tg);
			Mat4 m = originalTries;
			Vec3 origin = m.getTranslation();

			// lookAt builds a view matrix from the shoulder toward the target with world up.
			// Inverting it gives an object transform facing the target, and the fixed arm rotation
			// is applied after that.
			m.lookAt(origin, target, new Vec3(0, 1, 0));
			m.invert();
			m.mul(pointAtArmRotation);

			// The arm direction is the negated up axis of the result, which is then passed through
			// set(1, 0f) and normalized.
			Vec3 up = m.getUp().negate_();
			Vec3 setY = up.set(1, 0f);
			Vec3 setY2 = setY.normalize_();

			float forward = setY2.dot(getTransform().getForward().negate_());
			float right = setY2.dot(getTransform().getRight().negate_());

			// The pose is written only when the direction's dot product with the negated forward
			// axis is positive and its dot product with the negated right axis is above -0.5.
			// Otherwise the animated arm is left as it is.
			if (forward > 0 && right > -0.5f) {
				SGUtils.setWorldTransform(tg, m);
			}
			m = null;
		}
	}

}
