package no.zenriro.hvrc.vred.selection;

import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.vreng.core.SimulationBase;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.SimulationSystem;
import no.zenriro.hvrc.vreng.core.World;

/** 
 * Functions used frequently on selections
 * @see Selection
 * @see Selection.Type
 */
public class SelectionUtils {

    /**
     * Retrieves the SimulationObject of the last selected object
     * @param selection
     * @return the SimulationObject owning the last added object, or null if the last object was not a SimulationBase
     */
    public static SimulationObject getLastObject(Selection selection) {
        // Only the last element is checked. Earlier elements are ignored even if they are
        // SimulationBase.
        Object last = selection.getLast();
        if (last instanceof SimulationBase) {
            return ((SimulationBase) last).getSimulationObject();
        } else {
            return null;
        }
    }

    /**
     *
     * @param object
     * @return true if the selection contains the object or an element belonging to another object.
     */
    public static boolean containsIndirectly(Selection selection, SimulationObject object) {
        if (object != null) {
            for (Object o : selection) {
                // Owners are compared by identity, not with equals.
                if ((o instanceof SimulationBase) && object == ((SimulationBase) o).getSimulationObject()) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Collects all selected SimulationObjects (the owners of the selected objects)
     * @return a list of all the sel. simObjects
     */
    public static List<SimulationObject> getAllSimulationObjects(Selection selection) {
        List<SimulationObject> simulationObjects = new ArrayList<SimulationObject>();
        for (Object object : selection) {
            if (object instanceof SimulationBase) {
                SimulationObject simulationObject = ((SimulationBase) object).getSimulationObject();
                // Each owner appears once, in order of first occurrence. Null owners are skipped.
                if (simulationObject != null && !simulationObjects.contains(simulationObject)) {
                    simulationObjects.add(simulationObject);
                }
            }
        }
        return simulationObjects;
    }

    /**
     * Collects the SimulationObjects that are directly selected
     * @param selection
     * @return a list with all the directly selected SimulationObjects
     */
    public static List<SimulationObject> getSimulationObjects(Selection selection) {
        List<SimulationObject> simulationObjects = new ArrayList<SimulationObject>();
        for (Object object : selection) {
            if (object instanceof SimulationBase) {
                // Only elements that are SimulationObjects themselves contribute. Other
                // SimulationBase elements are ignored.
                if (!simulationObjects.contains(((SimulationBase) object).getSimulationObject())) {
                    SimulationBase simulationBase = (SimulationBase) object;
                    if (simulationBase instanceof SimulationObject) {
                        simulationObjects.add(simulationBase.getSimulationObject());
                    }
                }
            }
        }
        return simulationObjects;
    }

    /**
     * Not deduplicated. Selection order is kept and non-SimulationBase elements are dropped.
     */
    public static List<SimulationBase> getSimulationBaseObjects(Selection selection) {
        List<SimulationBase> simulationObjects = new ArrayList<SimulationBase>();
        for (Object object : selection) {
            if (object instanceof SimulationBase) {
                simulationObjects.add((SimulationBase) object);

            }
        }
        return simulationObjects;
    }

    public static List<SimulationSystem> getSystems(Selection selection) {
        List<SimulationSystem> systems = new ArrayList<SimulationSystem>();
        for (Object object : selection) {
            if (object instanceof SimulationSystem) {
                systems.add((SimulationSystem) object);
            }
        }
        return systems;
    }

    /**
     *
     * @return true if the world is in the selection otherwise false.
     */
    public static boolean isWorldSelected(Selection selection) {
        for (Object object : selection) {
            if (object instanceof World) {
                return true;
            }
        }
        return false;
    }


    /**
     * 
     * @param since
     * @return true if any of the simulationObjects of this or any other object in the selection has a change
     * since 'since'
     */
    public static boolean hasChangedSince(Selection selection, long since) {
        // Changes are checked on the owners, so a change to the owner of any selected element
        // counts. The comparison is strict, so a change stamped exactly at since does not count.
        // An empty selection gives false.
        List<SimulationObject> selectedSimObjects = getAllSimulationObjects(selection);
        for (SimulationObject simObject : selectedSimObjects) {
            if (simObject.getLastChange() > since) {
                return true;
            }
        }
        return false;
    }

}
