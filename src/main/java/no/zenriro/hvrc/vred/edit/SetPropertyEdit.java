/*
 * Stores a property with an old and a new value; redo sets the new value and undo sets the old
 * one.
 */
package no.zenriro.hvrc.vred.edit;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.vred.VREditorI18N;

/**
 * Undoable change of a property.
 */
public class SetPropertyEdit extends Edit {

    public final Property property;
    public final Object oldValue;
    public final Object newValue;
    
    public SetPropertyEdit(Property property, Object newValue) {
        // The old value is read from the property now, so this constructor must run before the
        // property is changed.
        this(property, property.get(), newValue);    
    }
    
    public SetPropertyEdit(Property property, Object oldValue, Object newValue) {
        this.property = property;
        this.oldValue = oldValue;
        this.newValue = newValue;
        // The label uses the property's display name as it is at construction time.
        setPresentationName(VREditorI18N.get("Set") + " " +  property.getDisplayName()); 
    }

    public void undo() throws CannotUndoException {
        super.undo();
        property.set(oldValue);
    }

    public void redo() throws CannotRedoException {
        super.redo();
        property.set(newValue);    
    }
    
}
