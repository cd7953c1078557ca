/*
 * Joins the rigid bodies of two colliders with a Bullet point-to-point constraint at this
 * component's world position, or pins the first collider alone when the second has no body, and
 * draws a small white sphere at that point. updatePivots stores the pivots in each collider's
 * local frame; startPhysics calls it, and so does switching enabled on. update discards the
 * constraint and rebuilds it, then registers it again with the PhysicsSystem, whenever the
 * colliders or the enabled flag change. The tau and damping properties read and write a setting
 * object that survives each rebuild.
 */
package no.zenriro.hvrc.vreng.bullet;

import com.bulletphysics.dynamics.RigidBody;
import com.bulletphysics.dynamics.constraintsolver.Point2PointConstraint;
import com.bulletphysics.dynamics.constraintsolver.TypedConstraint;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.utils.j3d.geometry.ResizableSphere;
import no.zenriro.hvrc.vreng.radiation.BoxShield;

import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Vector3f;

@I18N
public class BallSocket extends Constraint {
	
	private final ResizableSphere model = new ResizableSphere();
	private final Widget3D widget = new Widget3D(model.getRootBG());
	
	public final Property<Collider> colliderA = addObjectProperty("ColliderA", Collider.class);
	public final Property<Collider> colliderB = addObjectProperty("ColliderB", Collider.class);
	public final Property<Boolean> enabled = addObjectProperty("Enabled", true);
	public final Property<Boolean> visualise = addMethod("Visible", widget);

	public final Property<Float> tau = addMethod("Tau");
	public final Property<Float> damping = addMethod("Damping");

	/**
	 * Starts without bodies; until update replaces it, it only carries the setting that setTau and
	 * setDamping edit.
	 */
	private Point2PointConstraint constraint = new Point2PointConstraint();
	/**
	 * Cached pivots in each collider's local space, reused whenever update builds a new
	 * constraint.
	 */
	private Vector3f pivotInA = new Vector3f();
	private Vector3f pivotInB = new Vector3f();

	public BallSocket() {
		model.set(new Vec3(), 0.1f);
		model.setAppearance(BoxShield.colorApp(new Color3f(1, 1, 1)));
	}

	@Override
	protected void attachedToWorld() {
		update();
		getSimulationObject().getTransform().addContent(widget);
		notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
	}

	@Override
	protected void willBeDetachedFromWorld() {
		getSimulationObject().getTransform().removeContent(widget);
		notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
	}

	@Override
	public TypedConstraint getTypedConstraint() {
		return constraint;
	}

	@Override
	public void propertyChange(PropertyChangeEvent pce) {
		if (pce.getSource() == colliderA || pce.getSource() == colliderB) {
			update();
		} else if (pce.getSource() == enabled) {
			// Pivots are captured again only when switching on, so the current arrangement becomes
			// the rest pose; switching off just removes the constraint.
			if (enabled.get()) {
				updatePivots();
			}
			update();
		}
	}

	@Override
	public void startPhysics() {
		updatePivots();
	}

	public void updatePivots() {
		Vec3 connectionVector = getTransform().getWorldTranslation();

		if (colliderA.get() != null) {
			setPivotInA(getPivot(colliderA.get(), connectionVector));
		}

		if (colliderB.get() != null) {
			setPivotInB(getPivot(colliderB.get(), connectionVector));
		}
	}

	private Vec3 getPivot(Collider collider, Vec3 connectionVector) {
		// Maps the world connection point into the collider's local frame through its inverse
		// world transform; e.g. a collider at (2,0,0) with no rotation and a socket at (3,1,0)
		// give the pivot (1,1,0).
		return collider.getTransform().getWorldTransform().invert_().transformAsPoint(new Vec3(connectionVector));
	}

	private void setPivotInA(Vector3f pivotIn) {
		pivotInA.set(pivotIn);
		constraint.setPivotA(new BulletVec3(pivotIn));
	}

	private void setPivotInB(Vector3f pivotIn) {
		pivotInB.set(pivotIn);
		constraint.setPivotB(new BulletVec3(pivotIn));
	}

	protected float getTau() {
		return constraint.setting.tau;
	}

	protected void setTau(float tau) {
		constraint.setting.tau = tau;
	}

	protected float getDamping() {
		return constraint.setting.damping;
	}

	protected void setDamping(float damping) {
		constraint.setting.damping = damping;
	}

	private void update() {
		// Without a world there is no PhysicsSystem to register with; attachedToWorld calls update
		// again once attached.
		if (getWorld() == null)
			return;
		PhysicsSystem sys = getSystem(PhysicsSystem.class);
		// Removing first keeps a single registration, and when disabled or when A has no body the
		// socket stays unregistered.
		sys.removeConstraint(this);
		if (enabled.get()) {
			Collider fcollA = colliderA.get();
			if (fcollA != null && fcollA.getRigidBody() != null) {
				// A new Point2PointConstraint comes with a fresh setting, so the old one is kept
				// and reassigned to preserve tau and damping.
				Point2PointConstraint.ConstraintSetting setting = constraint.setting;
				RigidBody rbA = fcollA.getRigidBody();
				Collider fcollB = colliderB.get();
				if (fcollB != null && fcollB.getRigidBody() != null) {

					RigidBody rbB = fcollB.getRigidBody();
					constraint = new Point2PointConstraint(rbA, rbB, new BulletVec3(pivotInA), new BulletVec3(pivotInB));
				} else {
					// With no usable second body, collider A alone is held at its pivot.
					constraint = new Point2PointConstraint(rbA, new BulletVec3(pivotInA));
				}
				constraint.setting = setting;
				sys.addConstraint(this);
			}
		}
	}
}
