/*
 * Picks at a canvas point or along a ray and turns the nearest unculled hit into a Pick. The
 * shared pickCanvas holds the current pick shape, so each public method sets the shape before
 * picking. The object variants drop excluded and unpickable objects and lift a hit to its group.
 * pickNodeExcept filters by scene-graph nodes instead and maps no groups.
 */
package no.zenriro.hvrc.vreng.j3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.Pair;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.utils.picking.PickCanvas;
import org.jogamp.java3d.utils.picking.PickIntersection;
import org.jogamp.java3d.utils.picking.PickResult;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Tuple3f;
import org.jogamp.vecmath.Vector3d;

public class SlowPicker
{
	private final TrainingViewer viewer;
	public final PickCanvas pickCanvas;

	public SlowPicker(TrainingViewer viewer, BranchGroup bg) {
		this.viewer = viewer;
		// Picking covers every node under bg.
		this.pickCanvas = new PickCanvas(viewer.getCanvas3D(), bg); // All children!
		// This mode is needed so that results carry the intersection points and primitive data
		// that SlowPickUtil reads.
		pickCanvas.setMode(PickCanvas.GEOMETRY_INTERSECT_INFO);
		// A zero tolerance makes a location pick a ray rather than a cone.
		pickCanvas.setTolerance(0.0f);
	}

	/**
	 * Facade for {@link org.jogamp.java3d.utils.picking.PickCanvas#pickAllSorted()}.
	 * The closest intersection that is not on a culled face is returned.
	 * <p>
	 * 
	 * @param x
	 * @param y
	 * @return the pick, or {@link TrainingViewer#EMPTY_PICK} if nothing was hit.
	 */
	public Pick pick(int x, int y)
	{
		pickCanvas.setShapeLocation(x, y);
		return pickWithFilter();
	}

	/**
	 * 
	 * @param x
	 * @param y
	 * @param exclude
	 * @return
	 */
	public Pick pickExcept(int x, int y, SimulationObject... exclude)
	{
		pickCanvas.setShapeLocation(x, y);
		return pickWithFilter(exclude);
	}

	public Pick pickRay(Tuple3f from, Tuple3f dir, SimulationObject... exclude)
	{
		// Float inputs are widened to the double types that setShapeRay takes.
		pickCanvas.setShapeRay(new Point3d(from), new Vector3d(dir));
		return pickWithFilter(exclude);
	}

	private Pick pickWithFilter(SimulationObject... exclude)
	{
		// A null array means nothing was hit.
		PickResult[] results = pickCanvas.pickAllSorted();
		if (results == null) {
			return TrainingViewer.EMPTY_PICK;
		}
		World world = viewer.getApplication().getWorld();

		// object excluded as specified by caller
		Set<SimulationObject> exclSims = new HashSet<>(Arrays.asList(exclude));

		// Add the unpickable
		addUnpickabelSimObjsToFilter(world, exclSims);

		// remove excluded objects from pick list
		List<PickResult> list = new ArrayList<>(results.length);
		for (PickResult res : results) {
			// A hit is also dropped when its node maps to no SimulationObject.
			SimulationObject simcomp = world.getSimulationObject(res.getObject());
			if (simcomp != null && !exclSims.contains(simcomp)) {
				list.add(res);
			}
		}
		Pair<PickResult, PickIntersection> res = SlowPickUtil.getClosestPickResultNotBackface(list, viewer.getView());
		if (res == null) {
			return TrainingViewer.EMPTY_PICK;
		} else {
			Node     node    = res.getFirst().getObject();
			SimulationComponent    comp    = world.getComponent(node);
			// The object is found through the component of the node, which can be null even though
			// the filter above passed.
			SimulationObject simobj = comp == null ? null
					: comp.getSimulationObject();
			Point3d ptd = res.getSecond().getPointCoordinatesVW();
			Point3f ptf = ptd == null ? null : new Point3f(ptd);
			Vec3 norm = SlowPickUtil.getNormalVW(res.getSecond());
			SimulationObject grouped = getGroup(simobj);
			Pick pick = new Pick(node, grouped, ptf, norm);
			pick.simulationComponent = comp;
			// When grouping replaced the hit object, the component reported is the group's
			// transform instead of the hit's own component.
			if (simobj != grouped) {
				pick.simulationComponent = grouped == null ? null : grouped.getTransform();
			}
			return pick;
		}
	}

	/**
	 * Every object whose PickSettings has pickable set to false is added to exclSims.
	 */
	static void addUnpickabelSimObjsToFilter(World world,  Set<SimulationObject> exclSims)
	{
		for (PickSettings pref : world.getComponents(PickSettings.class)) {
			if (!pref.pickable.get()) {
				exclSims.add(pref.getSimulationObject());
			}
		}
	}

	/**
	 * If a {@link SimulationObject} is a leaf of a group, the group is returned.
	 * Otherwise, the input {@link SimulationObject} itself is returned.
	 * <p>
	 * 
	 * @param simobj
	 * @return a group or itself
	 */
	public static SimulationObject getGroup(SimulationObject simobj)
	{
		SimulationObject current = simobj;
		// Each ancestor in turn is checked, the object itself first, and the first one flagged as
		// a group wins.
		while (current != null) {
			PickSettings g = current.getComponent(PickSettings.class);
			if (g != null && g.group.get()) {
				System.out.println("found group " + current);
				return current;
			}
			current = current.getParent();
		}
		// With no group flag found, the input is returned unchanged, null included.
		return simobj;
	}

	/**
	 * @param x
	 * @param y
	 */
	public Pick pickNode(int x, int y)
	{
		// An empty exclude list keeps every result.
		return pickNodeExcept(x, y);
	}

	public Pick pickNodeExcept(int x, int y, Node ... exclude)
	{
		pickCanvas.setShapeLocation(x, y);
		PickResult[] results = pickCanvas.pickAllSorted();
		if (results == null) {
			return TrainingViewer.EMPTY_PICK;
		} else {
			List<PickResult> list = new ArrayList<>(results.length); // remove excluded objects from pick list
			List excludeList = Arrays.asList(exclude);
			for (PickResult res : results) {
				// A result is dropped when SGUtils.getFirstParentInList finds a node from exclude
				// for its object; pickable settings and object mapping are not checked here.
				if ( SGUtils.getFirstParentInList(res.getObject(), excludeList) == null) {
					list.add(res);
				}
			}
			Pair<PickResult, PickIntersection> res = SlowPickUtil.getClosestPickResultNotBackface(list, viewer.getView());
			if (res == null) {
				return TrainingViewer.EMPTY_PICK;
			} else {
				Node node = res.getFirst().getObject();
				Point3d  pt    = res.getSecond().getPointCoordinatesVW();
				Point3f  ptf   = pt == null ? null : new Point3f(pt);
				Vec3       norm  = SlowPickUtil.getNormalVW(res.getSecond());

				SimulationObject     simobj = null;
				SimulationComponent component = null;	
				// Without an application the pick keeps only node, point and normal, with null
				// object and component.
				if (viewer.getApplication() != null) {
					component = viewer.getApplication().getWorld().getComponent(node);
					if (component != null) {
						simobj = component.getSimulationObject(); 
					}
				}
				Pick pick = new Pick(node, simobj, ptf, norm);
				pick.simulationComponent = component;
				return pick;
			}
		}
	}

}
