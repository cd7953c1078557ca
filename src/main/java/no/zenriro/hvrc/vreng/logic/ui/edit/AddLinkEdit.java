/*
 * An undoable edit that adds a link to a LogicUI on redo and removes the same link on undo. The
 * constructor changes nothing, so the first add happens on the first redo call; each method calls
 * the superclass before touching the UI.
 */
package no.zenriro.hvrc.vreng.logic.ui.edit;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import no.zenriro.hvrc.vred.edit.Edit;
import no.zenriro.hvrc.vreng.logic.Link;
import no.zenriro.hvrc.vreng.logic.ui.LogicUI;

public class AddLinkEdit extends Edit {

    private final LogicUI logicUI;
    private final Link whatToAdd;

    public AddLinkEdit(LogicUI logicUI, Link whatToAdd) {
        this.logicUI = logicUI;
        this.whatToAdd = whatToAdd;
    }

    public void undo() throws CannotUndoException {
        super.undo();
        logicUI.removeLink(whatToAdd);
    }

    public void redo() throws CannotRedoException {
        super.redo();
        logicUI.addLink(whatToAdd);
    }
}
