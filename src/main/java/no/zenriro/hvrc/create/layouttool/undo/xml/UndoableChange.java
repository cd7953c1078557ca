package no.zenriro.hvrc.create.layouttool.undo.xml;

import no.zenriro.hvrc.utils.xml.XMLElement;

/**
 * UndoableChange defines the data for an undo / redo change.
 */
public class UndoableChange {
    
    /** Optional description of the change */
    public final String description;
    /** The undo value to revert back to old state */
    public final XMLElement oldValue;
    /** The redo value move forward */
    public final XMLElement newValue;

    /**
     * Constructor
     * 
     * @param oldValue the undo value
     * @param newValue the redo value
     */
    public UndoableChange(XMLElement oldValue, XMLElement newValue) {
        this(oldValue, newValue, "");
    }

    /**
     * Constructor
     * 
     * @param oldValue the undo value
     * @param newValue the redo value
     * @param description description of the change
     */
    public UndoableChange(XMLElement oldValue, XMLElement newValue, String description) {
        // oldValue may be null when the object had no earlier snapshot. applyChanges then changes
        // nothing.
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.description = description;
    }

    @Override
    public String toString() {
        return "UndoableChange\nOld value:\n" + oldValue + "\nNew value:\n" + newValue;
    }    
}
