/*
 * Action that adds a new default simulation object to the current world as one undoable edit,
 * named with a world-unique variant of the translated "Object" label.
 */
package no.zenriro.hvrc.vred.ui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.edit.AddObjectsEdit;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;

public class CreateEmptyAction extends AbstractAction {
    private final Editor editor;

    public CreateEmptyAction(Editor editor) {
        super(VREditorI18N.get("Create_Empty"));
        this.editor = editor;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        World world = editor.getWorld();

        SimulationObject simObj = SimulationObject.create();
        // No position or parent is set, so the object keeps whatever SimulationObject.create gives
        // it; getUniqueName keeps the name distinct from existing ones.
        simObj.getTransform().name.set(world.getUniqueName(VREditorI18N.get("Object")));

        editor.doEdit(new AddObjectsEdit(editor.getSelection(), world, simObj));
    }
}
