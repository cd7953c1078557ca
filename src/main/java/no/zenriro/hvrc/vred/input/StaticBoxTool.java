/*
 * Lets the user resize a box that belongs to a selected simulation component, through a BoxEditor
 * widget drawn in the training viewer. When the selection changes, a Box is picked through
 * boxCreatorMap: first by the class of the last selected item, otherwise by scanning the
 * selection's simulation objects for a component whose class has a creator. The BoxEditor reads
 * the box back through the BoxEditorUser methods and reports each drag step to setDragChanges.
 * Steps during a drag resize the box directly, and the final step is turned into an Edit for the
 * editor. The widget is enabled only while the tool is enabled and a box exists.
 */
package no.zenriro.hvrc.vred.input;

import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JMenu;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.viewer.util.input.InputState;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.edit.Edit;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.selection.Selection;
import no.zenriro.hvrc.vred.selection.SelectionUtils;
import no.zenriro.hvrc.vred.tools.boxeditor.BoxEditor;
import no.zenriro.hvrc.vred.tools.boxeditor.BoxEditorUser;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.j3d.TrainingViewer;

import org.jogamp.java3d.BranchGroup;

public class StaticBoxTool implements Tool, BoxEditorUser {
    private boolean enabled = false;
    private final Editor editor;
    private final BoxEditor boxEditor;
    private BoxTool.Box box;

    public interface BoxCreator {
        BoxTool.Box createBox(SimulationComponent component);
    }

    /**
     * Lookups use the exact runtime class from getClass(), so a subclass of a registered class
     * finds no creator unless it has its own entry.
     */
    public Map<Class, BoxCreator> boxCreatorMap = new HashMap<>();

    public StaticBoxTool(Editor editor) {
        this.editor = editor;
        TrainingViewer viewer = editor.getTrainingViewer();
        boxEditor = new BoxEditor(this, viewer);
    }

    public void setBox(BoxTool.Box box) {
        this.box = box;
        // A null box disables the widget and leaves its previous mode in place.
        boxEditor.setEnabled(this.enabled && this.box != null);
        if(this.box != null)
            boxEditor.setMode(this.box.getBoxEditorMode());
        boxEditor.updateWidget();

    }

    @Override
    public void setEnabled(boolean enabled) {
        // The box is only recomputed when the enabled state actually flips, so turning the tool on
        // picks a box for the current selection.
        if(this.enabled != enabled) {
            this.enabled = enabled;
            selectionChanged(editor.getSelection());
            boxEditor.updateWidget();
        }
        // This runs on every call, even when the state did not change.
        boxEditor.setEnabled(this.enabled && this.box != null);
    }

    @Override
    public void viewChanged() {
        boxEditor.viewChanged();
    }

    @Override
    public boolean handleEvent(EventObject event) {
        if (event instanceof MouseEvent)
            return boxEditor.handleMouseEvent((MouseEvent) event);

        return false;
    }

    @Override
    public void update(float deltaTimeS, InputState inputState) {
    }

    @Override
    public void selectionChanged(Selection selection) {
        Object last = selection.getLast();
        // The last selected item wins if its class has a creator, and it is cast to
        // SimulationComponent, so every class registered in the map must be a component.
        if(last != null && boxCreatorMap.get(last.getClass()) != null) {
            setBox(boxCreatorMap.get(last.getClass()).createBox((SimulationComponent) last));
        } else {
            setBox(createBox(selection));
        }
    }

    private BoxTool.Box createBox(Selection selection) {
        List<SimulationObject> simObjects = SelectionUtils.getAllSimulationObjects(selection);
        // Reversing the list makes its last entries be tried first; inside each object the
        // components are checked in iteration order, and the first registered one is used.
        Collections.reverse(simObjects);
        for (SimulationObject so : simObjects) {
            for (SimulationComponent component : so) {
                BoxCreator creator = boxCreatorMap.get(component.getClass());
                if(creator != null) {
                    return creator.createBox(component);
                }
            }
        }
        // No matching component gives a null box, which disables the widget through setBox.
        return null;
    }

    @Override
    public void selectionContentChanged() {
        boxEditor.updateWidget();
    }

    @Override
    public JMenu createContextMenu(int x, int y) {
        return null;
    }

    // --------------------------------------------------------------------------
    // BoxEditorUser
    //

    public void addBranchGroup(BranchGroup branchGroup) {
        editor.getTrainingViewer().addGeometry(branchGroup);
    }

    public Mat4 getTransform() {
        // A new Mat4 is returned in both cases; with no box the default-constructed matrix is
        // used.
        return box != null ? new Mat4(box.getTransform()) : new Mat4();
    }

    public Vec3 getLower() {
        // The box origin sits at the bottom centre: x and z span minus to plus half the size, and
        // y runs from 0 to the full height. For a size of (2,3,4), lower is (-1,0,-2) and upper is
        // (1,3,2).
        return box != null ? new Vec3(box.getSize()).scale(-0.5f, 0f, -0.5f) : new Vec3();
    }

    public Vec3 getUpper() {
        return box != null ? new Vec3(box.getSize()).scale(0.5f, 1f, 0.5f) : new Vec3();
    }

    public void startDrag() {
        if (box != null)
            box.startDrag();
    }

    public void setDragChanges(Mat4 transform, Vec3 preDragVwPoint, Vec3 postDragVwPoint,
                               Vec3 lower, Vec3 upper, boolean doCommit) {
        if (box != null) {
            // This reverses getLower/getUpper. With lower (-1,0,-2) and upper (3,3,2), size is
            // (4,3,4) and the new bottom-centre origin is (1,0,0), which is folded into the local
            // transform.
            Vec3 size = new Vec3(upper).sub_(lower);
            Vec3 localOrigin = new Vec3((lower.x + upper.x) / 2, lower.y, (lower.z + upper.z) / 2);
            Mat4 localTransform = new Mat4(transform).translate(localOrigin);
            // Only the committing step produces an Edit, built from the view-space drag delta; a
            // null Edit is dropped, and earlier steps just update the box.
            if (doCommit) {
                Vec3 vwDeltaVec = new Vec3(postDragVwPoint).sub_(preDragVwPoint);
                Edit edit = box.createEdit(vwDeltaVec, size, new Mat4(transform), localTransform);
                if (edit != null)
                    editor.doEdit(edit);
            } else
                box.set(size, localTransform);
        }
    }

    // --------------------------------------------------------------------------
    // Object
    //

    @Override
    public String toString() {
        // The localized label for this tool.
        return VREditorI18N.get("Resize");
    }
}
