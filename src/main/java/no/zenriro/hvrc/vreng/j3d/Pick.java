package no.zenriro.hvrc.vreng.j3d;

import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;

import org.jogamp.java3d.Node;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Wrapper for more compact and human-friendly pick interface.
 * Holds the picked node, its simulation object and component, and the
 * intersection point and normal.
 *
 * @see FastPicker
 * @see SlowPicker
 */
public class Pick
{
	private final Node node;
	private final SimulationObject simulationObject;
	public SimulationComponent simulationComponent;
	/** In world coordinates */
	private final Point3f intersectionWorld = new Point3f();
	/** In world coordinates */
	private final Vec3 normalWorld = new Vec3(0, 1, 0);
	/** In the node's local coordinates */
	private final Vec3 normalLocal = new Vec3(0, 1, 0);
	private final boolean foundNormal;

	@SuppressWarnings({"ConstructorWithTooManyParameters"})
	public Pick(
		Node node, SimulationObject simulationObject, Point3f intersection,
		Vector3f normal)
	{
		this.node = node;
		this.simulationObject = simulationObject;
		// A null intersection leaves the point at (0, 0, 0).
		if (intersection != null)
			intersectionWorld.set(intersection);
		if (normal != null)
		{
			// Both normals start as the world normal. Only normalLocal is then taken into node
			// space.
			normalWorld.set(normal);
			normalLocal.set(normal);
			if (node != null)
			{
				// this transforms only by the node's world transformation, not
				// respecting bounds coordinates
				SGUtils.getWorldTransform(node).invert_().transform(normalLocal);
			}
		}
		// Needed because the default (0, 1, 0) cannot be told apart from a real upward normal.
		foundNormal = normal != null;
	}

	/** True if node is not null. */
	public boolean foundIntersection()
	{
		// True for any hit node, even one without a simulation object.
		return node != null;
	}

	/** True if a normal was given when creating this pick */
	public boolean foundNormal()
	{
		return foundNormal;
	}

	/** Returns null iff foundIntersection is false. */
	public Node getNode()
	{
		return node;
	}

	public SimulationObject getSimulationObject()
	{
		return simulationObject;
	}

	/** Coordinates in world space. */
	public Point3f getIntersectionWorld()
	{
		// Returns the internal instance, so changing it changes this pick. The same holds for both
		// normal getters.
		return intersectionWorld;
	}

	/** Coordinates in world space; (0, 1, 0) if foundNormal is false. */
	public Vec3 getNormalWorld()
	{
		return normalWorld;
	}

	/** Coordinates in node space; (0, 1, 0) if foundNormal is false. */
	public Vec3 getNormalLocal()
	{
		return normalLocal;
	}
}
