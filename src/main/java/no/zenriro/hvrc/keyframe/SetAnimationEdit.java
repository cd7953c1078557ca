/*
 * Records a keyframe model's state before and after a change; undo and redo each pass the matching
 * AnimationState to KeyframeModel.setState, which puts back the wrappers, keyframes, events and
 * their frames and then notifies the model's listeners.
 */
package no.zenriro.hvrc.keyframe;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import no.zenriro.hvrc.keyframe.ui.AnimationState;
import no.zenriro.hvrc.vred.edit.Edit;

/**
 * Undoable change of a keyframe model from one recorded state to another.
 */
public class SetAnimationEdit extends Edit {

    private final KeyframeModel model;
    private final AnimationState before;
    private final AnimationState after;

    public SetAnimationEdit(KeyframeModel model, AnimationState before, AnimationState after) {
        this.model = model;
        this.before = before;
        this.after = after;
        setPresentationName(KeyframeI18N.get("Change_Animation"));
    }

    @Override
    public void undo() throws CannotUndoException {
        super.undo();
        // The two states are kept as they are, so undo and redo can alternate any number of times,
        // each resetting the model to the same recorded frames.
        model.setState(before);
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();
        model.setState(after);
    }
}
