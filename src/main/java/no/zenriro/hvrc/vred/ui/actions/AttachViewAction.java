package no.zenriro.hvrc.vred.ui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.edit.AttachViewEdit;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.core.SimulationBase;
import no.zenriro.hvrc.vreng.sg.SceneGraphSystem;
import no.zenriro.hvrc.vreng.sg.Transform;

/**
 * Action to attach or detach view to a simulation object
 * (Camera:viewParent = true) This property is used by viewer in AvatarController.applyCamera()
 * to move and rotate camera transform (only).
 */
public class AttachViewAction extends AbstractAction {
    private final Editor editor;

    public AttachViewAction(Editor editor) {
        super(VREditorI18N.get("Attach_Detach_View"));
        this.editor = editor;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // Works as a toggle: the current viewParent decides between attaching and detaching.
        SceneGraphSystem sgSystem = editor.getWorld().getSystem(SceneGraphSystem.class);

        // if viewParent is not set, attach view to last selected object
        if (sgSystem.viewParent.get() == null) {
            // get the last selected object
            Object selected = editor.getSelection().getLast();

            // An empty selection, or a last item that is not a SimulationBase, leaves the view
            // unattached and records no edit.
            if (selected instanceof SimulationBase) {
                Transform t = ((SimulationBase) selected).getSimulationObject().getTransform();
                editor.doEdit(new AttachViewEdit(sgSystem, t));
            }

            // else detach view from selected object
        } else {
            // Detaching ignores the selection.
            editor.doEdit(new AttachViewEdit(sgSystem, null));
        }
    }
}
