/*
 * Base for physics constraints: it registers its TypedConstraint with the world's PhysicsSystem
 * when attached and removes it just before detaching, while stopPhysics does nothing.
 */
package no.zenriro.hvrc.vreng.bullet;

import com.bulletphysics.dynamics.constraintsolver.TypedConstraint;

import no.zenriro.hvrc.vreng.core.SimulationComponent;

public abstract class Constraint extends SimulationComponent implements PhysicsObject {

   public abstract TypedConstraint getTypedConstraint();

   @Override
   public void stopPhysics() {
      // do nothing
   }

   @Override
   protected void attachedToWorld() {
      getSystem(PhysicsSystem.class).addConstraint(this);
   }

   @Override
   protected void willBeDetachedFromWorld() {
      getSystem(PhysicsSystem.class).removeConstraint(this);
   }
}
