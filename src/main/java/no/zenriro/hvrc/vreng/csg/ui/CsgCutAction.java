package no.zenriro.hvrc.vreng.csg.ui;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

import no.zenriro.hvrc.vred.VREditorI18N;

/**
 * Cut action for the CSG tree, bound to X with the platform's menu shortcut modifier.
 */
public class CsgCutAction extends CsgAction {

    public CsgCutAction(CsgTree tree) {
        super(VREditorI18N.get("Cut"), tree::cut, tree);
        this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    }
}
