package no.zenriro.hvrc.create.layouttool.undo.xml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;

/**
 * A Change defines the difference between two states.
 */
public class Change {
    
    /** List of the TransformObject's affected by the change before the change was made */
    public final List<TransformObject> undo;
    /** List of the TransformObject's affected by the change after the change was made */
    public final List<TransformObject> redo;

    /**
     * Constructor
     * 
     * @param undo List of TransformObject's prior to the change
     * @param redo List of TransformObject's after the change
     */
    public Change(List<TransformObject> undo, List<TransformObject> redo) {
        // The lists are stored as given, so later edits to the caller's lists show up in this
        // change.
        this.undo = undo;
        this.redo = redo;
    }
    
    /**
     * @return true if {@link #undo} or {@link #redo} is null, or is empty
     */
    public boolean isEmpty() {
        // A change with either side empty counts as nothing to record, and UndoHandler.addChange
        // then skips it.
        return (undo == null) || (redo == null) || undo.isEmpty() || redo.isEmpty();
    }
    
    /**
     * Constructs a Change
     * 
     * @param obj List of TransformObject's affected by the change
     * @param reverse if true, the given list itself is reversed in place first
     * @param reverseUndo if true, the undo list gets the reverse order of the redo list
     * @return the change
     */
    public static Change get(List<TransformObject> obj, boolean reverse, boolean reverseUndo) {
        
        List<TransformObject> undo = new ArrayList<>(); 
        List<TransformObject> redo = new ArrayList<>(); 
                
        if (!obj.isEmpty()) {
            
            if (reverse) {
                // This reverses the caller's own list, so the caller sees the new order too.
                Collections.reverse(obj);
            }

            // iLast counts down while i counts up. With three objects, undo gets indexes 2,1,0 and
            // redo gets 0,1,2.
            for (int i = 0, iLast = obj.size() - 1; i < obj.size(); ++i, --iLast) {
                undo.add(obj.get(reverseUndo ? iLast : i));
                redo.add(obj.get(i));
            }
        }
        
        return new Change(undo, redo);
    }  
    
    @Override
    public String toString() {
        return "Change\n" + Arrays.toString(undo.toArray()) + "\n" + Arrays.toString(redo.toArray());
    }    
}
