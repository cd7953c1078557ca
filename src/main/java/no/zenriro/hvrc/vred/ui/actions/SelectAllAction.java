/*
 * Select-all action bound to the menu shortcut plus A that replaces the editor's selection with
 * every simulation object in the world, as one undoable SelectionEdit.
 */
package no.zenriro.hvrc.vred.ui.actions;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.edit.SelectionEdit;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.selection.Selection;
import no.zenriro.hvrc.vreng.core.World;

public class SelectAllAction extends AbstractAction {
    private final Editor editor;

    public SelectAllAction(Editor editor) {
        super(VREditorI18N.get("Select_All"));
	this.editor = editor;
	putValue(AbstractAction.ACCELERATOR_KEY,
		 KeyStroke.getKeyStroke(KeyEvent.VK_A,
					Toolkit
					.getDefaultToolkit()
					.getMenuShortcutKeyMask()));
    }

    public void actionPerformed(ActionEvent actionEvent) {
	World world = editor.getWorld();
	// The new selection keeps the current selection's type, and the old selection is passed to
	// SelectionEdit along with it, so undo restores what was selected before.
	Selection newSelection = new Selection
	    (editor.getSelection().getType());
	newSelection.addAll(world.getAllSimulationObjects());
        editor.doEdit(new SelectionEdit(editor.getSelection(), newSelection));
    }
}
