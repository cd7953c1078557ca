/*
 * An undoable edit that switches a LogicUI's selection between two lists: undo restores the old
 * items and redo applies the new ones.
 */
package no.zenriro.hvrc.vreng.logic.ui.edit;

import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import no.zenriro.hvrc.vred.edit.Edit;
import no.zenriro.hvrc.vreng.logic.ui.LogicUI;

public class SetSelectionEdit extends Edit {

    private final LogicUI logicUI;
    private final List<Object> oldSelection, newSelection;
    public SetSelectionEdit(LogicUI logicUI, List<Object> oldItems, List<Object> newItems) {
        this.logicUI = logicUI;
        // Both lists are copied here, so later changes to the caller's lists do not change what
        // undo and redo restore.
        this.oldSelection = new ArrayList<>(oldItems);
        this.newSelection = new ArrayList<>(newItems);
    }

    public void undo() throws CannotUndoException {
        super.undo();
        logicUI.setSelection(oldSelection);
    }

    public void redo() throws CannotRedoException {
        super.redo();
        logicUI.setSelection(newSelection);
    }
}
