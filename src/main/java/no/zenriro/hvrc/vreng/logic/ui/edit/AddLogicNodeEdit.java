/*
 * An undoable edit that adds a node to a LogicUI on redo and removes that same node on undo. The
 * constructor only stores references, so the node first appears when redo is called; each method
 * calls the superclass before changing the UI.
 */
package no.zenriro.hvrc.vreng.logic.ui.edit;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import no.zenriro.hvrc.vred.edit.Edit;
import no.zenriro.hvrc.vreng.logic.LogicNode;
import no.zenriro.hvrc.vreng.logic.ui.LogicUI;

public class AddLogicNodeEdit extends Edit {

    private final LogicUI logicUI;
    private final LogicNode whatToAdd;

    public AddLogicNodeEdit(LogicUI logicUI, LogicNode whatToAdd) {
        this.logicUI = logicUI;
        this.whatToAdd = whatToAdd;
    }

    public void undo() throws CannotUndoException {
        super.undo();
        logicUI.removeNode(whatToAdd);
    }

    public void redo() throws CannotRedoException {
        super.redo();
        logicUI.addNode(whatToAdd);
    }
}
