/*
 * Switches the scene graph view's parent transform between the one current at construction and a
 * new target. Redo sets the new target and undo sets the captured old one.
 */
package no.zenriro.hvrc.vred.edit;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vreng.sg.SceneGraphSystem;
import no.zenriro.hvrc.vreng.sg.Transform;

public class AttachViewEdit extends Edit {
    
    private SceneGraphSystem sgSystem;
    private Transform oldTarget;
    private Transform newTarget;
    
    public AttachViewEdit(SceneGraphSystem sgSystem, Transform newTarget) {
        this.sgSystem = sgSystem;
        // The old target is read here, so the edit must be built before the view parent is
        // changed.
        this.oldTarget = sgSystem.viewParent.get();
        this.newTarget = newTarget;
        setPresentationName(VREditorI18N.get("Attach_View")); 
    }
   
    public void undo() throws CannotUndoException {
        super.undo();
        sgSystem.viewParent.set(oldTarget);
    }

    public void redo() throws CannotRedoException {
        super.redo();
        sgSystem.viewParent.set(newTarget);
    }
  
}
