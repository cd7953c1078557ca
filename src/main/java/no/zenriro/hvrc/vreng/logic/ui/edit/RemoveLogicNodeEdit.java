/*
 * Removes a node from a LogicUI together with all its links, and restores them on undo. redo
 * records the node's links as they are at that moment, removes each link, and then removes the
 * node. undo adds the node back before any link, then re-adds the links in reverse order of
 * removal.
 */
package no.zenriro.hvrc.vreng.logic.ui.edit;

import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import no.zenriro.hvrc.vred.edit.Edit;
import no.zenriro.hvrc.vreng.logic.Link;
import no.zenriro.hvrc.vreng.logic.LogicNode;
import no.zenriro.hvrc.vreng.logic.ui.LogicUI;

public class RemoveLogicNodeEdit extends Edit {

    private LogicUI logicUI;
    private LogicNode logicNode;
    private List<Link> links = new ArrayList<>();

    public RemoveLogicNodeEdit(LogicUI logicUI, LogicNode logicNode) {
        this.logicUI = logicUI;
        this.logicNode = logicNode;
    }

    public void undo() throws CannotUndoException {
        super.undo();
        logicUI.addNode(logicNode);
        // Walks the list backwards, so the last link removed is the first one restored.
        for (int i = links.size() - 1; i >= 0; i--) {
            logicUI.addLink(links.get(i));
        }
    }

    public void redo() throws CannotRedoException {
        super.redo();
        // Cleared so that a redo following an undo records the links afresh instead of appending
        // duplicates.
        links.clear();
        for (Link link : logicNode.getAllLinks()) {
            links.add(link);
            logicUI.removeLink(link);
        }
        logicUI.removeNode(logicNode);
    }
}
