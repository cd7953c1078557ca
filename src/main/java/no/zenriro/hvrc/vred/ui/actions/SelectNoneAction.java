/*
 * Clears the editor's selection through an undoable edit; it is bound to Escape with no modifier.
 */
package no.zenriro.hvrc.vred.ui.actions;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.edit.SelectionEdit;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.selection.Selection;

public class SelectNoneAction extends AbstractAction {
    private final Editor editor;

    public SelectNoneAction(Editor editor) {
        super(VREditorI18N.get("Select_None"));
	this.editor = editor;
	putValue(AbstractAction.ACCELERATOR_KEY,
		 KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
    }

    public void actionPerformed(ActionEvent actionEvent) {
	// An empty selection of the same type is built for comparison; when the current selection
	// equals it, no edit is made, so pressing Escape again adds nothing to the undo history.
	Selection newSelection = new Selection
	    (editor.getSelection().getType());
	if (!editor.getSelection().equals(newSelection))
	    editor.doEdit(new SelectionEdit(editor.getSelection(),
					    newSelection));
    }
}
