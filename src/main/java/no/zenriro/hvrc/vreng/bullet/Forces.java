/*
 * Before each physics step, applies the configured force and torque to the rigid body of every
 * Collider on the object. Each local vector is turned by the object's world transform as a
 * direction and added to its world vector. After each step, the linear velocity is read back into
 * a read-only property.
 */
package no.zenriro.hvrc.vreng.bullet;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.property.annotation.ReadOnly;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

@I18N
public class Forces extends SimulationComponent implements SimulationStepListener {

   public final Property<Vec3> forceLocal = addObjectProperty("ForceLocal", new Vec3());
   public final Property<Vec3> forceWorld = addObjectProperty("ForceWorld", new Vec3());
   public final Property<Vec3> torqueLocal = addObjectProperty("TorqueLocal", new Vec3());
   public final Property<Vec3> torqueWorld = addObjectProperty("TorqueWorld", new Vec3());
   @ReadOnly
   public final Property<Vec3> linearVelocityWorld = addObjectProperty("LinearVelocityWorld", new Vec3());

   @Override
   public void beforeStepSimulation() {
      for (Collider collider : getComponents(Collider.class)) {
         // Copies keep add from changing the values stored in the properties.
         Vec3 tempForceLocal = new Vec3(forceLocal.get());
         Vec3 tempForceWorld = new Vec3(forceWorld.get());
         // Skips the call when both vectors are zero; otherwise the force is applied and activate
         // wakes the body so a sleeping body responds. Example: local (1,0,0) on an object turned
         // 90 degrees about y becomes a world vector along the z-axis, added to forceWorld.
         if (tempForceLocal.lengthSquared() > 0 || tempForceWorld.lengthSquared() > 0) {
            tempForceWorld.add(getTransform().getWorldTransform().transformAsVector(new Vec3(tempForceLocal)));
            collider.getRigidBody().applyCentralForce(new BulletVec3(tempForceWorld));
            collider.getRigidBody().activate();
         }
         Vec3 tempTorqueLocal = new Vec3(torqueLocal.get());
         Vec3 tempTorqueWorld = new Vec3(torqueWorld.get());
         // The length and lengthSquared tests both pass only for a non-zero vector.
         if (tempTorqueLocal.length() > 0 || tempTorqueWorld.lengthSquared() > 0) {
            tempTorqueWorld.add(getTransform().getWorldTransform().transformAsVector(new Vec3(tempTorqueLocal)));
            collider.getRigidBody().applyTorque(new BulletVec3(tempTorqueWorld));
            collider.getRigidBody().activate();
         }
      }
   }

   @Override
   public void afterStepSimulation() {
      // With several colliders, each one overwrites the property, so it ends with the last
      // collider's velocity.
      for (Collider collider : getComponents(Collider.class)) {
         Vec3 velocityWorld = new Vec3();
         collider.getRigidBody().getLinearVelocity(new BulletVec3(velocityWorld));
         linearVelocityWorld.forceSet(velocityWorld);
      }
   }
}
