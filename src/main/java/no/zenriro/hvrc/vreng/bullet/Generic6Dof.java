/*
 * Joins the rigid bodies of two colliders with a Bullet Generic6DofConstraint placed at this
 * component's world transform. update removes the current constraint, then, if enabled and both
 * bodies exist, builds a new one with frames in each collider's local space, applies the limits
 * and registers it. Limit changes only reapply limits to the existing constraint. Any other
 * property change, attaching and startPhysics all rebuild. While attached, a small white cylinder
 * widget is added to the object's transform.
 */
package no.zenriro.hvrc.vreng.bullet;

import com.bulletphysics.dynamics.RigidBody;
import com.bulletphysics.dynamics.constraintsolver.Generic6DofConstraint;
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

/**
 * Generic 6 DOF constraint between two colliders with linear and angular limits.
 */
@I18N
public class Generic6Dof extends Constraint {

   /**
    * A cylinder of radius 0.1 from z = -0.2 to z = 0.2 marks the constraint's position.
    */
   private final ResizableCylinder model = new ResizableCylinder();
   private final Widget3D widget = new Widget3D(model.getRootBG());
   public final Property<Collider> colliderA = addObjectProperty("ColliderA", Collider.class);
   public final Property<Collider> colliderB = addObjectProperty("ColliderB", Collider.class);
   public final Property<Vec3> linearLowerLimit = addObjectProperty("LinearLowerLimit", new Vec3(0, 0, 0));
   public final Property<Vec3> linearUpperLimit = addObjectProperty("LinearUpperLimit", new Vec3(0, 0, 0));
   public final Property<Vec3> angularLowerLimit = addObjectProperty("AngularLowerLimit", new Vec3(0, 0, 0));
   public final Property<Vec3> angularUpperLimit = addObjectProperty("AngularUpperLimit", new Vec3(0, 0, 0));
   public final Property<Boolean> enabled = addObjectProperty("Enabled", true);
   /**
    * Null until the first successful build in update.
    */
   private Generic6DofConstraint constraint;

   {
      model.set(0.1f,
              new Vec3(0, 0, -0.2f),
              new Vec3(0, 0, 0.2f));
      model.setAppearance(BoxShield.colorApp(new Color3f(1, 1, 1)));
   }

   @Override
   protected void attachedToWorld() {
      // Builds the constraint before the widget is added.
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
   public void propertyChange(PropertyChangeEvent evt) {
      // Limit edits reuse the current constraint, while changes to the colliders or enabled
      // property need a rebuild.
      if (evt.getSource() == linearLowerLimit || evt.getSource() == linearUpperLimit || evt.getSource() == angularLowerLimit
              || evt.getSource() == angularUpperLimit) {
         applyLimits();
      } else {
         update();
      }
   }

   @Override
   public void startPhysics() {
      update();
   }

   public void update() {
      // Computing transformations for the rigid bodies.
      if (getWorld() != null) {
         PhysicsSystem physicsSystem = getSystem(PhysicsSystem.class);
         // Removes first so a rebuild never leaves two copies registered. When disabled or a body
         // is missing, the constraint stays out of the world.
         physicsSystem.removeConstraint(this);
         if (enabled.get()) {
            Mat4 worldSpaceC6Transform = getTransform().getWorldTransform();
            // Frames of the constraint relative to each collider.
            if (colliderA.get() != null && colliderA.get().getRigidBody() != null && colliderB.get() != null && colliderB.get().getRigidBody() != null) {
               RigidBody rigidBodyA = colliderA.get().getRigidBody();
               // Each frame is the inverse of the collider's world transform times the
               // constraint's world transform. With collider A at world (1,0,0) and this component
               // at (3,0,0), frame A is a translation of (2,0,0).
               Transform localAFrame = BulletUtils.toBulletTransform(colliderA.get().getTransform().getWorldTransform().invert_().mul_(worldSpaceC6Transform));
               RigidBody rigidBodyB = colliderB.get().getRigidBody();
               Transform localBFrame = BulletUtils.toBulletTransform(colliderB.get().getTransform().getWorldTransform().invert_().mul_(worldSpaceC6Transform));
               // The final true makes frame A the reference for the linear limits.
               constraint = new Generic6DofConstraint(rigidBodyA, rigidBodyB, localAFrame, localBFrame, true);
               applyLimits();
               physicsSystem.addConstraint(this);
            }
         }
      }
   }

   private void applyLimits() {
      // Limits set before a constraint exists remain in the properties and are applied when update
      // builds one.
      if (this.constraint == null) {
         return;
      }
      // Equal lower and upper values lock that axis, so the all-zero defaults lock all six degrees
      // of freedom.
      constraint.setLinearLowerLimit(new BulletVec3(linearLowerLimit.get()));
      constraint.setLinearUpperLimit(new BulletVec3(linearUpperLimit.get()));
      constraint.setAngularLowerLimit(new BulletVec3(angularLowerLimit.get()));
      constraint.setAngularUpperLimit(new BulletVec3(angularUpperLimit.get()));
   }
}
