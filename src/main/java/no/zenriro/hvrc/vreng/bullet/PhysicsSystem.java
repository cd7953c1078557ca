/*
 * Owns the Bullet DiscreteDynamicsWorld and drives it from the event loop. Colliders, constraints
 * and characters join and leave it through the package-level add and remove methods. While
 * enabled, each update notifies SimulationStepListeners, steps the world, then lets the
 * IntersectionDetector turn contact changes into collision events. Enabling calls startPhysics on
 * every PhysicsObject component; disabling flushes cached pairs, zeroes velocities and calls
 * stopPhysics. simulationStarted and simulationStopped switch between the two.
 */
package no.zenriro.hvrc.vreng.bullet;

import com.bulletphysics.collision.broadphase.AxisSweep3;
import com.bulletphysics.collision.broadphase.BroadphaseInterface;
import com.bulletphysics.collision.dispatch.CollisionDispatcher;
import com.bulletphysics.collision.dispatch.CollisionObject;
import com.bulletphysics.collision.dispatch.DefaultCollisionConfiguration;
import com.bulletphysics.collision.dispatch.GhostObject;
import com.bulletphysics.collision.dispatch.GhostPairCallback;
import com.bulletphysics.dynamics.ActionInterface;
import com.bulletphysics.dynamics.DiscreteDynamicsWorld;
import com.bulletphysics.dynamics.DynamicsWorld;
import com.bulletphysics.dynamics.RigidBody;
import com.bulletphysics.dynamics.character.KinematicCharacterController;
import com.bulletphysics.dynamics.constraintsolver.SequentialImpulseConstraintSolver;
import com.bulletphysics.dynamics.constraintsolver.TypedConstraint;
import com.bulletphysics.extras.gimpact.GImpactCollisionAlgorithm;

import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.vreng.core.SimulationSystem;
import no.zenriro.hvrc.vreng.event.EventMethod;
import no.zenriro.hvrc.vreng.event.EventSystem;

import org.jogamp.java3d.Bounds;
import org.jogamp.vecmath.Vector3f;

/**
 * The PhysicsSystem steps and masters the DynamicsWorld in which all physics
 * objects exist.
 * 
 */
public class PhysicsSystem extends SimulationSystem
{

	/**
	 * Most broadphase handles the AxisSweep3 can hold.
	 */
	private static final int MAX_PROXIES = 1024;

	public DynamicsWorld dynamicsWorld = null;
	private IntersectionDetector intersectionDetector;

	
	
	private boolean enabled = false;

	public PhysicsSystem()
	{
		initPhysics();
		this.intersectionDetector = new IntersectionDetector(this);
	}

	@Override
	public void simulationStarted()
	{
		setEnabled(true);
	}

	@Override
	public void simulationStopped()
	{
		setEnabled(false);
	}

	private void initPhysics()
	{
		DefaultCollisionConfiguration collision = new DefaultCollisionConfiguration();

		CollisionDispatcher dispatcher = new CollisionDispatcher(collision);
		// Registers GImpact collision so the GImpactMeshShape built by MeshCollider can collide.
		GImpactCollisionAlgorithm.registerAlgorithm(dispatcher);

		// The sweep-and-prune broadphase covers a fixed cube of 20000 units per side, centred on
		// the origin.
		final Vector3f worldAabbMin = new Vector3f(-10000, -10000, -10000);
		final Vector3f worldAabbMax = new Vector3f(10000, 10000, 10000);

		BroadphaseInterface overlappingPairCache = new AxisSweep3(
		    new BulletVec3(worldAabbMin), new BulletVec3(worldAabbMax),
		    MAX_PROXIES);

		SequentialImpulseConstraintSolver solver = new SequentialImpulseConstraintSolver();

		dynamicsWorld = new DiscreteDynamicsWorld(dispatcher,
		    overlappingPairCache, solver, collision);
		dynamicsWorld.setGravity(new BulletVec3(0, -10, 0));
		// GhostPairCallback lets ghost objects, such as those of character controllers, keep their
		// own list of overlapping pairs.
		overlappingPairCache.getOverlappingPairCache()
		    .setInternalGhostPairCallback(new GhostPairCallback());
	}

	@EventMethod(runInEditor = true, name = "update", priority = 0)
	public synchronized void updatePhysics(float deltaTime)
	{

		// The method is also called in the editor, but nothing steps until simulationStarted
		// enables the system; a zero or negative deltaTime is ignored.
		if (enabled && deltaTime > 0)
		{
			// The listener list is fetched once, so the same listeners get both the before and the
			// after call.
			List<SimulationStepListener> listeners = getWorld().getComponents(
					SimulationStepListener.class);
			for(SimulationStepListener listener: listeners) listener.beforeStepSimulation();
			
			dynamicsWorld.stepSimulation(deltaTime);

			for(SimulationStepListener listener: listeners) listener.afterStepSimulation();
			// Contact processing follows the step so events reflect the new contact state; the
			// detector must update before either notify call.
			intersectionDetector.update();
			intersectionDetector.notifyEventSystem(getWorld().getSystem(
			    EventSystem.class));
			intersectionDetector.notifyCollisionDetectors(getWorld());
		}
	}

	public synchronized void setEnabled(boolean enabled)
	{
		// Only a real change acts, so repeated calls do not run start or stop twice.
		if (this.enabled != enabled)
		{
			this.enabled = enabled;
			if (enabled)
			{
				start();
			}
			else
			{
				stop();
			}
		}
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	
	synchronized void addCollider(Collider collider)
	{
		RigidBody body = collider.getRigidBody();

		dynamicsWorld.addRigidBody(body);
	}

	synchronized void removeCollider(Collider collider)
	{
		RigidBody body = collider.getRigidBody();

		// A collider without a body yet is ignored, so callers can remove before their first add.
		if (body != null)
		{
			dynamicsWorld.removeRigidBody(body);
		}
	}

	synchronized void addConstraint(Constraint constraint)
	{
		TypedConstraint bconstraint = constraint.getTypedConstraint();

		if (bconstraint != null)
		{
			// The true flag turns off collisions between the two bodies joined by the constraint.
			dynamicsWorld.addConstraint(bconstraint, true);
		}
	}

	synchronized void removeConstraint(Constraint constraint)
	{
		TypedConstraint bconstraint = constraint.getTypedConstraint();

		if (bconstraint != null)
		{
			dynamicsWorld.removeConstraint(bconstraint);
		}
	}

	
	
	
	synchronized void addCharacter(CharacterController character)
	{
		// Character group (32) colliding with the static and default groups (2 | 1)
		dynamicsWorld.addCollisionObject(character.getGhostObject(),
		    (short) 32,
		    (short) 3);
		dynamicsWorld.addAction(character.getController());
	}

	synchronized void removeCharacter(CharacterController character)
	{
		dynamicsWorld.removeAction(character.getController());
		dynamicsWorld.removeCollisionObject(character.getGhostObject());
	}

	public synchronized void stop()
	{
		
		// Step simulation once without substeps to remove all traces of
		// objects that have been moved and removed.
		dynamicsWorld.stepSimulation((1f / 60f), 0);

		// Reset the entire physics world
		for (int i = 0; i < dynamicsWorld.getNumCollisionObjects(); i++)
		{
			CollisionObject colObj = dynamicsWorld.getCollisionObjectArray().get(
			    i);
			RigidBody body = RigidBody.upcast(colObj);

			if (body != null)
			{
				// Dropping every cached pair for the body clears its contact manifolds, so the
				// next run starts without old contacts.
				dynamicsWorld.getBroadphase().getOverlappingPairCache()
				    .cleanProxyFromPairs(colObj.getBroadphaseHandle(),
				        dynamicsWorld.getDispatcher());
			
				// Static bodies have no velocity to reset; moving bodies are brought to rest.
				if (!body.isStaticObject())
				{
					body.setLinearVelocity(new BulletVec3(0, 0, 0));
					body.setAngularVelocity(new BulletVec3(0, 0, 0));
				}
			}
			else
			{
				if(colObj instanceof GhostObject)
				{
					GhostObject ghost = (GhostObject) colObj;
				
					dynamicsWorld.getBroadphase().getOverlappingPairCache()
				    .cleanProxyFromPairs(ghost.getBroadphaseHandle(),
				        dynamicsWorld.getDispatcher());
				}
			}
		}

		// Components get stopPhysics only after the pair caches are cleaned and velocities zeroed.
		for (PhysicsObject o : getWorld().getComponents(PhysicsObject.class))
		{
			o.stopPhysics();
		}

		for (int i = 0; i < dynamicsWorld.getNumActions(); i++)
		{
			ActionInterface action = dynamicsWorld.getAction(i);
			
			// Every action that is a KinematicCharacterController, MyKinematicCharacterController
			// included, is reset.
			if(action instanceof KinematicCharacterController)
			{
				System.out.println("reset kinematic");
				((KinematicCharacterController)action).reset();
			}
		}
		
		
		
		
	}

	public synchronized void start()
	{
		// Each PhysicsObject gets startPhysics; Hinge, for example, rebuilds its constraint here.
		for (PhysicsObject o : getWorld().getComponents(PhysicsObject.class))
		{
			o.startPhysics();
		}
	}

	public BBox getStaticMeshBounds()
	{
		List<Bounds> bounds = new ArrayList<Bounds>();
		// Each StaticMeshCollider's box is moved into world space before the union is taken;
		// colliders with no box are skipped, and null is returned when none has one.
		for (StaticMeshCollider m : getWorld().getComponents(
		    StaticMeshCollider.class))
		{
			BBox b = m.getBBox();
			if (b != null)
			{
				b.transform(m.getTransform().getWorldTransform());
				bounds.add(b);
			}
		}
		if (bounds.size() > 0)
		{
			BBox result = new BBox(bounds.toArray(new BBox[bounds.size()]));
			return result;
		}
		else
		{
			return null;
		}
	}

}
