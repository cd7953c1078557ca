/*
 * Undo action that calls the editor's undo and is bound to the menu shortcut plus Z.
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

public class UndoAction extends AbstractAction {
    private final Editor editor;

    public UndoAction(Editor editor) {
        super(VREditorI18N.get("Undo"));
	this.editor = editor;
	// Changes a Swing-wide default, so AbstractUndoableEdit's undo presentation name uses the
	// localized text for every undoable edit in the process.
	UIManager.getDefaults().put("AbstractUndoableEdit.undoText", VREditorI18N.get("Undo"));
	putValue(AbstractAction.ACCELERATOR_KEY,
		 KeyStroke.getKeyStroke(KeyEvent.VK_Z,
					Toolkit
					.getDefaultToolkit()
					.getMenuShortcutKeyMask()));
    }

    public void actionPerformed(ActionEvent actionEvent) {
        editor.undo();
    }
}
