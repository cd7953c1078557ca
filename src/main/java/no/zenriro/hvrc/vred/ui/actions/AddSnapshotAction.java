/*
 * Action that attaches a new Snapshot component to one simulation object as an undoable edit; the
 * snapshot targets that object's own transform and gets a world-unique name.
 */
package no.zenriro.hvrc.vred.ui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.edit.AddComponentEdit;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.sg.Snapshot;

/**
 * Action to add a snapshot view in a simulation object
 */
public class AddSnapshotAction extends AbstractAction {
    private final Editor editor;
    private final SimulationObject simObj;

    public AddSnapshotAction(Editor editor, SimulationObject simObj) {
        super(VREditorI18N.get("Add_Snapshot"));
        this.editor = editor;
        this.simObj = simObj;
        // actionPerformed does not check simObj itself and relies on the action being disabled
        // when simObj is null.
        setEnabled(simObj != null);
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        World world = simObj.getWorld();

        Snapshot snapshot = new Snapshot();

        snapshot.target.set(simObj.getTransform());
        // The unique name is derived from the class simple name, Snapshot.
        snapshot.name.set(world.getUniqueName(snapshot.getClass().getSimpleName()));

        editor.doEdit(new AddComponentEdit(simObj, snapshot, editor.getSelection()));
    }
}
