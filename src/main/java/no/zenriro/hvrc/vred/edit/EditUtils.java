/*
 * These helpers look inside an edit, which may be a nested Edits group, and collect from its leaf
 * edits the objects and components that DeleteEdits remove and the components that
 * AddComponentEdits add. Each collector first flattens the tree with getAllEdits and then filters
 * by edit type.
 */
package no.zenriro.hvrc.vred.edit;

import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.vreng.core.SimulationBase;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;

public class EditUtils {

    public static List<Edit> getAllEdits(Edit edit) {
        List<Edit> allEdits = new ArrayList<Edit>();
        getAllEdits(edit, allEdits);
        return allEdits;
    }
    
    /**
     * This is a depth-first walk: a group contributes its leaf edits in stored order, with nested
     * groups expanded in place, and any other edit, null included, is added as itself. For
     * example, a group holding A and a group of B and C yields A, B, C.
     */
    private static void getAllEdits(Edit edit, List<Edit> allEdits) {
        if (edit instanceof Edits) {
            for (Edit e : ((Edits) edit).getAll()) {
                getAllEdits(e, allEdits);
            }
        } else {
            allEdits.add(edit);
        }
    }
    
    public static List<SimulationObject> getObjectsToDelete(Edit edit) {
        List<SimulationObject> toDeleteList = new ArrayList<SimulationObject>();
        for (Edit oldEdit : getAllEdits(edit)) {
            if (oldEdit instanceof DeleteEdit) {
                // An item listed in several delete edits appears once per edit in the result.
                for (SimulationBase simLink : ((DeleteEdit) oldEdit).deleteList) {
                    if (simLink instanceof SimulationObject) 
                        toDeleteList.add((SimulationObject) simLink);
                }
            }
        }
        return toDeleteList;
    }

    public static List<SimulationComponent> getComponentsToDelete(Edit edit) {
        List<SimulationComponent> toDeleteList = new ArrayList<SimulationComponent>();
        for (Edit oldEdit : getAllEdits(edit)) {
            if (oldEdit instanceof DeleteEdit) {
                for (SimulationBase simLink : ((DeleteEdit) oldEdit).deleteList) {
                    if (simLink instanceof SimulationComponent) 
                        toDeleteList.add((SimulationComponent) simLink);
                }
            }
        }
        return toDeleteList;
    }
    
    public static List<SimulationComponent> getComponentsToAdd(Edit edit) {
        List<SimulationComponent> toAddList = new ArrayList<SimulationComponent>();
        for (Edit oldEdit : getAllEdits(edit)) {
            if (oldEdit instanceof AddComponentEdit) {
                toAddList.add(((AddComponentEdit) oldEdit).component);
            }
        }
        return toAddList;
    }
    
}
