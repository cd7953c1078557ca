/*
 * Pastes into the CSG tree through its paste method, and binds the platform's menu shortcut key
 * plus V.
 */
package no.zenriro.hvrc.vreng.csg.ui;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

import no.zenriro.hvrc.vred.VREditorI18N;

public class CsgPasteAction extends CsgAction {
    public CsgPasteAction(CsgTree tree) {
        super(VREditorI18N.get("Paste"), tree::paste, tree);
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    }
}
