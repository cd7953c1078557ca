package no.zenriro.hvrc.vred.edit;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import no.zenriro.hvrc.vred.editor.Editor;

/**
 * Base of the editor's undoable edits. An edit is built before it is applied: the editor applies
 * it with redo() and then posts it to its UndoableEditSupport, so a new edit can be redone but not
 * undone. Subclasses call super.undo()/super.redo() first and then change the world.
 */
public class Edit extends AbstractUndoableEdit {

    /** Name shown in the undo/redo menus; null gives an empty name. */
    protected String presentationName;

    /** True after redo and false after undo; false for a new edit. */
    protected boolean hasBeenDone;

    public void setPresentationName(String presentationName) {
        this.presentationName = presentationName;
    }

    @Override
    public String getPresentationName() {
        return presentationName != null ? presentationName : "";
    }

    @Override
    public boolean canUndo() {
        return hasBeenDone;
    }

    @Override
    public boolean canRedo() {
        return !hasBeenDone;
    }

    @Override
    public void undo() throws CannotUndoException {
        if (!canUndo())
            throw new CannotUndoException();
        hasBeenDone = false;
    }

    @Override
    public void redo() throws CannotRedoException {
        if (!canRedo())
            throw new CannotRedoException();
        hasBeenDone = true;
    }

    /**
     * Hands this edit to the editor, which applies and records it.
     *
     * @return true when the edit was handed on
     */
    public boolean addTo(Editor editor) {
        editor.doEdit(this);
        return true;
    }
}
