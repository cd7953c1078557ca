/*
 * Action that adds a new simulation object, as built by SimulationObject.create, at a given
 * position and optionally under a parent transform, as one undoable edit.
 */
package no.zenriro.hvrc.vred.ui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.edit.AddObjectsEdit;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.sg.Transform;

import org.jogamp.vecmath.Tuple3f;

public class AddEmptyObjectAction extends AbstractAction {
    private final Editor editor;
    private final Tuple3f position;
    private final Transform parent;

    public AddEmptyObjectAction(Editor editor, Tuple3f position) {
        this(editor, position, null);
    }

    public AddEmptyObjectAction(Editor editor, Tuple3f position, Transform parent) {
        this.editor = editor;
        this.position = position;
        this.parent = parent;

        // Without a position the action is disabled, and actionPerformed also returns early as a
        // second guard.
        setEnabled(position != null);

        putValue(NAME, VREditorI18N.get("AddEmptyObject"));
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        if (position == null)
            return;

        SimulationObject simObj = SimulationObject.create();
        simObj.getTransform().name.set(VREditorI18N.get("EmptyObject"));
        simObj.getTransform().localTranslation.set(position);
        // A null parent is stored as given, so the object has no local parent.
        simObj.getTransform().parentLocal.set(parent);

        editor.doEdit(new AddObjectsEdit(editor.getSelection(), editor.getWorld(), simObj));
    }
}
