/*
 * Ungroups each selected simulation object whose PickSettings marks it as a group. The child
 * objects of its transform are linked to the group's parent, and the group object is deleted. All
 * changes go into one Edits batch. The batch reaches the editor only if at least one group was
 * found, so a selection with no groups leaves no undo entry.
 */
package no.zenriro.hvrc.vred.ui.actions;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.edit.DeleteEdit;
import no.zenriro.hvrc.vred.edit.Edits;
import no.zenriro.hvrc.vred.edit.LinkEdit;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.selection.Selection;
import no.zenriro.hvrc.vred.selection.SelectionUtils;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.j3d.PickSettings;

public class UngroupAction extends AbstractAction {
    private final Editor editor;

    public UngroupAction(Editor editor) {
        super(VREditorI18N.get("Ungroup"));
	this.editor = editor;
    }

    public void actionPerformed(ActionEvent actionEvent) {
	World world = editor.getWorld();
	Selection selection = editor.getSelection();
	List<SimulationObject> simulationObjects =
	    SelectionUtils.getAllSimulationObjects(selection);
	Edits edits = new Edits();
	for (SimulationObject so : simulationObjects) {
	    PickSettings pickSettings = (PickSettings)
		so.getComponent(PickSettings.class);
	    if (pickSettings != null &&
		pickSettings.group.get()) {
		SimulationObject parent = so.getParent();
		List<SimulationObject> newTransichildren = so.getTransform().getChildObjects();
		// The LinkEdit, labelled with this action's name, is added before the DeleteEdit for the
		// same group, so within the batch the children are moved to the parent before the group is
		// removed.
		edits.addEdit(new LinkEdit((String) getValue(Action.NAME),
					   newTransichildren,
					   parent));
		edits.addEdit(new DeleteEdit(selection, world, so));
	    }
	}
	if (edits.size() > 0)
	    edits.addTo(editor);
    }
}
