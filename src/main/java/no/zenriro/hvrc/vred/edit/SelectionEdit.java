/*
 * Switches a selection manager between the selection it held at construction and a given new one.
 * Both are copied at construction, so later changes to either source do not alter what undo and
 * redo apply.
 */
package no.zenriro.hvrc.vred.edit;

import java.text.MessageFormat;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.selection.Selection;

public class SelectionEdit extends Edit {
    
    private Selection selection;
    private Selection oldSelection;
    private Selection newSelection;
    
    public SelectionEdit(Selection selection, Selection newSelection) {
        this.selection = selection;
        oldSelection = new Selection(selection);
        this.newSelection = new Selection(newSelection);
    }

    public String getPresentationName() {
        // One selected item is named by its string form via getLast; any other count, zero
        // included, fills the SelectItems pattern with the number.
        if (newSelection.size() == 1)
            return VREditorI18N.get("Select") + " " + newSelection.getLast(); 
        
        return MessageFormat.format(VREditorI18N.get("SelectItems"), newSelection.size());
    }
    
    public void undo() throws CannotUndoException {
        super.undo();
        selection.setSelection(oldSelection);
    }

    public void redo() throws CannotRedoException {
        super.redo();
        selection.setSelection(newSelection);
    }
    
}
