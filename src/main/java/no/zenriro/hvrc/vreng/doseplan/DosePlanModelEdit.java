/*
 * An undoable change to a dose plan's snapshot list, storing the whole list before and after the
 * change and restoring either one through DosePlanModel.replace. The static helpers copy the
 * current list and derive the new one. addNew and replace return the edit to the caller, while
 * move submits it to the editor itself.
 */
package no.zenriro.hvrc.vreng.doseplan;

import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import no.zenriro.hvrc.utils.util.MathUtils;
import no.zenriro.hvrc.vred.edit.Edit;
import no.zenriro.hvrc.vred.editor.Editor;

public class DosePlanModelEdit extends Edit {
    private DosePlanModel model;
    private List<DosePlanModel.Snapshot> startState;
    private List<DosePlanModel.Snapshot> endState;

    public DosePlanModelEdit(DosePlanModel model, List<DosePlanModel.Snapshot> startState, List<DosePlanModel.Snapshot> endState) {
        this.model = model;
        this.startState = startState;
        this.endState = endState;
    }

    @Override
    public void undo() throws CannotUndoException {
        // The base call comes first, so if it throws, the model list is left unchanged.
        super.undo();
        model.replace(startState);
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();
        model.replace(endState);
    }

    /**
     * Moves the item at src by offset. With A, B, C, src 0 and offset 1, removing A gives B, C,
     * and inserting at clamp(1, 0, 2) = 1 gives B, A, C; an offset of 5 clamps to 2 and gives B,
     * C, A. An out-of-range src, or a move that leaves the order unchanged, records no edit.
     */
    public static void move(Editor editor, DosePlanModel model, int src, int offset) {
        List<DosePlanModel.Snapshot> startState = new ArrayList<>(model.snapshots);
        List<DosePlanModel.Snapshot> newList = new ArrayList<>(startState);
        if (src >= 0 && src < newList.size()) {
            DosePlanModel.Snapshot item = newList.get(src);
            newList.remove(item);
            newList.add(MathUtils.clamp(src + offset, 0, newList.size()), item);
            if (!newList.equals(startState)) {
                editor.doEdit(new DosePlanModelEdit(model, startState, newList));
            }
        }
    }

    public static Edit addNew(DosePlanModel model, DosePlanModel.Snapshot newSnapshot) {
        List<DosePlanModel.Snapshot> startState = new ArrayList<>(model.snapshots);
        ArrayList<DosePlanModel.Snapshot> newList = new ArrayList<>(startState);
        newList.add(newSnapshot);
        return new DosePlanModelEdit(model, startState, newList);
    }

    /**
     * Swaps every occurrence of oldSnapshot, matched by identity; if oldSnapshot is absent, the
     * edit's two lists are equal.
     */
    public static Edit replace(DosePlanModel model, DosePlanModel.Snapshot oldSnapshot, DosePlanModel.Snapshot newSnapshot) {
        List<DosePlanModel.Snapshot> startState = new ArrayList<>(model.snapshots);
        ArrayList<DosePlanModel.Snapshot> newList = new ArrayList<>(startState);
        newList.replaceAll(s -> s == oldSnapshot ? newSnapshot : s);
        return new DosePlanModelEdit(model, startState, newList);
    }
}
