package no.zenriro.hvrc.vreng.csg.ui;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.csg.CsgNode;
import no.zenriro.hvrc.utils.csg.CsgOperation;
import no.zenriro.hvrc.vred.edit.Edit;

/**
 * Undoable insertion of a node into a CSG operation at a fixed index. Undo removes the node and
 * restores the selection that was current when the edit was built. Redo inserts it at the index
 * and selects it. Both directions then fire a change on the property with its current value so
 * that listeners refresh.
 */
public class CsgAddEdit extends Edit {
    private CsgTree csgTree;
    private final CsgOperation parent;
    private final CsgNode instance;
    private final int index;
    private final Property property;
    private final CsgNode oldSelection;

    public CsgAddEdit(CsgTree csgTree, CsgOperation parent, CsgNode instance, int index, Property property) {
        this.csgTree = csgTree;
        this.parent = parent;
        this.instance = instance;
        this.index = index;
        this.property = property;
        // Captured at construction time, so this is the selection that undo returns to.
        oldSelection = csgTree.getSelectedNode();
    }

    @Override
    public void undo() throws CannotUndoException {
        super.undo();
        parent.removeChild(instance);
        csgTree.select(oldSelection);
        property.propertyChanged(property.get());
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();
        parent.add(index, instance);
        csgTree.select(instance);
        property.propertyChanged(property.get());
    }
}
