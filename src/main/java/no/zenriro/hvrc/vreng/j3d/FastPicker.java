/*
 * Picks the scene under a canvas point or along a ray with a Java 3D PickCanvas over the given
 * scene graph and turns the hit into a Pick. pick, pickExcept and pickRay set the pick shape and
 * share pickWithFilter, which re-sorts hits by distance to the view platform, drops hits
 * PickUtil.isFacingTarget rejects and takes the first hit belonging to a SimulationObject outside
 * an exclusion set. pickNodeExcept works on raw nodes instead, excluding whole branches. No hit
 * yields TrainingViewer.EMPTY_PICK. The single pickCanvas keeps its shape between calls, so each
 * pick method sets it first.
 */
package no.zenriro.hvrc.vreng.j3d;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import no.zenriro.hvrc.utils.j3d.PickInfoPickIntersectionWrapper;
import no.zenriro.hvrc.utils.j3d.PickUtil;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PickInfo;
import org.jogamp.java3d.utils.pickfast.PickCanvas;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Tuple3f;
import org.jogamp.vecmath.Vector3d;

/** fast pickings for mouse over */
@SuppressWarnings({"ALL"})
public class FastPicker
{
	private final TrainingViewer viewer;
	public final PickCanvas pickCanvas;

	public FastPicker(TrainingViewer trainingViewer, BranchGroup sceneGraph)
	{
		viewer = trainingViewer;
		pickCanvas = new PickCanvas(viewer.getCanvas3D(), sceneGraph);
		// NODE and LOCAL_TO_VWORLD give each hit its node and transform; ALL_GEOM_INFO is
		// requested so intersection points and normals can be read later in createPick.
		pickCanvas.setFlags(PickInfo.NODE | PickInfo.LOCAL_TO_VWORLD | PickInfo.ALL_GEOM_INFO);
		pickCanvas.setMode(PickInfo.PICK_GEOMETRY);
		// Zero tolerance: only geometry the pick shape actually touches is hit.
		pickCanvas.setTolerance(0f);
	}

	// TODO Model como parametro?
	public Pick pick(MouseEvent event)
	{
		return pick(event.getX(), event.getY());
	}

	public Pick pick(int x, int y)
	{
		pickCanvas.setShapeLocation(x, y);
		return pickWithFilter();
	}

	public Pick pickExcept(int x, int y, SimulationObject... except)
	{
		pickCanvas.setShapeLocation(x, y);
		return pickWithFilter(except);
	}

	public Pick pickRay(Tuple3f start, Tuple3f direction, SimulationObject... except)
	{
		pickCanvas.setShapeRay(new Point3d(start), new Vector3d(direction));
		return pickWithFilter(except);
	}

	private Pick pickWithFilter(SimulationObject... except)
	{
		// Hits are ranked against the view platform's world position, also for pickRay, whose
		// start point may lie elsewhere.
		final Vec3 viewPos = SGUtils.getWorldTransform(viewer.getView().getViewPlatform()).getTranslation();
		World world = viewer.getApplication().getWorld();
		final HashSet<SimulationObject> exceptions = new HashSet<SimulationObject>(Arrays.asList(except));
		// SlowPicker extends the caller's exclusion set in place before filtering.
		SlowPicker.addUnpickabelSimObjsToFilter(world, exceptions);
		PickInfoPickIntersectionWrapper pickInfoPickIntersectionWrapper = filter(pickCanvas.pickAllSorted(), viewPos, world, exceptions);
		return createPick(world, pickInfoPickIntersectionWrapper);
	}

	/** NOTE: Works even if PickInfo is null.<br>
	 * Returns null if all pickInfos are rejected by the filter. */
	private static PickInfoPickIntersectionWrapper filter(
		PickInfo[] pickInfos,
		Vec3 viewPos,
		World world,
		Set<SimulationObject> filter)
	{
		List<PickInfoPickIntersectionWrapper> sorted = PickUtil.toPickInfoPickIntersectionWrappers(pickInfos);
		PickUtil.sort(sorted, viewPos);

		for (PickInfoPickIntersectionWrapper pickInfoPickIntersectionWrapper : sorted)
		{
			if (!PickUtil.isFacingTarget(pickInfoPickIntersectionWrapper, viewPos))
				continue;
			// Hits on nodes that World maps to no SimulationObject are passed over, as are
			// excluded objects.
			SimulationObject simObj = world.getSimulationObject(pickInfoPickIntersectionWrapper.getPickInfo().getNode());
			if (simObj != null && !filter.contains(simObj))
				return pickInfoPickIntersectionWrapper;
		}
		return null;
	}

	/** @return Pick containing the first node in the viewers sceneroot hit by
	 * the pick. The empty pick if nothing is hit. */
	public Pick pickNode(int x, int y)
	{
		return pickNodeExcept(x, y);
	}

	public Pick pickNodeExcept(int x, int y, Node... except)
	{
		pickCanvas.setShapeLocation(x, y);
		PickInfo[] pickInfos = pickCanvas.pickAllSorted();

		if (pickInfos == null)
			return TrainingViewer.EMPTY_PICK;

		{
			// With no except nodes, as from pickNode, every hit is kept.
			List<Node> filterList = Arrays.asList(except);
			List<PickInfo> filteredPickInfos = new ArrayList<PickInfo>(pickInfos.length);
			for (PickInfo pickInfo : pickInfos)
			{
				// A hit is dropped when SGUtils.getFirstParentInList finds one of the except nodes
				// for its node.
				if (SGUtils.getFirstParentInList(pickInfo.getNode(), filterList) == null)
				{
					filteredPickInfos.add(pickInfo);
				}
			}
			pickInfos = filteredPickInfos.toArray(new PickInfo[filteredPickInfos.size()]);
		}
		PickInfoPickIntersectionWrapper pr =
			PickUtil.getClosestPickResultNotBackface(pickInfos, viewer.getView());
		return createPick(viewer.getApplication().getWorld(), pr);
	}

	public static Pick createPick(World world, PickInfoPickIntersectionWrapper pick)
	{
		if (pick == null)
			return TrainingViewer.EMPTY_PICK;

		Node hitNode = pick.getPickInfo().getNode();
		SimulationComponent simulationComponent = world.getComponent(hitNode);
		SimulationObject simulationObject = (simulationComponent == null) ? null : simulationComponent.getSimulationObject();

		Point3d pIntPoint3d = pick.getPickIntersection().getPointCoordinatesVW();
		// A missing world intersection point stays null, which leaves the Pick's intersection at
		// (0, 0, 0).
		Point3f intersection = (pIntPoint3d != null) ? new Point3f(pIntPoint3d) : null;

		Vec3 normal = null;
		Vector3d pickNormalVW3d = PickUtil.getNormalVW(pick.getPickIntersection());
		if (pickNormalVW3d != null)
			normal = new Vec3(pickNormalVW3d);

		// The Pick reports the object SlowPicker.getGroup returns for the hit object rather than
		// the hit object itself; when those differ, the component is swapped for the group's
		// transform component, or null when there is no group.
		SimulationObject group = SlowPicker.getGroup(simulationObject);
		Pick result = new Pick(hitNode, group, intersection, normal);
		result.simulationComponent = simulationComponent;
		if (simulationObject != group)
			result.simulationComponent = (group == null) ? null : group.getTransform();
		return result;
	}
}
