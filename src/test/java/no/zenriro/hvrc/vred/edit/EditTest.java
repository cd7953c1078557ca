/*
 * Runs SetPropertyEdit and the Edits group through Swing's UndoManager. An edit is applied with
 * redo before postEdit records it. Owner holds two float properties, A starting at 1 and B at 2.
 */
package no.zenriro.hvrc.vred.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEditSupport;

import org.junit.jupiter.api.Test;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;

/** Edits applied, undone and redone the way the editor does it (redo, then post). */
class EditTest {

    static class Owner extends DefaultPropertyOwner {
        final Property<Float> a = addObjectProperty("A", 1f);
        final Property<Float> b = addObjectProperty("B", 2f);
    }

    @Test
    void groupUndoesLastToFirstAndRedoes() {
        Owner owner = new Owner();
        UndoManager undoManager = new UndoManager();
        UndoableEditSupport support = new UndoableEditSupport();
        support.addUndoableEditListener(undoManager);

        Edits edits = new Edits("Change");
        edits.addEdit(new SetPropertyEdit(owner.a, 1f, 10f));
        edits.addEdit(new SetPropertyEdit(owner.a, 10f, 20f));
        edits.addEdit(new SetPropertyEdit(owner.b, 2f, 30f));
        // Edits apply first to last: A goes 1 → 10 → 20, then B goes 2 → 30.
        edits.redo();
        support.postEdit(edits);
        assertEquals(20f, owner.a.get());
        assertEquals(30f, owner.b.get());
        assertEquals("Change", edits.getPresentationName());

        // Undo runs last to first, so A ends at 1, the first edit's old value, not 10.
        undoManager.undo();
        assertEquals(1f, owner.a.get());
        assertEquals(2f, owner.b.get());
        assertTrue(undoManager.canRedo());

        undoManager.redo();
        assertEquals(20f, owner.a.get());
        assertEquals(30f, owner.b.get());
    }

    @Test
    void newEditCanBeRedoneButNotUndone() {
        Owner owner = new Owner();
        // Made with only a new value, the edit cannot be undone before its first redo. That redo
        // saves the current value 1, and undo later restores it.
        Edit edit = new SetPropertyEdit(owner.a, 5f);
        assertFalse(edit.canUndo());
        assertThrows(CannotUndoException.class, edit::undo);
        edit.redo();
        assertEquals(5f, owner.a.get());
        // After redo, only undo is offered, so canRedo is false.
        assertFalse(edit.canRedo());
        edit.undo();
        assertEquals(1f, owner.a.get());
    }
}
