/*
 * Connects the editor's viewer, selection and undoable edits to the interfaces used by the
 * transform, drag, navigation, rule and object-creation tools. Picking, view access and scene
 * additions go to the editor's training viewer. Tool results come back as SetPropertyEdit objects
 * on transform data, named by the current mode and run through editor.doEdit so they can be
 * undone. It also holds at most one pending ObjectCreator, which create consumes.
 */
package no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools;

import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.NeoEditor;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Transformable;
import no.zenriro.hvrc.utils.j3d.hud.ViewTracker;
import no.zenriro.hvrc.vred.edit.Edits;
import no.zenriro.hvrc.vred.edit.SetPropertyEdit;
import no.zenriro.hvrc.vred.editor.Editor;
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

public class NeoToolUser implements TransformToolUser, DragToolUser,
		ExamineAndFlyToolUser, RuleToolUser, ObjectCreatorUser {

	/**
	 * Supplies the presentation name given to the edits this class submits.
	 */
	public interface CurrentModeName {
		String getCurrentModeName();
	}

	Editor editor;
	CurrentModeName currentModeName;
	private ObjectCreator objectCreator;

	public NeoToolUser(Editor editor, CurrentModeName currentModeName) {
		this.editor = editor;
		this.currentModeName = currentModeName;
	}

	@Override
	public PickPlane createPickPlane() {
		// The quad's branch group is added to the viewer on every call, so each call puts new
		// geometry in the scene.
		PickQuad pickQuad = new PickQuad(getView());
		addBranchGroup(pickQuad.pickPlaneBG);
		return pickQuad;
	}

	@Override
	public View getView() {
		return editor.getTrainingViewer().getView();
	}

	public ViewTracker getViewTracker() {
		return editor.getTrainingViewer().viewTracker;
	}

	@Override
	public Mat4 getViewMat() {
		return SGUtils.getTransform(editor.getTrainingViewer()
				.getNavigationTG());
	}

	@Override
	public Node getViewNode() {
		return editor.getTrainingViewer().getViewingPlatform();
	}

	public TransformGroup getViewTG() {
		return editor.getTrainingViewer().getNavigationTG();
	}

	@Override
	public void addBranchGroup(BranchGroup branchGroup) {
		editor.getTrainingViewer().addGeometry(branchGroup);
	}

	/**
	 * Builds a new list holding the transformable of each simulation object found in the editor
	 * selection.
	 */
	public List<Transformable> getSelection() {
		List<Transformable> selection = new ArrayList<Transformable>();
		for (SimulationObject simulationObject : SelectionUtils
				.getAllSimulationObjects(editor.getSelection()))
			selection.add(simulationObject.getTransform().getTransformable());
		return selection;
	}

	public void setChanges(List<TransformTool.Change> changes) {
		Edits edits = new Edits();
		for (TransformTool.Change change : changes) {
			Transformable transformable = change.transformable;
			// Only changes on Transform.MyTransformable with both old and new data become edits;
			// all others are skipped without notice.
			if (transformable instanceof Transform.MyTransformable) {
				Transform transform = ((Transform.MyTransformable) transformable)
						.getTransform();
				if (change.oldTransformData != null
						&& change.newTransformData != null) {
					SetPropertyEdit spe = new SetPropertyEdit(
							transform.transformData, change.oldTransformData,
							change.newTransformData);
					edits.addEdit(spe);
				}
			}
		}
		// All edits go in one group, so a single undo reverts them together; an empty group is
		// never submitted.
		if (edits.size() > 0) {
			edits.setPresentationName(currentModeName
					.getCurrentModeName());
			editor.doEdit(edits);
		}
	}

	@Override
	public SimulationObject pickObject(int x, int y) {
		return editor.getTrainingViewer().pick(x, y).getSimulationObject();
	}

	@Override
	public boolean hasObjectToCreate() {
		return objectCreator != null;
	}

	@Override
	public GenericObject create() {
		GenericObject newObject = null;
		if (hasObjectToCreate()) {
			ObjectCreator oc = objectCreator;
			objectCreator = null;
			newObject = oc.getObject();
		}
		return newObject;
	}

	@Override
	public void select(GenericObject object) {
		// Wrapped objects that are not simulation objects are ignored.
		if (object.getObject() instanceof SimulationObject) {
			select((SimulationObject) object.getObject());
		}
	}

	@Override
	public void addObjectCreator(ObjectCreator objectCreator) {
		this.objectCreator = objectCreator;
	}

	@Override
	public Pick pickExcept(int x, int y, SimulationObject simulationObject) {
		List<SimulationObject> except = new ArrayList<SimulationObject>();
		if (simulationObject != null) {
			except = simulationObject.getTransform().getChildObjectsInTree();
			except.add(simulationObject);
		}
		return editor.getTrainingViewer().pickExcept(x, y,
				except.toArray(new SimulationObject[0]));
	}

	@Override
	public void setDragChanges(DragTool.Change change) {
		Transform transform = change.transformable.getTransform();
		SetPropertyEdit spe = new SetPropertyEdit(transform.transformData,
				change.oldTD, change.newTD);
		spe.setPresentationName(currentModeName
				.getCurrentModeName());
		editor.doEdit(spe);
	}

	@Override
	public void select(SimulationObject simulationObject) {
		Selection selection = editor.getSelection();
		Selection newSelection = new Selection(selection.getType());
		newSelection.add(simulationObject);
		selection.setSelection(newSelection);
	}

	@Override
	public SimulationObject getDragSelection() {
		return SelectionUtils.getLastObject(editor.getSelection());
	}

	@Override
	public Rule getSelectedRule() {
		return ((NeoEditor) editor).getUI().getSelectedRule();
	}

	@Override
	public Pick pick(int x, int y) {
		return editor.getTrainingViewer().pick(x, y);
	}

	@Override
	public void deselect() {
		((NeoEditor) editor).getUI().resetSelectedRule();
	}
}
