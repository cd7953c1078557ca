/*
 * The inverse of adding a link: redo removes the stored link from the LogicUI and undo adds it
 * back. The constructor only stores references, so nothing is removed until redo first runs.
 */
package no.zenriro.hvrc.vreng.logic.ui.edit;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import no.zenriro.hvrc.vred.edit.Edit;
import no.zenriro.hvrc.vreng.logic.Link;
import no.zenriro.hvrc.vreng.logic.ui.LogicUI;

public class RemoveLinkEdit extends Edit {

    private LogicUI logicUI;
    private Link link;

    public RemoveLinkEdit(LogicUI logicUI, Link link) {
        this.logicUI = logicUI;
        this.link = link;
    }

    public void undo() throws CannotUndoException {
        super.undo();
        logicUI.addLink(link);
    }

    public void redo() throws CannotRedoException {
        super.redo();
        logicUI.removeLink(link);
    }
}
