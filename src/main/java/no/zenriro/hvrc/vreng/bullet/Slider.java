/*
 * Keeps a JBullet slider constraint between two colliders' rigid bodies in step with its
 * properties and its own world pose. Property changes, attachment to the world and the start of
 * physics all call update(), which drops the current constraint from the PhysicsSystem and, when
 * enabled and both bodies exist, builds a new one and registers it again.
 */
package no.zenriro.hvrc.vreng.bullet;

import com.bulletphysics.dynamics.RigidBody;
import com.bulletphysics.dynamics.constraintsolver.SliderConstraint;
import com.bulletphysics.dynamics.constraintsolver.TypedConstraint;
import com.bulletphysics.linearmath.Transform;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.Mat4;

@I18N
public class Slider extends Constraint {

	public final Property<Collider>	colliderA	= addObjectProperty("ColliderA", Collider.class);
	public final Property<Collider>	colliderB	= addObjectProperty("ColliderB", Collider.class);
	public final Property<Boolean>	enabled		= addObjectProperty("Enabled", true);

	private SliderConstraint		constraint;

	@Override
	public TypedConstraint getTypedConstraint() {
		return constraint;
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		update();
	}

	@Override
	protected void attachedToWorld() {
		update();
	}

	@Override
	public void startPhysics() {
		update();
	}

	public void update() {
		PhysicsSystem physicsSystem = getSystem(PhysicsSystem.class);
		if (physicsSystem == null) {
			return;
		}

		// Removing first means that disabling the slider or clearing a collider leaves no
		// constraint in the simulation, and a rebuild replaces the old constraint instead of
		// adding a second one.
		physicsSystem.removeConstraint(this);

		if (!enabled.get()) {
			return;
		}

		Mat4 constraintTransform = getTransform().getWorldTransform();

		Collider colliderA = this.colliderA.get();
		Collider colliderB = this.colliderB.get();

		if ((colliderA == null) || (colliderA.getRigidBody() == null) || (colliderB == null)
				|| (colliderB.getRigidBody() == null)) {
			return;
		}

		RigidBody rigidBodyA = colliderA.getRigidBody();
		// Each frame is the slider's world pose in that collider's local space: inverse(collider
		// world) × slider world. For a collider at world x=2 and a slider at x=5, the frame is a
		// translation of 3 along x.
		Transform aFrame = BulletUtils.toBulletTransform(colliderA.getTransform().getWorldTransform().invert_()
				.mul_(constraintTransform));
		RigidBody rigidBodyB = colliderB.getRigidBody();
		Transform bFrame = BulletUtils.toBulletTransform(colliderB.getTransform().getWorldTransform().invert_()
				.mul_(constraintTransform));

		constraint = new SliderConstraint(rigidBodyA, rigidBodyB, aFrame, bFrame, true);

		physicsSystem.addConstraint(this);
	}
}
