package no.zenriro.hvrc.vreng.csg.ui;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

import no.zenriro.hvrc.vred.VREditorI18N;

/**
 * Copy action for the CSG tree, bound to C with the platform's menu shortcut modifier.
 */
public class CsgCopyAction extends CsgAction {

    public CsgCopyAction(CsgTree tree) {
        super(VREditorI18N.get("Copy"), tree::copy, tree);
        this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    }
}
