package no.zenriro.hvrc.vreng.csg.ui;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.csg.CsgNode;
import no.zenriro.hvrc.utils.csg.CsgOperation;
import no.zenriro.hvrc.vred.edit.Edit;

/**
 * Undoable removal of a child from a CSG operation. The constructor records the child's position
 * and the current selection. Undo reinserts the child at that position and restores the selection.
 * Redo removes the child again and leaves the selection alone. Both directions fire a change on
 * the property so that listeners refresh.
 */
public class CsgDeleteEdit extends Edit {

    private final int index;
    private CsgTree csgTree;
    private final CsgOperation parent;
    private final CsgNode child;
    private Property property;
    private CsgNode oldSelection;

    public CsgDeleteEdit(CsgTree csgTree, CsgOperation parent, CsgNode child, Property property) {
        this.csgTree = csgTree;
        this.parent = parent;
        this.child = child;
        this.property = property;
        // Read while the child is still in the parent, so that undo can put it back at the same
        // position.
        index = parent.getIndexOfChild(child);
        csgTree.getSelectedWrapper();
        oldSelection = csgTree.getSelectedNode();
    }

    @Override
    public void undo() throws CannotUndoException {
        super.undo();
        parent.add(index, child);
        csgTree.select(oldSelection);
        property.propertyChanged(property.get());
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();
        parent.removeChild(child);
        property.propertyChanged(property.get());
    }
}
