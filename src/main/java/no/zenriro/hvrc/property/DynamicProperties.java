/*
 * Keeps an ordered, keyed set of Float properties in step with a given key set, and splices them
 * into a user's property list as one contiguous block. The user supplies that list, creates the
 * property for each new key and gives the index after which the block goes. The whole update is
 * synchronized on the map.
 */
package no.zenriro.hvrc.property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DynamicProperties {

    public interface User {
        List<Property> getPublicFields();
        Property createProperty(String key);
        int getInsertIndex();
    }

    private final User user;
    private final Map<String, Property<Float>> isotopeProps = new LinkedHashMap<>();

    public DynamicProperties(User user) {
        this.user = user;
    }

    public Map<String, Property<Float>> getProperties() {
        return new LinkedHashMap<>(isotopeProps);
    }


    /**
     * Returns true only when some key was added or removed; properties for surviving keys are
     * kept, not recreated.
     */
    public boolean update(Set<String> keys, boolean sort) {
        boolean res;
        synchronized (isotopeProps) {
            Set<String> oldKeys = new LinkedHashSet<>(isotopeProps.keySet());
            Set<String> keysToRemove = new LinkedHashSet<>(oldKeys);
            keysToRemove.removeAll(keys);
            Set<String> keysToAdd = new LinkedHashSet<>(keys);
            keysToAdd.removeAll(oldKeys);

            // All current dynamic properties are taken out first, so that survivors and new ones
            // can be reinserted together at one place.
            user.getPublicFields().removeAll(isotopeProps.values());
            for (String old : keysToRemove) {
                isotopeProps.remove(old);
            }
            for (String add: keysToAdd) {
                isotopeProps.put(add, user.createProperty(add));
            }
            int insertIndex = user.getInsertIndex();
            if (sort) {
                sortLinkedHashMapOnKey(isotopeProps, true);
            }
            for (Property prop : isotopeProps.values()) {
                // Each property goes in at the same slot and pushes earlier ones right, so the
                // list ends up in reverse map order. With sort, keys {b, a, c} sort to a, b, c and
                // are reversed to c, b, a in the map, so the list gets a, b, c.
                user.getPublicFields().add(insertIndex + 1, prop);
            }
            res = keysToRemove.size() > 0 || keysToAdd.size() > 0;
        }
        return res;
    }

    private <T>void sortLinkedHashMapOnKey(Map<String, T> linkedHashMap, boolean ascending) {
        List<Map.Entry<String, T>> list = new ArrayList<>(linkedHashMap.entrySet());

        Collections.sort(list, new Comparator<Map.Entry<String, T>>() {
            public int compare(Map.Entry<String, T> o1, Map.Entry<String, T> o2) {
                return o1.getKey().compareTo(o2.getKey());
            }
        });
        linkedHashMap.clear();
        if (ascending)
            Collections.reverse(list);
        for (Map.Entry<String, T> entry : list) {
            linkedHashMap.put(entry.getKey(), entry.getValue());
        }
    }
}
