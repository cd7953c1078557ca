package no.zenriro.hvrc.create.util.viewer.calc;

import java.util.HashSet;
import java.util.Set;

import no.zenriro.hvrc.create.util.viewer.world.NeoNode;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.sg.SceneGraphSystem;

import org.jogamp.java3d.Node;
import org.jogamp.java3d.utils.picking.PickIntersection;
import org.jogamp.java3d.utils.picking.PickResult;
import org.jogamp.java3d.utils.picking.PickTool;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;

/**
 * Class to determine the floor height for a given object, and to calculate the vertical
 * position of the object versus the floor.
 * When this object is created, the initialisation runs and tries to find the relevant floor objects
 * below the object.
 * The floor are determined based on the content nodes contained by the given tag.
 */
public class FloorHeight
{
	/**
	 * Selects which point of the bounding box is used as the origin of the downward floor ray.
	 */
	public enum CardinalityType
	{
		LOWER_CENTER,
		CENTER,
		UPPER_CENTER
	}
	
	public NeoObject neoObj;
	
	/**
	 * The nodes collected from all the content nodes which can be matched using the provided
	 * tag string.
	 */
	private final Set<Node> floorNodes;
	
	/**
	 * The center of the BBox for the object, in world coordinates.
	 */
	private final Vec3 center;
	
	/**
	 * Null when no floor node was hit below the center.
	 */
	private final Vec3 intersection;
	
	private NeoWorld world;

	/**
	 * Calculates the floor and the objects vertical position relative to the floor. This constructor uses
	 * the upper center of the object's own bounding box, without its children.
	 * @param neoObj The object to get the floor for.
	 * @param tag The tag to use for finding floorNodes, which are nodes with one or more tags matching this
	 *  parameter.
	 * @param typeTag The tag used to select the nodes of the floor objects.
	 * @param neoWorld The world to search for floorNodes nodes.
	 */
	public FloorHeight(NeoObject neoObj, String tag, String typeTag, NeoWorld neoWorld)
	{
		// Defaults to UPPER_CENTER and to the object's own box without its children.
		this (neoObj, tag, typeTag, CardinalityType.UPPER_CENTER, false, neoWorld);
	}
	
	/**
	 * Calculates the floor and the objects vertical position relative to the floor. The bounding box
	 * of the object, optionally including its children's boxes, is used to find the center of the object.
	 * @param neoObj The object to get the floor for.
	 * @param tag The tag to use for finding floorNodes, which are nodes with one or more tags matching this
	 *  parameter.
	 * @param typeTag The tag used to select the nodes of the floor objects.
	 * @param type The type of cardinality to use when finding the center of the object. Upper is normally used
	 *  to represent the top of the object.
	 * @param includeChildren Whether the children's bounding boxes are included.
	 * @param neoWorld The world to search for floorNodes nodes.
	 */
	public FloorHeight(NeoObject neoObj, String tag, String typeTag, CardinalityType type, boolean includeChildren, NeoWorld neoWorld)
	{
		this.neoObj = neoObj;
		// world must be set before getFloorNodes and intersect, which both read it.
		this.world = neoWorld;

		floorNodes = getFloorNodes(tag, typeTag);

		center = getObjCenter((includeChildren) ? neoObj.getBoundingBoxWorldIncludingChildren() : neoObj.getBoundingBoxWorld(), type);
		// The ray points straight down along -y, so floor geometry above the center is never
		// found.
		intersection = intersect(center, new Vec3(0, -1, 0), floorNodes);
	}
	
	public FloorHeight(NeoObject neoObj, SimulationObject floorObj, CardinalityType type, boolean includeChildren, NeoWorld neoWorld)
	{
		this.neoObj = neoObj;
		this.world = neoWorld;

		Set<Node> floorNodes = new HashSet<Node>();
		// Only this object's content parent is used. Hits anywhere under it still count through
		// the parent walk in isPartOfFloor.
		floorNodes.add(floorObj.getTransform().getContentParent());
		this.floorNodes = floorNodes;

		center = getObjCenter((includeChildren) ? neoObj.getBoundingBoxWorldIncludingChildren() : neoObj.getBoundingBoxWorld(), type);
		intersection = intersect(center, new Vec3(0, -1, 0), floorNodes);
	}
	
	private Set<Node> getFloorNodes(String tag, String typeTag)
	{
		Set<Node> floorNodes = new HashSet<Node>();
		NeoNode nnode;
		// First adds the typeTag nodes of each tagged object, then each object's content parent.
		// The set collapses nodes that appear in both passes.
		for (NeoObject neoFloor : world.getObjectsByTag(tag))
		{
			for (Object o : neoFloor.getAllNodes(typeTag))
			{
				nnode = (NeoNode)o;
				floorNodes.add(nnode.getNode());
			}
		}
		for (NeoObject neoFloor : world.getObjectsByTag(tag))
		{
			floorNodes.add(neoFloor.getSimulationObject().getTransform().getContentParent());
		}
		return floorNodes;
	}

	/**
	* Gets the correct Vec3 from the NeoObject's BoundingBox, depending on the
	* value of the CardinalityType parameter.
	* @param bbox the bounding box to take the point from
	* @param cardinalityType The type of Vec3 to return
	*/
	private Vec3 getObjCenter(BBox bbox, CardinalityType cardinalityType) 
	{
		Vec3 resultVec3;
		switch(cardinalityType)
		{
			case LOWER_CENTER: resultVec3 = bbox.getLowerCenter(); break;
			case CENTER: resultVec3 = bbox.getCenter(); break;
			case UPPER_CENTER: resultVec3 = bbox.getUpperCenter(); break;
			// Not reached with the current enum values; it falls back to the upper center.
			default: resultVec3 = bbox.getUpperCenter(); break;
		}
		return resultVec3;
	}

	public boolean foundFloor()
	{
		return intersection != null;
	}

	/**
	 * Returns an object containing information about the distance from the object's original
	 * position to the floor below along the vertical axis. It also contains coordinates for the original
	 * position and the floor position.
	 * @return null if the object has no floor below it.
	 */
	public DistanceResult get()
	{
		if (intersection == null) 
		{
			return null;
		}
		// A new result is built on every call.
		DistanceResult result = new DistanceResult();
		result.set(center, intersection);
		return result;
	}

	/**
	 * Determine the floor position below a certain point.
	 * @return the intersection between a vector and the nearest object from the point.
	 */
	private Vec3 intersect(Vec3 center, Vec3 direction, Set<Node> floorNodes) 
	{
		Set<Node> _floorNodes = new HashSet<Node>(floorNodes);
		Vec3 interPoint;
		// Picks against the whole scene root, so non-floor geometry, including the object itself,
		// can be hit. Such hits are skipped rather than treated as the floor.
		PickTool pickTool = new PickTool(world.getSystem(SceneGraphSystem.class).getRootBG());
		pickTool.setMode(PickTool.GEOMETRY_INTERSECT_INFO);
		pickTool.setShapeRay(new Point3d(center), new Vector3d(direction));
		PickResult[] pickResults = null;

		//Finds all intersected objects and return an array of PickResults
		pickResults = pickTool.pickAllSorted();
		// No hits at all means no floor.
		if (pickResults == null) return null;

		// Results are sorted nearest first, so the first floor hit with a usable point is the
		// nearest floor below. A floor hit with no point falls through to the next result.
		for (PickResult pickResult : pickResults) 
		{
			if (isPartOfFloor(_floorNodes, pickResult))
			{
				interPoint = getPointFromResult(center, pickResult);
				if (interPoint != null)
				{
					return interPoint;
				}
			}
		}
		return null;
	}
	
	private boolean isPartOfFloor(Set<Node> floorNodes, PickResult pickResult)
	{
		Node node = pickResult.getObject();
		// Walks up the ancestors, so a hit on any descendant of a floor node counts as floor.
		while (node != null)
		{
			if (floorNodes.contains(node))
			{
				return true;
			}
			node = node.getParent();
		}
		return false;
	}
	
	private Vec3 getPointFromResult(Vec3 center, PickResult pickResult)
	{
		PickIntersection intersection = pickResult.getClosestIntersection(new Point3d(center));
		if (intersection == null)
		{
			return null;
		}
		Point3d coord = intersection.getPointCoordinatesVW();
		if (coord == null)
		{
			return null;
		}
		return new Vec3(coord);
	}
}
