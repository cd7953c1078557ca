package no.zenriro.hvrc.create.util.viewer.calc;

import java.util.HashSet;
import java.util.Set;

import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.sg.SceneGraphSystem;

import org.jogamp.java3d.Node;
import org.jogamp.java3d.utils.picking.PickResult;
import org.jogamp.java3d.utils.picking.PickTool;
import org.jogamp.vecmath.Point3d;

/**
 * Represents a line-of-sight from a position in the world, to (possible) an
 * object or position in the world.
 * You can define a set of nodes which you do not want to take into account in
 * case there are nodes inside them that can block the line-of-sight.
 */
public class LineOfSight 
{
	public Vec3 eyePosWorld;
	public Vec3 toPos;
	// Set by the constructor that takes the two objects.
	public boolean intersects;
	
	public NeoWorld world;

	private Set<Node> ignoreNodes = new HashSet<Node>();
	
	public LineOfSight(NeoWorld world, Vec3 eyePosWorld, Vec3 targetPosition)
	{
		this.world = world;
		this.eyePosWorld = eyePosWorld;
		this.toPos = targetPosition;
	}
	
	public LineOfSight(NeoObject fromObj, Vec3 eyePosWorld, NeoObject toObj, Vec3 targetPosition)
	{
		this.eyePosWorld = eyePosWorld;
		this.toPos = targetPosition;
		// Both endpoint objects are ignored, so their own geometry never blocks the sight line.
		this.addIgnoreNode(fromObj.getSimulationObject());
		this.addIgnoreNode(toObj.getSimulationObject());
		this.world = fromObj.getNeoWorld();
		// world is assigned just above because intersects() reads it.
		this.intersects = intersects();
	}
	
	public boolean intersects()
	{
		PickTool pickTool = new PickTool(world.getSystem(SceneGraphSystem.class).getRootBG());
		pickTool.setMode(PickTool.GEOMETRY_INTERSECT_INFO);
		// A segment rather than a ray, so geometry beyond toPos is not considered.
		pickTool.setShapeSegment(new Point3d(eyePosWorld), new Point3d(toPos));
		PickResult[] pickResults = null;
		
		//Finds all intersected objects and return an array of PickResults
		pickResults = pickTool.pickAllSorted();
		
		if (pickResults == null) 
		{
			return false;
		}
		
		for (PickResult pickResult : pickResults) 
		{
			// Any hit not under an ignored node blocks the line of sight.
			if (!isIgnorable(pickResult))
			{
				return true;
			}
		}
		return false;
	}
	
	private boolean isIgnorable(PickResult pickResult)
	{
		Node node = pickResult.getObject();
		while (node != null)
		{
			if (ignoreNodes.contains(node))
			{
				return true;
			}
			node = node.getParent();
		}
		return false;
	}
	
	/**
	 * Set objects that you wish to not take into account in case there is nodes inside these
	 * objects that can block the line-of-sight.
	 * @param ignoreObject the objects you want to ignore when determining line-of-sight.
	 */
	public void addIgnoreNode(SimulationObject ignoreObject)
	{
		ignoreNodes.add(ignoreObject.getTransform().getContentParent());
	}
	
	/**
	 * Define a node you wish to ignore when determining the line-of-sight. Unlike the other
	 * addIgnoreNode the node can be of any node, not just the content parent of a simulation object.
	 * @param node the node to ignore when determining line-of-sight.
	 */
	public void addIgnoreNode(Node node)
	{
		ignoreNodes.add(node);
	}
	

	public Vec3 getDirection()
	{
		// Not normalized. Its length is the eye-to-target distance, and toPos is left unchanged.
		return new Vec3(this.toPos).sub_(this.eyePosWorld);
	}
}
