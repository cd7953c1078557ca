package no.zenriro.hvrc.vred.edit;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import no.zenriro.hvrc.vred.VREditorI18N;

/**
 * A group of edits that are grouped and can be undone/redone together.
 */
public class Edits extends Edit {
    
    /** List of undo edits. */
    private ArrayList<Edit> edits;
    
    /** Create an edit group without any edits. */
    public Edits() {
        edits = new ArrayList<Edit>();
    }
    
    /** Create a named edit group without any edits. */
    public Edits(String presentationName) {
        edits = new ArrayList<Edit>();
        // A set name is always shown; without one the count is used, e.g. "3 Edits".
        this.presentationName = presentationName;
    }

    public Edits(Collection<? extends Edit> edits) {
        this.edits = new ArrayList<Edit>();
        // Entries are copied as they are, nulls included; only addEdit drops null.
        this.edits.addAll(edits);
    }

    public void addEdit(Edit edit) {
        if (edit != null)
            edits.add(edit);
    }

    public void addEdits(Collection<Edit> edits) {
        if (edits != null)
            this.edits.addAll(edits);
    }

    public int size() {
        return edits.size();
    }
   
    public Collection<Edit> getAll() {
        // Returns a copy, so changing it does not change the group.
        return new ArrayList<Edit>(edits);
    }
    
    public String getPresentationName() {
        if (presentationName != null)
            return presentationName;
        return edits.size() + " " + VREditorI18N.get("Edits");
    }
    
    public void undo() throws CannotUndoException {
        super.undo();
        
        // Undoes last to first so each edit meets the state its own redo left; redo runs first to
        // last.
        for (int i = edits.size() - 1; i >= 0; i--) {
            edits.get(i).undo();
        }
    }

    public void redo() throws CannotRedoException {
        super.redo();
        
        for (Edit edit : edits) {
            edit.redo();
        }        
    }
    
    /** Sets whether this group counts as already done. */
    public void setHasBeenDone(boolean hasBeenDone) {
        this.hasBeenDone = hasBeenDone;
    }
    

}
