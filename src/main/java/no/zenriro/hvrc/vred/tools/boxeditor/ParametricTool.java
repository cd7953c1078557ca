/*
 * Links the selected simulation component to one of two editors: the drag-points tool for
 * components that have both P1 and P2, or the box editor for components with Width or a depth
 * property (Depth, or TextHeight when Depth is absent). It acts as the callback user for both
 * tools. It gives the box editor the component's transform and extents, and it receives the
 * results of drags from both tools. During a drag it writes each change straight into the
 * properties. When the drag ends, it records the whole change as one undoable edit. set() picks
 * the component, and at most one of lineComp and parametric is non-null afterwards.
 */
package no.zenriro.hvrc.vred.tools.boxeditor;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.edit.Edits;
import no.zenriro.hvrc.vred.edit.SetPropertyEdit;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.tools.dragpoints.DragPointsTool;
import no.zenriro.hvrc.vred.tools.dragpoints.DragPointsUser;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.j3d.Pick;
import no.zenriro.hvrc.vreng.j3d.TrainingViewer;
import no.zenriro.hvrc.vreng.sg.Transform;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.View;

public class ParametricTool implements BoxEditorUser, DragPointsUser {

    private Editor editor;
    private BoxEditor boxEditor;
    private SimulationComponent parametric;
    private Property<Float> width, height, depth;
    private DragPointsTool dragPointsTool;
    private SimulationComponent lineComp;
    private Property<Vec3> p1, p2;

    public ParametricTool(Editor editor) {
        this.editor = editor;
        final TrainingViewer viewer = editor.getTrainingViewer();
        final View view = viewer.getView();
        BranchGroup viewingPlatformParent = viewer.getViewingPlatformParent();
        boxEditor = new BoxEditor(this, viewer);
        dragPointsTool = new DragPointsTool(this, view, viewingPlatformParent);
    }

    /**
     * Both selections are cleared first, so a component that matches neither case disables both
     * tools. A line takes priority over a box when a component has P1, P2 and Width together.
     */
    public void set(SimulationComponent comp){
        parametric = null;
        lineComp = null;
        if (comp != null) {
            p1 = comp.getProperty("P1"); //Vec3
            p2 = comp.getProperty("P2"); //Vec3
            width = comp.getProperty("Width"); //Float
            height = comp.getProperty("Height"); //Float
            depth = comp.getProperty("Depth"); //Float
            if (depth == null) {
                depth = comp.getProperty("TextHeight"); //Float
            }
            if (p1 != null && p2 != null) {
                lineComp = comp;
            } else if (width != null || depth != null) {
                parametric = comp;
            }
        } else {
            p1 = p2 = null;
        }
        boxEditor.setEnabled(parametric != null);
        boxEditor.update();
        dragPointsTool.setEnabled(lineSelected());
        dragPointsTool.update();
    }

    /**
     * p1 and p2 can hold a component's properties even when lineComp is null, so all three are
     * checked.
     */
    private boolean lineSelected() {
	return p1 != null && p2 != null && lineComp != null;
    }

    public SimulationComponent get() {
        if (lineComp != null) {
            return lineComp;
        } else {
            return parametric;
        }
    }

    public void setEnabled(boolean enabled) {
        boxEditor.setEnabled(parametric != null && enabled);
        dragPointsTool.setEnabled(lineSelected() && enabled);
    }

    /**
     * Events go to only one tool, and a line selection takes precedence.
     */
    public synchronized boolean handleMouseEvent(MouseEvent evt) {
        if (lineSelected()) {
	    return dragPointsTool.handleMouseEvent(evt);
	} else if (parametric != null) {
	    return boxEditor.handleMouseEvent(evt);
	} else {
	    return false;
	}
    }

    public void updateWidget() {
        boxEditor.updateWidget();
        dragPointsTool.viewChanged();
    }

    public void viewChanged() {
        boxEditor.viewChanged();
        dragPointsTool.viewChanged();
    }

    public void addBranchGroup(BranchGroup branchGroup) {
        editor.getTrainingViewer().addGeometry(branchGroup);
    }

    public Mat4 getTransform() {
        if (parametric != null) {
            return parametric.getTransform().getWorldTransform();
        } else {
            return new Mat4();
        }
    }

    /**
     * The box is centered on the component's origin in x and z and starts at y=0. Example: width 4
     * and depth 2 give lower (-2,0,-1).
     */
    public Vec3 getLower() {
        Vec3 lower = new Vec3(0f, 0f, 0f);
        if (width != null) lower.x = -width.get() / 2f;
        if (depth != null) lower.z = -depth.get() / 2f;
        return lower;
    }

    /**
     * A missing height gives a box 1 unit tall. Example: width 4, height 3, depth 2 give upper
     * (2,3,1).
     */
    public Vec3 getUpper() {
        Vec3 upper = new Vec3(0f, 1f, 0f);
        if (width != null)  upper.x = width.get() / 2f;
        if (height != null) upper.y = height.get();
        if (depth != null)  upper.z = depth.get() / 2f;
        return upper;
    }

    public void startDrag() { // nothing to do
    }

    public Pick pickNode(int x, int y) {
        return editor.getTrainingViewer().pickNode(x, y);
    }


    /**
     * t0, low0 and up0 describe the box when the drag started; low and up describe it now.
     * Example: low (-3,0,-1) and up (1,2,1) give a size of (4,2,2) and a center offset of
     * (-1,0,0). The component moves by -1 along its local x, so the resized box stays centered the
     * way getLower and getUpper expect.
     */
    public void setDragChanges(Mat4 t0, Vec3 low0, Vec3 up0, Vec3 low, Vec3 up, boolean done) {
        if (parametric != null) {
            Vec3 size0 = new Vec3(up0).sub_(low0);
	    Vec3 size = new Vec3(up).sub_(low);
            if (width != null) {
                width.set(size.x);
            }
            if (depth != null) {
                depth.set(size.z);
            }
            if (height != null) {
                height.set(size.y);
            }
            // Only adjust position in the horizontal plane, keep the height unchanged
            Vec3 deltapos = new Vec3(
                    (low.x + up.x) / 2f,
                    0,
                    (low.z + up.z) / 2f);

            // treat world transform as local
            Mat4 tnew = new Mat4(t0).translate(deltapos);

            // The properties and the transform are updated on every drag step, so the view follows
            // the drag before any edit is recorded.
            parametric.getTransform().setWorldTransform(tnew);

            // The sizes are already applied above; the edits record old and new values so the
            // change can be undone as one step.
            if (done) {
                List edits = new ArrayList<>();
                // size
		if (width != null) {
                    edits.add(new SetPropertyEdit(width, size0.x, size.x));
		}
		if (height != null) {
                    edits.add(new SetPropertyEdit(height, size0.y, size.y));
		}
		if (depth != null) {
                    edits.add(new SetPropertyEdit(depth, size0.z, size.z));
		}
                Transform parent = parametric.getTransform().parent.get();
                Mat4 ptr = parent == null ? new Mat4() : parent.getWorldTransform();
                // The transform edit targets localTransform, so both the old and new world
                // transforms are first expressed relative to the parent's world transform, or to
                // identity when there is no parent.
                Mat4 told = t0.diff(ptr);
                Mat4 tnewptr = tnew.diff(ptr);
                edits.add(new SetPropertyEdit(parametric.getTransform().localTransform, told, tnewptr));
                editor.doEdit(new Edits(edits));
            }
        }
    }

    /**
     * The selected line is left out of picking so the points being dragged do not hit the line
     * itself.
     */
    public Pick pickExceptSelection(int x, int y) {
	List<SimulationObject> except = new ArrayList<SimulationObject>();
	if (lineComp != null) {
	    except.add(lineComp.getSimulationObject());
	}
        SimulationObject[] exceptArray = except.toArray(new SimulationObject[0]);
        return editor.getTrainingViewer().pickExcept(x, y, exceptArray);
    }

    /**
     * Only a two-point drag on a selected line is applied. The tool supplies points in world
     * coordinates, which are mapped back into the line component's local frame before being stored
     * in P1 and P2.
     */
    public void pointsChanged(List<Vec3> p0list, List<Vec3> plist, boolean done) {
        if (lineSelected() && plist.size() == 2) {
	    // absolute to relative coordinates
	    Mat4 tLineInv = lineComp.getTransform().getWorldTransform();
	    tLineInv.invert();
	    Vec3 p1new = tLineInv.transformAsPoint(plist.get(0));
	    Vec3 p2new = tLineInv.transformAsPoint(plist.get(1));
	    if (done) {
	        // The start points go through the same inverse transform as the new points, so both
	        // ends of the recorded edit are in the same local frame.
	        Vec3 p1old = tLineInv.transformAsPoint(p0list.get(0));
	        Vec3 p2old = tLineInv.transformAsPoint(p0list.get(1));
	        Edits edits = new Edits(VREditorI18N.get("Edit_CylinderLine"));
		edits.addEdit(new SetPropertyEdit(p1, p1old, p1new));
		edits.addEdit(new SetPropertyEdit(p2, p2old, p2new));
                // Move the pivot to the middle of the line
                Property pivot = lineComp.getTransform().pivot;
                Vec3 middle = new Vec3(p1new).interpolate_(p2new, .5f);
                edits.addEdit(new SetPropertyEdit(pivot, pivot.get(), middle));
		editor.doEdit(edits);
            } else {
	        p1.set(p1new);
	        p2.set(p2new);
	    }
	}
    }

    /**
     * The inverse of pointsChanged: converts the stored local P1 and P2 into world points for the
     * drag tool. The list is empty when no line is selected.
     */
    public List<Vec3> getDragPoints() {
        final List<Vec3> pointList = new ArrayList<Vec3>();
        if (lineSelected()) {
            Mat4 tLine = lineComp.getTransform().getWorldTransform();
            pointList.add(tLine.transformAsPoint(p1.get()));
            pointList.add(tLine.transformAsPoint(p2.get()));
        }
        return pointList;
    }
}
