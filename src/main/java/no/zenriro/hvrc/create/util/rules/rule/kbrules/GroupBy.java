/*
 * Splits objects into groups keyed by the value each one has for a single named property, skipping
 * objects for which getProperty returns null. The constructor does all the grouping in a HashMap,
 * so values are matched by equals and hashCode, and the group order in getGroups is unspecified.
 * Within a group, objects keep their input order.
 */
package no.zenriro.hvrc.create.util.rules.rule.kbrules;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.utils.util.Pair;

public class GroupBy {
    public final String propertyName;
    private final Map<Object, Group> groupsMappedOnValue = new HashMap<>();

    public GroupBy(final Collection<? extends NeoObject> neoObjects, final String propertyName) {
        this.propertyName = propertyName;

        for ( final NeoObject neoObject : neoObjects ) {
            final Pair<String, Object> property = neoObject.getProperty(propertyName);
            if ( property == null ) continue;

            final Object propertyValue = property.getSecond();

            Group group = groupsMappedOnValue.get(propertyValue);
            if ( group == null ) {
                // The group's name and value come from the first object found with that value.
                group = new Group(property.getFirst(), property.getSecond());
                groupsMappedOnValue.put(propertyValue, group);
            }

            group.objects.add(neoObject);
        }
    }

    public List<Group> getGroups() {
        // Returns a new list on each call, so callers can change it without touching the map,
        // though the Group objects themselves are shared.
        return new ArrayList<>(groupsMappedOnValue.values());
    }

    public int size() {
        return groupsMappedOnValue.size();
    }

    public void print() {
        for ( final Group group : getGroups() ) {
            System.out.println(group.name + " = " + group.value);
            for ( final NeoObject neoObject : group.objects ) {
                System.out.println("  " + neoObject);
            }
        }
    }

    public static class Group {
        public final String name;
        public final Object value;
        public final List<NeoObject> objects = new ArrayList<>();

        public Group(final String name, final Object value) {
            this.name = name;
            this.value = value;
        }
    }

}
