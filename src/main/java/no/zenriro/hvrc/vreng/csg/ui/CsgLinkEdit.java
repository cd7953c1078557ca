package no.zenriro.hvrc.vreng.csg.ui;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import no.zenriro.hvrc.utils.csg.CsgNode;
import no.zenriro.hvrc.utils.csg.CsgOperation;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.TransformData;
import no.zenriro.hvrc.utils.util.MathUtils;
import no.zenriro.hvrc.vred.edit.Edit;

/**
 * Undoable move of a CSG node under another operation that keeps the node's placement relative to
 * the root. The constructor records the old parent, the old index and the transform data. It
 * clamps the target index and computes the new local transform from the two local-to-root
 * transforms. Redo detaches the node, applies the new local transform and inserts it. Undo
 * reverses these steps and restores the saved transform data rather than inverting a matrix.
 */
public class CsgLinkEdit extends Edit {

    private CsgOperation oldParent;
    private int oldChildIndex = 0;
    private TransformData oldTransformData;
    private CsgNode child;
    private final int newChildIndex;
    private CsgOperation newParent;
    private Mat4 newLocalTransform;

    public CsgLinkEdit(String presentationName, CsgNode child, CsgOperation newParent) {
        // With no index given, the child is appended after the new parent's current children.
        this(presentationName, child, newParent, newParent.size());
    }

    public CsgLinkEdit(String presentationName, CsgNode child, CsgOperation newParent, int newChildIndex) {
        this.child = child;
        // For a parent with 3 children, an index of 7 becomes 3 and an index of -1 becomes 0.
        this.newChildIndex = MathUtils.clamp(newChildIndex, 0, newParent.size());
        // The child must already have a parent, because its index is looked up there straight
        // away.
        oldParent = this.child.getParent();
        oldChildIndex = oldParent.getIndexOfChild(child);
        oldTransformData = child.getTransformData();
        this.newParent = newParent;
        // keep the child's global placement when it moves under the new parent
        newLocalTransform = Mat4.calculateDifference(child.getLocalToRootTransform(), newParent.getLocalToRootTransform());
        setPresentationName(presentationName);
    }

    @Override
    public void undo() throws CannotUndoException {
        super.undo();
        newParent.removeChild(child);
        oldParent.add(oldChildIndex, child);

        child.setTransformData(oldTransformData);
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();
        oldParent.removeChild(child);
        child.setLocalTransform(newLocalTransform);
        // Clamped again because removal can shrink the target. If the old and new parent are the
        // same with 3 children and the index is 3, the size drops to 2 after removal, so the child
        // is inserted at 2.
        newParent.add(Math.min(newChildIndex, newParent.size()), child);
    }
}
