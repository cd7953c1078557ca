/*
 * Tracks, from one physics step to the next, which Bullet contact manifolds hold at least one
 * contact point, and turns the changes into entered, stayed and exited collision events.
 * PhysicsSystem calls update after each step and then the two notify methods, which read the three
 * sets that update fills. The synchronized methods keep a notify call from seeing the sets half
 * rebuilt. Events go to the EventSystem once per manifold, and to each CollisionDetector whose
 * collider pair matches a manifold.
 */
package no.zenriro.hvrc.vreng.bullet;

import com.bulletphysics.collision.narrowphase.PersistentManifold;
import com.bulletphysics.dynamics.DynamicsWorld;
import com.bulletphysics.dynamics.RigidBody;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.event.EventOut;
import no.zenriro.hvrc.vreng.event.EventSystem;

/**
 * The IntersectionDetector maintains a list of intersecting rigid body pairs.
 * It processes all manifolds in the CollisionDispatcher and determines which
 * pairs contain at least one contact point. The list of intersecting pairs is
 * then compared to collision objects, which have geometry attached, to
 * determine which objects are colliding.
 * 
 */
public class IntersectionDetector {

	/**
	 * Manifolds with contacts after the latest update; newly entered ones are included here too,
	 * so a new contact gets both an entered and a stayed event in the same step.
	 */
	public final Set<PersistentManifold> manifolds = new HashSet<PersistentManifold>();
	public final Set<PersistentManifold> addedManifolds = new HashSet<PersistentManifold>();
	public final Set<PersistentManifold> removedManifolds = new HashSet<PersistentManifold>();

	private final PhysicsSystem physicsSystem;

	public IntersectionDetector(PhysicsSystem physicsSystem) {
		this.physicsSystem = physicsSystem;
	}

	public synchronized void update() {
		// Example: with {m1, m2} before and {m2, m3} now, added becomes {m3}, removed {m1} and
		// manifolds {m2, m3}. Both differences must be taken before manifolds is overwritten.
		Set<PersistentManifold> newManifolds = getManifoldsWithContacts();
		addedManifolds.clear();
		addedManifolds.addAll(newManifolds);
		addedManifolds.removeAll(manifolds);
		removedManifolds.clear();
		removedManifolds.addAll(manifolds);
		removedManifolds.removeAll(newManifolds);
		manifolds.clear();
		manifolds.addAll(newManifolds);
	}

	/**
	 * Returns which rigid bodies have ongoing intersections.
	 */
	private Set<PersistentManifold> getManifoldsWithContacts() {
		Set<PersistentManifold> set = new HashSet<PersistentManifold>();

		DynamicsWorld world = physicsSystem.dynamicsWorld;
		int numManifolds = world.getDispatcher().getNumManifolds();
		for (int i = 0; i < numManifolds; ++i) {
			PersistentManifold manifold = world.getDispatcher()
					.getManifoldByIndexInternal(i);
			
			// The dispatcher can hold a manifold for an overlapping pair that has no contact
			// points; such a pair does not count as touching.
			if (manifold.getNumContacts() > 0){
				set.add(manifold);
			}
		}
		return set;
	}

	/**
	 * Sends Bullet collision events to the Vreng EventSystem.
	 */
	public synchronized void notifyEventSystem(EventSystem eventSystem) {
		for (PersistentManifold manifold : addedManifolds) {
			eventSystem.queueCall("collisionEntered", manifold);
		}
		for (PersistentManifold manifold : manifolds) {
			eventSystem.queueCall("collisionStayed", manifold);
		}
		for (PersistentManifold manifold : removedManifolds) {
			eventSystem.queueCall("collisionExited", manifold);
		}
	}

	/**
	 * Sends collision events to matching collision detectors.
	 */
	public synchronized void notifyCollisionDetectors(World world) {
		for (CollisionDetector detector : getMatchingDetectors(world,
				addedManifolds)) {
			EventOut.invokeIfNotNull(detector.collisionEntered.get());
		}
		for (CollisionDetector detector : getMatchingDetectors(world, manifolds)) {
			EventOut.invokeIfNotNull(detector.collisionStayed.get());
		}
		for (CollisionDetector detector : getMatchingDetectors(world,
				removedManifolds)) {
			EventOut.invokeIfNotNull(detector.collisionExited.get());
		}
	}

	/**
	 * Returns the CollisionDetectors matching collisions in the given set of
	 * manifolds.
	 */
	public Collection<CollisionDetector> getMatchingDetectors(World world,
			Set<PersistentManifold> manifolds) {
		List<CollisionDetector> detectors = new ArrayList<CollisionDetector>();

		// An empty set returns an empty list without looking up components. Each detector is added
		// at most once, however many manifolds match it, so it fires once per phase.
		if (manifolds.size() > 0) {
			for (CollisionDetector detector : world
					.getComponents(CollisionDetector.class)) {
				if (detectorMatchManifolds(detector, manifolds)) {
					detectors.add(detector);
				}
			}
		}

		return detectors;
	}

	private boolean detectorMatchManifolds(CollisionDetector detector,
			Set<PersistentManifold> manifolds) {
		Collider a = detector.colliderA.get();
		Collider b = detector.colliderB.get();

		// A detector with either collider unset never matches.
		if (a == null || b == null) {
			return false;
		}
		for (PersistentManifold manifold : manifolds) {
			if (colliderPairMatchManifold(a, b, manifold)) {
				return true;
			}
		}
		return false;
	}

	private boolean colliderPairMatchManifold(Collider a, Collider b,
			PersistentManifold manifold) {
		RigidBody body0 = (RigidBody) manifold.getBody0();
		RigidBody body1 = (RigidBody) manifold.getBody1();

		// Bodies whose user pointer is not a Collider cannot belong to any detector's pair.
		if (body0 == null || !(body0.getUserPointer() instanceof Collider)
				|| body1 == null || !(body1.getUserPointer() instanceof Collider)) {
			return false;
		}
		Collider c0 = (Collider) body0.getUserPointer();
		Collider c1 = (Collider) body1.getUserPointer();

		// Order does not matter: a detector for (A, B) matches a manifold whose bodies are B then
		// A.
		return (a == c0 && b == c1) || (a == c1 && b == c0);
	}
}
