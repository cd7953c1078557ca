/*
 * An undoable edit that moves a node view between two absolute positions: undo sets the old
 * position and redo sets the new one. The Point2D objects are stored as given, not copied, so
 * changing them afterwards changes what undo and redo apply.
 */
package no.zenriro.hvrc.vreng.logic.ui.edit;

import java.awt.geom.Point2D;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import no.zenriro.hvrc.vred.edit.Edit;
import no.zenriro.hvrc.vreng.logic.ui.NodeUI;

public class MoveNodeEdit extends Edit {

    private final NodeUI nodeUI;
    private final Point2D.Double oldPos, newPos;
    public MoveNodeEdit(NodeUI nodeUI, Point2D.Double oldPos, Point2D.Double newPos) {
        this.nodeUI = nodeUI;
        this.oldPos = oldPos;
        this.newPos = newPos;
    }

    public void undo() throws CannotUndoException {
        super.undo();
        nodeUI.setPosition(oldPos.getX(), oldPos.getY());
    }

    public void redo() throws CannotRedoException {
        super.redo();
        nodeUI.setPosition(newPos.getX(), newPos.getY());
    }
}
