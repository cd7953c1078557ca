/*
 * Joins one collider to another, or to a fixed point in the world, with a Bullet hinge placed at
 * this component's own world pose, and shows a small white cylinder as its editor widget. Each
 * rebuild goes through update, which removes the current constraint from the PhysicsSystem, builds
 * a new HingeConstraint from the colliders' rigid bodies and registers it again. Attaching to the
 * world, starting physics and most property changes all run update. Angle limits are kept in
 * degrees and pushed to the live constraint without a rebuild.
 */
package no.zenriro.hvrc.vreng.bullet;

import com.bulletphysics.dynamics.RigidBody;
import com.bulletphysics.dynamics.constraintsolver.HingeConstraint;
import com.bulletphysics.dynamics.constraintsolver.TypedConstraint;
import com.bulletphysics.linearmath.Transform;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.utils.j3d.geometry.ResizableCylinder;
import no.zenriro.hvrc.vreng.radiation.BoxShield;

import org.jogamp.vecmath.Color3f;

@I18N
public class Hinge extends Constraint {

	/* Widget components. */
	private final ResizableCylinder model = new ResizableCylinder();
	private final Widget3D widget = new Widget3D(model.getRootBG());

	/* Internal properties. */
	public final Property<Collider> colliderA = addObjectProperty("ColliderA", Collider.class);
	public final Property<Collider> colliderB = addObjectProperty("ColliderB", Collider.class);
	public final Property<Boolean> enabled = addObjectProperty("Enabled", true);
	public final Property<Float> lowerLimit = addObjectProperty("LowerLimit", 1.0f);
	public final Property<Float> upperLimit = addObjectProperty("UpperLimit", -1.0f);

	private HingeConstraint constraint;

	public Hinge() {
		// The cylinder runs along local Z, the axis a Bullet hinge frame turns about, so the
		// widget lines up with the hinge axis.
		model.set(0.1f, new Vec3(0, 0, -0.2f), new Vec3(0, 0, 0.2f));
		model.setAppearance(BoxShield.colorApp(new Color3f(1, 1, 1)));
	}

	@Override
	protected void attachedToWorld() {
		update();

		getSimulationObject().getTransform().addContent(widget);
		notifyPropertyChanged(new PropertyChangeEvent(this,
				"ScenegraphContentChanged", "", ""));
		
	}

	@Override
	protected void willBeDetachedFromWorld() {
		getSimulationObject().getTransform().removeContent(widget);
		notifyPropertyChanged(new PropertyChangeEvent(this,
				"ScenegraphContentChanged", "", ""));	}

	@Override
	public TypedConstraint getTypedConstraint() {
		return constraint;
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Only limit edits avoid a full rebuild; any other property change, including the
		// colliders or Enabled, recreates the constraint.
		if (event.getSource() == lowerLimit || event.getSource() == upperLimit) {
			updateLimit();
		} else {
			update();
		}
	}

	private void updateLimit() {
		if (constraint != null) {
			// Limits are stored in degrees, so 90 becomes about 1.5708 radians; before the first
			// successful update there is no constraint and nothing happens.
			constraint.setLimit((float) Math.toRadians(lowerLimit.get()),
					(float) Math.toRadians(upperLimit.get()));
		}
	}

	@Override
	public void startPhysics() {
		update();
	}

	public void update() {
		if (getWorld() == null) {
			return;
		}

		PhysicsSystem system = getSystem(PhysicsSystem.class);
		// Removal comes before the field is replaced, because removeConstraint looks the
		// constraint up through getTypedConstraint; replacing it first would leave the old one in
		// the dynamics world.
		system.removeConstraint(this);

		if (!enabled.get()) {
			return;
		}

		Mat4 transform = getTransform().getWorldTransform();

		if (colliderA.get() == null || colliderA.get().getRigidBody() == null) {
			return;
		}

		final RigidBody bodyA = colliderA.get().getRigidBody();
		// The inverse of collider A's world matrix times the hinge's world matrix gives the hinge
		// pose in A's local frame, which is what Bullet expects as frameInA.
		Mat4 localA = colliderA.get().getTransform().getWorldTransform().invert_().mul_(transform);
		final Transform frameInA = BulletUtils.toBulletTransform(localA);

		if (colliderB.get() != null && colliderB.get().getRigidBody() != null) {
			final RigidBody bodyB = colliderB.get().getRigidBody();
			Mat4 localB = colliderB.get().getTransform().getWorldTransform().invert_().mul_(transform);
			final Transform frameInB = BulletUtils.toBulletTransform(localB);
			constraint = new HingeConstraint(bodyA, bodyB, frameInA, frameInB);
		} else {
			// Without a usable collider B, body A is hinged to the world at the given frame.
			constraint = new HingeConstraint(bodyA, frameInA);
		}
		updateLimit();

		system.addConstraint(this);
	}
}
