/*
 * Connects the transform, drag and navigation tools to the Editor and its training viewer. Queries
 * about the view, the scene and picking are passed to the viewer. The editor's selection is turned
 * into the list of transformables that the tools move. When a tool finishes, its old and new
 * transform data become SetPropertyEdits, which are named after the mode current at that moment
 * and handed to editor.doEdit.
 */
package no.zenriro.hvrc.vred.editor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import no.zenriro.hvrc.utils.j3d.Transformable;
import no.zenriro.hvrc.utils.j3d.hud.ViewTracker;
import no.zenriro.hvrc.vred.edit.Edit;
import no.zenriro.hvrc.vred.edit.Edits;
import no.zenriro.hvrc.vred.edit.SetPropertyEdit;
import no.zenriro.hvrc.vred.selection.Selection;
import no.zenriro.hvrc.vred.selection.SelectionUtils;
import no.zenriro.hvrc.vred.tools.PickPlane;
import no.zenriro.hvrc.vred.tools.PickQuad;
import no.zenriro.hvrc.vred.tools.drag.DragTool;
import no.zenriro.hvrc.vred.tools.drag.DragToolUser;
import no.zenriro.hvrc.vred.tools.navigation.ExamineAndFlyToolUser;
import no.zenriro.hvrc.vred.tools.transform.TransformTool;
import no.zenriro.hvrc.vred.tools.transform.TransformToolUser;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.j3d.Pick;
import no.zenriro.hvrc.vreng.sg.Transform;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.View;

public class ToolUser implements TransformToolUser, DragToolUser, ExamineAndFlyToolUser {

    Editor editor;
    /**
     * This supplier is read each time an edit is built, so the edit's presentation name is
     * whichever mode is active when the change is committed.
     */
    Supplier<String> currentModeName;

    public ToolUser(Editor editor, Supplier<String> currentModeName) {
        this.editor = editor;
        this.currentModeName = currentModeName;
    }

    @Override
    public PickPlane createPickPlane() {
        // The quad's branch group goes into the viewer's geometry before the plane is returned, so
        // the plane is already in the scene when the tool first uses it.
        PickQuad pickQuad = new PickQuad(getView());
        addBranchGroup(pickQuad.pickPlaneBG);
        return pickQuad;
    }

    @Override
    public View getView() {
        return editor.getTrainingViewer().getView();
    }

    @Override
    public ViewTracker getViewTracker() {
        return editor.getTrainingViewer().viewTracker;
    }

    @Override
    public Node getViewNode() {
        return editor.getTrainingViewer().getViewingPlatform();
    }

    @Override
    public TransformGroup getViewTG() {
        return editor.getTrainingViewer().getNavigationTG();
    }

    @Override
    public void addBranchGroup(BranchGroup bg) {
        editor.getTrainingViewer().addGeometry(bg);
    }

    /**
     * Every SimulationObject that SelectionUtils finds in the editor selection is mapped to its
     * transform's transformable, in the order given. A new list is built on each call.
     */
    @Override
    public List<Transformable> getSelection() {
        List<Transformable> transforms = new ArrayList<>();
        for (SimulationObject simulationObject : SelectionUtils.getAllSimulationObjects(editor.getSelection())) {
            Transformable transformable = simulationObject.getTransform().getTransformable();
            transforms.add(transformable);
        }
        return transforms;
    }

    /**
     * All changes are gathered into one Edits, so a transform applied to several objects is
     * committed as a single edit. A change is kept only if its transformable is a
     * Transform.MyTransformable and both its old and new transform data are non-null; other
     * changes are skipped.
     */
    @Override
    public void setChanges(List<TransformTool.Change> changes) {
        Edits edits = new Edits();
        for (TransformTool.Change change : changes) {
            Transformable transformable = change.transformable;
            Transform.MyTransformable myTransformable = null;
            if (transformable instanceof Transform.MyTransformable) {
                myTransformable = (Transform.MyTransformable) transformable;
                Transform transform = myTransformable.getTransform();
                if (change.oldTransformData != null && change.newTransformData != null) {
                    SetPropertyEdit edit = new SetPropertyEdit(transform.transformData, change.oldTransformData, change.newTransformData);
                    edits.addEdit(edit);
                }
            }
        }
        // For an empty change list, or when every change was skipped, nothing is passed to the
        // editor.
        if (edits.size() > 0) {
            edits.setPresentationName(currentModeName.get());
            editor.doEdit(edits);
        }
    }

    @Override
    public SimulationObject pickObject(int x, int y) {
        // The object is read straight from the viewer's Pick result, which is dereferenced without
        // a null check.
        SimulationObject simulationObject = editor.getTrainingViewer().pick(x, y).getSimulationObject();
        return simulationObject;
    }

    /**
     * The object and all the child objects in its transform tree are excluded from the pick, so a
     * drag is not hit by the object itself or by what it carries. A null object excludes nothing.
     */
    @Override
    public Pick pickExcept(int x, int y, SimulationObject simulationObject) {
        List<SimulationObject> excluded = new ArrayList<>();
        if (simulationObject != null) {
            excluded = simulationObject.getTransform().getChildObjectsInTree();
            excluded.add(simulationObject);
        }
        return editor.getTrainingViewer().pickExcept(x, y, excluded.toArray(new SimulationObject[0]));
    }

    @Override
    public void setDragChanges(DragTool.Change change) {
        Transform transform = change.transformable.getTransform();
        Edit edit = new SetPropertyEdit(transform.transformData, change.oldTD, change.newTD);
        edit.setPresentationName(currentModeName.get());
        editor.doEdit(edit);
    }

    /**
     * A new Selection of the same type, holding only this object, replaces the current contents,
     * so any earlier multi-selection is dropped.
     */
    @Override
    public void select(SimulationObject simulationObject) {
        Selection selection = editor.getSelection();
        Selection newSelection = new Selection(selection.getType());
        newSelection.add(simulationObject);
        selection.setSelection(newSelection);
    }

    /**
     * A drag acts on the last object in the editor selection.
     */
    @Override
    public SimulationObject getDragSelection() {
        Selection selection = editor.getSelection();
        return SelectionUtils.getLastObject(selection);
    }

}
