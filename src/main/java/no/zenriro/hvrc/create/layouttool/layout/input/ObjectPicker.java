/*
 * Finds scene objects under the mouse or along a ray with a Java 3D PickCanvas, and converts the
 * raw PickInfo hits into Selection values carrying the owning TransformObject, hit points and
 * normal. One PickCanvas is shared by every pick method, and each sets its own shape location or
 * ray before picking. Mouse picks prefer the nearest hit that faces the camera and holds an
 * acceptable object. selectTransformObject also records the last mouse position so each Selection
 * carries a drag delta. The static filters re-select from the stored hit list of an earlier
 * Selection.
 */
package no.zenriro.hvrc.create.layouttool.layout.input;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.create.util.viewer.input.PickUser;
import no.zenriro.hvrc.create.util.viewer.picking.Util;
import no.zenriro.hvrc.utils.j3d.PickInfoPickIntersectionWrapper;
import no.zenriro.hvrc.utils.j3d.PickUtil;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.j3d.Pick;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PickInfo;
import org.jogamp.java3d.SceneGraphPath;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.View;
import org.jogamp.java3d.utils.pickfast.PickCanvas;
import org.jogamp.java3d.utils.pickfast.PickIntersection;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Tuple3f;
import org.jogamp.vecmath.Vector3d;

/**
 * This class is capable of selecting objects in the 3D scene, converting PickInfo objects to Selection objects, and filter Selections for certain nodes.
 */
public class ObjectPicker implements PickUser {
	
	private static final Logger log = Logger.getLogger(ObjectPicker.class.getName());

	/**
	 * Shared by all pick methods; each call overwrites its pick shape first.
	 */
	private final PickCanvas pickCanvas;
	private final View view;

	/**
	 * Mouse position of the last successful selectTransformObject, starting at 0,0.
	 */
	private int x, y;

	public ObjectPicker(Canvas3D c3d, BranchGroup sceneBranchGroup) {
		this.view = c3d.getView();
		pickCanvas = new PickCanvas(c3d, sceneBranchGroup);
		// These flags supply the path, node, local-to-world transform and intersection data that
		// toSelection and selectObject read. Geometry mode with zero tolerance counts only exact
		// geometry hits.
		pickCanvas.setFlags(PickInfo.SCENEGRAPHPATH | PickInfo.NODE | PickInfo.LOCAL_TO_VWORLD | PickInfo.CLOSEST_INTERSECTION_POINT | PickInfo.CLOSEST_GEOM_INFO);
		pickCanvas.setMode(PickInfo.PICK_GEOMETRY);
		pickCanvas.setTolerance(0.0f);

	}

	/**
	 * The delta is the previous position minus the current one, e.g. from x=100 to x=110 gives
	 * dx=-10. The stored position changes only when a selection is found, and the first call
	 * measures from 0,0.
	 */
	public Selection selectTransformObject(MouseEvent e) {
		log.log(Level.FINE, "Select TransformObject");
		PickInfo[] pickInfos = pickAllSorted(e);

		Selection selection = getSelection(pickInfos, e);
		if (selection != null) {
			int dx = x - e.getX();
			int dy = y - e.getY();
			x = e.getX();
			y = e.getY();
			selection.dx = dx;
			selection.dy = dy;
			selection.pickInfos = pickInfos;
			return selection;
		} else {
			return selection;
		}
	}

	/**
	 * A null or empty hit array gives null. If the chosen hit has no acceptable object, the
	 * Selection is still returned with selectedObject cleared, so its point and normal stay
	 * usable.
	 */
	public Selection getSelection(PickInfo[] pickInfos, MouseEvent e) {
		Selection selection = null;
		
		if (pickInfos != null && pickInfos.length > 0) {
			List<PickInfoPickIntersectionWrapper> results = PickUtil.toPickInfoPickIntersectionWrappers(pickInfos);
			// The camera position is the world translation of the view platform and is used for
			// the facing tests.
			Vec3 cameraPosition = SGUtils.getWorldTransform(view.getViewPlatform()).getTranslation();
			
			selection = getClosestFacingSelection(results, cameraPosition, e);
		}

		if (selection != null && ! isSelectionOk(selection)) 
			selection.selectedObject = null;
		
		return selection;
	}

	/**
	 * Grabs the top-most result from the list that is facing the camera, or if none is found, the topmost.
	 */
	public Selection getClosestFacingSelection(List<PickInfoPickIntersectionWrapper> results, Vec3 cameraPosition, MouseEvent e) {
		Selection selection = null;
		
		if (! results.isEmpty()) {
			selection = toSelection(results.get(0).getPickInfo(), e);
			if ( ! PickUtil.isFacingTarget(results.get(0), cameraPosition) || ! isSelectionOk(selection)) {
				for (int i = 1; i < results.size(); i++) {
					PickInfoPickIntersectionWrapper next = results.get(i);
					if (PickUtil.isFacingTarget(next, cameraPosition)) {
						Selection nextSelection = toSelection(next.getPickInfo(), e);
						if (isSelectionOk(nextSelection)) {
							selection = nextSelection;
							break;
						}
						else {
							if (nextSelection.selectedObject != null)
								log.log(Level.FINE, "Ignoring {0} because object is moving ({1}) or it is not editable ({2})", 
										new Object[] {nextSelection.selectedObject, nextSelection.selectedObject.isMoving(), nextSelection.selectedObject.isEditable()});
							else
								log.log(Level.FINE, "Ignoring because object is null");
						}
					}
				}
			}
		}
		return selection;
	}
	
	/**
	 * Rejects a null selection, a missing object, and an object that is moving while not editable.
	 * A moving but editable object passes.
	 */
	private boolean isSelectionOk(Selection selection) {
		return selection != null && selection.selectedObject != null && (!(selection.selectedObject.isMoving() && !selection.selectedObject.isEditable()));
	}

	/**
	 * Any exception from the pick is logged at FINEST and turned into null, which getSelection
	 * treats as no hit.
	 */
	private PickInfo[] pickAllSorted(MouseEvent e) {
		pickCanvas.setShapeLocation(e);
		try {
			return pickCanvas.pickAllSorted();
		} catch (Exception x) {
			log.log(Level.FINEST, "Internal Java 3D NPE exception bug...");
			log.log(Level.FINEST, x.toString(), x);
			return null;
		}
	}

	/**
	 * Uses only the first intersection of the hit, and gives both the world and the local
	 * intersection point. The drag delta is 0 and the hit list is unset.
	 */
	public static Selection toSelection(PickInfo result, MouseEvent e) {
		Transform3D local2VW = result.getLocalToVWorld();
		PickInfo.IntersectionInfo[] intersectionInfos = result.getIntersectionInfos();
		PickIntersection intrs = new PickIntersection(local2VW, intersectionInfos[0]);
		Selection sel = new Selection(selectObject(result.getSceneGraphPath()), new Vector3d(intrs.getPointCoordinatesVW()), new Vector3d(intrs.getPointCoordinates()), Util.getNormal(intrs, intersectionInfos), result.getNode(), e, 0, 0);
		return sel;
	}

	/**
	 * Walks the path from its last, deepest node toward the root. For three nodes it checks
	 * indices 2, 1, 0 and returns the innermost node that maps to a TransformObject, or null.
	 */
	private static TransformObject selectObject(SceneGraphPath sgp) {
		if (sgp != null) {
			int nodeCount = sgp.nodeCount();
			for (int i = nodeCount; i > 0; --i) {
				Node node = sgp.getNode(i - 1);
				TransformObject tgn = AddToSceneFactory.getTransformObject(node);
				if (tgn != null)
					return tgn;
			}
		}
		return null;
	}
	
	/**
	 * Gives a Pick at the object's root node, or a Pick with all fields null when nothing with an
	 * object was hit.
	 */
	@Override
	public no.zenriro.hvrc.vreng.j3d.Pick pickNodeExcept(int x, int y, Node... exceptions) {
		Selection selection = pickNodeExcept_(x, y, exceptions);
		if(selection != null && selection.selectedObject != null)
			return new no.zenriro.hvrc.vreng.j3d.Pick(selection.selectedObject.getRoot(), null, new Point3f(selection.pickedPoint), new Vec3(selection.normal));
		else
			return new Pick(null, null, null, null);
	}
	
	/**
	 * Drops every hit whose node has an excluded node as a parent, then takes the closest
	 * remaining hit that is not a back face for the view. The Selection has no mouse event.
	 */
	public Selection pickNodeExcept_(int x, int y, Node... exceptions) {
		pickCanvas.setShapeLocation(x, y);
		PickInfo[] pickInfos = pickCanvas.pickAllSorted();
		if(pickInfos == null)
			return null;
		List<Node> excludedElements = Arrays.asList(exceptions);
		List<PickInfo> filteredPickInfos = new ArrayList<PickInfo>(pickInfos.length);
		for (PickInfo pickInfo : pickInfos) {
			Node node = pickInfo.getNode();
			if(SGUtils.getFirstParentInList(node, excludedElements) == null)
				filteredPickInfos.add(pickInfo);
			
		}
		
		PickInfoPickIntersectionWrapper pickResultNotBackface = PickUtil.getClosestPickResultNotBackface(filteredPickInfos.toArray(new PickInfo[filteredPickInfos.size()]), view);
		if(pickResultNotBackface == null)
			return null;
		PickInfo pickInfo = pickResultNotBackface.getPickInfo();
		PickIntersection pickIntersection = pickResultNotBackface.getPickIntersection();
		PickInfo.IntersectionInfo[] intersectionInfos = pickInfo.getIntersectionInfos();
		Selection sel = new Selection(selectObject(pickInfo.getSceneGraphPath()), new Vector3d(pickIntersection.getPointCoordinatesVW()), new Vector3d(pickIntersection.getPointCoordinates()), Util.getNormal(pickIntersection, intersectionInfos), pickInfo.getNode(), null, 0, 0);
		return sel;
	}
	
	
	
	@Override
	public Pick pickRay(Tuple3f rayStart, Tuple3f rayDirection, SimulationObject... exceptions) {
		Selection selection = pickRay(rayStart, rayDirection);
		if(selection != null) {
			// Falls back to the raw picked node when the hit belongs to no TransformObject.
			Node pickNode  = selection.selectedObject != null ? selection.selectedObject.getRoot() : selection.pickedNode; 
			return new Pick(pickNode, null, new Point3f(selection.pickedPoint), new Vec3(selection.normal));
		}
		else
			return new Pick(null, null, null, null);
	}
	
	/**
	 * Picks only the closest hit along the ray from rayStart in rayDirection. A failed pick counts
	 * as no hit and gives null.
	 */
	public Selection pickRay(Tuple3f rayStart, Tuple3f rayDirection) {
		pickCanvas.setShapeRay(new Point3d(rayStart), new Vector3d(rayDirection));
		PickInfo pickClosest = null;
		try {
			pickClosest = pickCanvas.pickClosest();
		} catch (Exception e) {
			// A failed pick is treated as no hit
		}
		return pickClosest == null ? null : toSelection(pickClosest, null);
	}

	/**
	 * Scans the stored hits in order and rebuilds the Selection from the first whose node is under
	 * filterNode. The full hit list is copied over so the result can be filtered again. Without
	 * stored hits, or with no match, the input is returned.
	 */
	public static Selection filterSelectionToNode(Selection selection, Node filterNode) {
		if (selection.pickInfos != null) {
			log.log(Level.FINEST, "selection.selectedObject = {0}, number of pickInfos: {1}", new Object[] {selection.selectedObject, selection.pickInfos.length});
			for (PickInfo pickInfo : selection.pickInfos) {
				if (SGUtils.isDescendant(filterNode, pickInfo.getNode())) {
					Selection filteredSelection = toSelection(pickInfo, selection.mouseEvent);
					filteredSelection.pickInfos = selection.pickInfos;
					log.log(Level.FINEST, "Returning filtered selection, {0} was filtered to {1}", new Object[] {selection.selectedObject, filteredSelection.selectedObject});
					return filteredSelection;
				}
			}
		}
		log.log(Level.FINEST, "Selection was not filtered to any new objects, returning unaltered");
		return selection;
	}
	
	/**
	 * Takes the first stored hit that lies under none of the excluded nodes. With no excluded
	 * nodes, allowedToPick stays true, so the first hit is always rebuilt into a new Selection.
	 */
	public static Selection filterSelectionExcludeNodes(Selection selection, Node ... exclude) {
		if (selection.pickInfos != null) {
			log.log(Level.FINEST, "selection.selectedObject = {0}, number of pickInfos: {1}", new Object[] {selection.selectedObject, selection.pickInfos.length});
			for (PickInfo pickInfo : selection.pickInfos) {
				boolean allowedToPick = true;
				for (Node node : exclude) {
					allowedToPick &= ! SGUtils.isDescendant(node, pickInfo.getNode());	
				}
				if (allowedToPick) {
					Selection filteredSelection = toSelection(pickInfo, selection.mouseEvent);
					filteredSelection.pickInfos = selection.pickInfos;
					log.log(Level.FINEST, "Returning filtered selection, {0} was filtered to {1}", new Object[] {selection.selectedObject, filteredSelection.selectedObject});
					return filteredSelection;
				}
			}
		}
		log.log(Level.FINEST, "Selection was not filtered to any new objects, returning unaltered");
		return selection;
	}

}
