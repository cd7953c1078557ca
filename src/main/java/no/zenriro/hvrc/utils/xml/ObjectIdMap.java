package no.zenriro.hvrc.utils.xml;

import java.util.HashMap;
import java.util.Map;

/**
 * A map that stores string IDs for objects.
 * It ensures that all objects put in have an ID, and that no two objects share the same ID.
 */
public class ObjectIdMap {
    private final Map<Object, String> objIdMap = new HashMap<>();
    /**
     * Ids are decimal strings starting at "1".
     */
    private long nextId = 1;
    
    public ObjectIdMap() {
        
    }
    
    /**
     * Ids copied here may match counter values. nextUniqueId skips any that are taken.
     */
    public ObjectIdMap(Map<Object, String> objIdMap) {
        this.objIdMap.putAll(objIdMap);
    }
    
    /**
     * If any object equal to obj exists in the map,
     * does nothing.  Else, puts it in the map and assigns a new id
     * for it.
     * @param obj the object to put in the map
     * @return the id of the object
     */
    public String put(Object obj) {
        // Lookup uses equals and hashCode, so equal objects share one id.
        if (!objIdMap.containsKey(obj)) {
            objIdMap.put(obj, nextUniqueId());
        }
        return objIdMap.get(obj);       
    }
    
    private String nextUniqueId() {
        String result = "" + nextId++;
        // This scan is linear. For example, if "1" and "2" are already taken, the first new object
        // gets "3".
        while (objIdMap.containsValue(result)) {
            result = "" + nextId++;            
        }
        return result;
    }

    /**
     * Returns the id set for obj, or null if it is unmapped.
     * @param obj the object to look up
     * @return The id set with put, or null if none (or null was put).
     */
    public String get(Object obj) {
        return objIdMap.get(obj);       
    }   

    public void putAll(Map<Object, String> m) {
        objIdMap.putAll(m);
    }

    @Override
    public String toString() {
        return objIdMap.toString();
    }

    
}
