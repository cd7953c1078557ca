/*
 * Routes left-button mouse input on a Java 3D canvas to the current MouseTool while the listener
 * is active. A press picks one of two ways. While the tool is initializing, it picks through
 * PickUser, skips the tool's ignore list and registers the hit point. Otherwise it picks only
 * within the tool's own root and starts a drag on the hit node. Drags re-pick through PickUser and
 * pass each result to the tool, and a release ends the drag with null arguments and notifies every
 * Listener. Nothing happens until setMouseTool has been called, and the rotate flag set by
 * setRotateMode is forwarded with each draggedObject call.
 */
package no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.event.MouseInputAdapter;

import no.zenriro.hvrc.create.util.viewer.input.PickUser;
import no.zenriro.hvrc.create.util.viewer.picking.RotateListener;
import no.zenriro.hvrc.utils.j3d.PickInfoPickIntersectionWrapper;
import no.zenriro.hvrc.utils.j3d.PickUtil;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.j3d.Pick;
import no.zenriro.hvrc.vreng.j3d.TrainingViewer;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PickInfo;
import org.jogamp.java3d.View;
import org.jogamp.java3d.utils.pickfast.PickCanvas;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3d;

public class ToolInputListener extends MouseInputAdapter implements RotateListener {
    final View view;
    final Canvas3D canvas3D;
    final PickUser pickUser;
    /**
     * Picker limited to the current tool's root, rebuilt by setMouseTool so it always matches
     * mouseTool.
     */
    Picker localToolPicker = null;
    boolean active = false;
    MouseTool mouseTool = null;
    /**
     * Node hit by the last successful left press, which gates mouseDragged and is cleared on
     * release or tool change.
     */
    Node draggedObject = null;
    private List<Listener> listeners = new ArrayList<>();
    private boolean rotate =false;

	public ToolInputListener(View view, Canvas3D canvas3D, PickUser pickUser) {
		this.view = view;
		this.canvas3D = canvas3D;
		this.pickUser = pickUser;
		
		canvas3D.addMouseListener(this);
		canvas3D.addMouseMotionListener(this);
	}
	
	/**
	 * Toggles event handling and mirrors the state in the tool's highlight, and with no tool set
	 * only the flag changes.
	 */
	public void setActive(boolean activeNow) {
		this.active = activeNow;
		highlightMouseTool(mouseTool, activeNow);
	}
	
	private void highlightMouseTool(MouseTool tool, boolean highlighted) {
		if (tool != null)
			tool.setHighlighted(highlighted);
	}

	/**
	 * Unhighlights the previous tool, drops any drag in progress and builds a picker over the new
	 * tool's root, so the argument must be non-null.
	 */
	public void setMouseTool(MouseTool mouseTool) {
		highlightMouseTool(this.mouseTool, false);
		draggedObject = null;
		this.mouseTool = mouseTool;
		highlightMouseTool(mouseTool, true);
		localToolPicker = new Picker(view, canvas3D, mouseTool.getRoot());
	}

	public void mouseReleased(MouseEvent me) {
		if (!active || mouseTool == null)
			return;
		// Only the left button ends a drag, and the tool receives nulls before the listeners are
		// told the release is done.
		if (me.getButton() == MouseEvent.BUTTON1) {
			draggedObject = null;
			mouseTool.draggedObject(null, null, null, rotate);
			listeners.forEach(l -> l.releaseFinished());
		}
  }
	
	public void addListener(Listener l) {
		listeners.add(l);
	}

	public void mousePressed(MouseEvent me) {
		if (!active || mouseTool == null)
			return;
		if (me.getButton() == MouseEvent.BUTTON1) {
			draggedObject = null;
			Pick pick;
			// An initializing tool picks the surrounding geometry to place its points, while an
			// initialized tool picks only its own geometry.
			if (mouseTool.isInitializing()) {
				pick = pickUser.pickNodeExcept(me.getX(), me.getY(), mouseTool.getNodeIgnoreList());
			} else {
				pick = localToolPicker.pickNode(me.getX(), me.getY());
			}
			// A press that hits nothing leaves draggedObject null, so the following drag events
			// are ignored.
			if (pick.foundIntersection()) {
				draggedObject = pick.getNode();
				if (mouseTool.isInitializing()) {
					mouseTool.registerPoint(new Vec3(pick.getIntersectionWorld()));
				} else {
					mouseTool.draggedObject(draggedObject, me, pick, rotate);
				}
  		}
  	}
  }

  public void mouseDragged(MouseEvent me) {
  	if (!active || mouseTool == null)
  		return;
		// Drag events carry the held buttons in the extended modifiers rather than in getButton,
		// so the left button is tested through the mask.
		if ((me.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) == InputEvent.BUTTON1_DOWN_MASK) {
			if (draggedObject != null) {
				// Each drag re-picks through PickUser, not the tool picker, and the result may be
				// an empty pick.
				Pick pick = pickUser.pickNodeExcept(me.getX(), me.getY(), mouseTool.getNodeIgnoreList());
				mouseTool.draggedObject(draggedObject, me, pick, rotate);
			}
		}
  }

	public interface MouseTool {
  	boolean isInitializing();
		Node[] getNodeIgnoreList();
		BranchGroup getRoot();
    void setHighlighted(boolean highlighted);
		void destroy();
		void registerPoint(Vec3 point);
		void draggedObject(Node node, MouseEvent me, Pick pick, boolean rotate);
  }

	public interface Listener {
		void releaseFinished();
	}

  
  /**
   * Picks only within one branch graph, by exact geometry intersection with zero tolerance.
   */
  private static class Picker {
  	public final PickCanvas pickCanvas;
  	public final View view;
  	
  	public Picker(View view, Canvas3D canvas3D, BranchGroup root) {
  		this.view = view;
  		pickCanvas = new PickCanvas(canvas3D, root);
  		// Node, world transform and full geometry data are requested so the closest-hit and normal
  		// computations below have what they need.
  		pickCanvas.setFlags(PickInfo.NODE | PickInfo.LOCAL_TO_VWORLD | PickInfo.ALL_GEOM_INFO);
  		pickCanvas.setMode(PickInfo.PICK_GEOMETRY);
  		pickCanvas.setTolerance(0.0f);
  	}
  	
	  public Pick pickNode(int x, int y) {
	  	// Calls with an empty filter, so no hit is dropped.
	  	return pickNodeExcept(x, y);
	  }

	  public Pick pickNodeExcept(int x, int y, Node... filter) {
	  	pickCanvas.setShapeLocation(x, y);
	  	// A null result means nothing was hit and short-circuits to the empty pick.
	  	PickInfo []pickInfos = pickCanvas.pickAllSorted();
	  	
	  	if (pickInfos == null)
	  		return TrainingViewer.EMPTY_PICK;
	  	
	  	// filtering pickInfos
	  	
	  	List<Node> ignoreList = Arrays.asList(filter);
	  	List<PickInfo> validPickInfos = new ArrayList<PickInfo>(pickInfos.length);
	  	for (PickInfo pickInfo : pickInfos) {
	  		// ignoring objects that shall not show up in this context
	  		if (SGUtils.getFirstParentInList(pickInfo.getNode(), ignoreList) == null) {
	  			validPickInfos.add(pickInfo);
	  		}
	  	}

    	// get the closest result that is not a backface
    	PickInfoPickIntersectionWrapper closestPick = PickUtil.getClosestPickResultNotBackface(validPickInfos.toArray(new PickInfo[validPickInfos.size()]), view);
  		
			// A null closest result becomes the empty pick in createPick.
			return createPick(closestPick);
	  } 
	  
	  public Pick createPick(PickInfoPickIntersectionWrapper pickWrapper)	{
			if (pickWrapper == null) {
				return TrainingViewer.EMPTY_PICK;
			}
			
			Node node = pickWrapper.getPickInfo().getNode();
			
	    Point3d p3d = pickWrapper.getPickIntersection().getPointCoordinatesVW();
	    // Point and normal are converted from double-precision world values and stay null when
	    // unavailable, and the local point is never filled.
	    Point3f point = (p3d != null) ? new Point3f(p3d) : null;
	    
	    Vec3 normal = null;
	    Vector3d normalVW = PickUtil.getNormalVW(pickWrapper.getPickIntersection());
	    if (normalVW != null) {
	    	normal = new Vec3(normalVW);
	    }
	    
	    return new Pick(node, null /*point in local coordinates*/, point /*point in world coordinates*/, normal);
	  }
  };

	/**
	 * The flag is only stored here and takes effect on the next draggedObject call.
	 */
	@Override
	public void setRotateMode(boolean rotate) {
		this.rotate = rotate;
		
	}
  
}
