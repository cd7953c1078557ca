package no.zenriro.hvrc.vreng.csg.ui;

import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

import no.zenriro.hvrc.vred.VREditorI18N;

/**
 * Delete action for the CSG tree, bound to the Delete key with no modifier.
 */
public class CsgDeleteAction extends CsgAction {

    public CsgDeleteAction(CsgTree tree) {
        super(VREditorI18N.get("Delete"), tree::delete, tree);
        this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
    }
}
