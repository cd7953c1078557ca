/*
 * Redo action that calls the editor's redo and is bound to the menu shortcut plus Y.
 */
package no.zenriro.hvrc.vred.ui.actions;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.editor.Editor;

public class RedoAction extends AbstractAction {
    private final Editor editor;

    public RedoAction(Editor editor) {
        super(VREditorI18N.get("Redo"));
	this.editor = editor;
	// Changes a Swing-wide default, so AbstractUndoableEdit's redo presentation name uses the
	// localized text for every undoable edit in the process.
	UIManager.getDefaults().put("AbstractUndoableEdit.redoText", VREditorI18N.get("Redo"));
	putValue(AbstractAction.ACCELERATOR_KEY,
		 KeyStroke.getKeyStroke(KeyEvent.VK_Y,
					Toolkit
					.getDefaultToolkit()
					.getMenuShortcutKeyMask()));
    }

    public void actionPerformed(ActionEvent actionEvent) {
        editor.redo();
    }
}
