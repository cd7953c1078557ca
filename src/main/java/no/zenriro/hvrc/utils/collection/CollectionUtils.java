package no.zenriro.hvrc.utils.collection;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CollectionUtils {

    /**
     * Reverses the list in place.
     */
    public static void reverse(List<?> list) {
        Collections.reverse(list);
    }

    /**
     * Removes the entries whose keys are in keys.
     */
    public static void removeAllKeys(Map<?, ?> map, Collection<?> keys) {
        map.keySet().removeAll(keys);
    }
}
