/*
 * Keeps a set of named string properties whose names are stored as one space-separated string in
 * PropertyNames. Any property change runs propertyChange, which compares that list with the
 * current dynamic properties, creating an empty-string property for each new name and dropping
 * those of removed names. put and remove edit only the name list and rely on that handling.
 */
package no.zenriro.hvrc.vreng.metadata;

import java.beans.PropertyChangeEvent;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import no.zenriro.hvrc.property.ObjectSetGet;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.SetGet;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

@I18N(bundle = "no/zenriro/hvrc/vreng/vreng")
public class PropertyMap extends SimulationComponent {

    private final Property<String> propertyNames = addObjectProperty("PropertyNames", "");
    private final Map<String, Property> dynamicProps = new LinkedHashMap<String, Property>();

    public PropertyMap() {
    }

    /**
     * The name list is written before the lookup so the change handling has already created the
     * property; an existing name only gets its value replaced.
     */
    public void put(String name, String value) {
        Set<String> keys = keys();
        if (keys.add(name)) {
            setNames(keys);
        }
        Property property = getProperty(name);
        property.set(value);
    }

    public void remove(String name) {
        Set<String> keys = keys();
        if (keys.remove(name)) {
            setNames(keys);
        }
    }

    @Override
    protected void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        synchronized (dynamicProps) {
            Set<String> newNames = keys();
            // Example: existing a and b with names "b c" removes a and adds c; a change to a
            // dynamic value leaves both sets empty and sends no notice.
            Set<String> oldNames = new LinkedHashSet<String>(dynamicProps.keySet());

            Set<String> removed = new LinkedHashSet<String>(oldNames);
            removed.removeAll(newNames);

            Set<String> added = new LinkedHashSet<String>(newNames);
            added.removeAll(oldNames);
            
            for (String name : removed) {
                Property prop = dynamicProps.remove(name);
                ownerImpl.publicFields.remove(prop);
            }
            for (String name : added) {
                SetGet<String> sg = new ObjectSetGet<String>(String.class, "");
                Property prop = new Property(this, propertyListener, name, (SetGet) sg);
                dynamicProps.put(name, prop);
                ownerImpl.publicFields.add(prop);
            }
            if (removed.size() > 0 || added.size() > 0) {
                notifyPropertyListChanged();
            }
        }
    }

    public Set<String> keys() {
        // Names are split on single spaces, so a name containing a space becomes separate keys;
        // empty tokens from repeated spaces are skipped and duplicates collapse.
        String[] names = propertyNames.get().split(" ");
        Set<String> nameSet = new LinkedHashSet<String>();
        for (String name : names) {
            if (!name.trim().isEmpty()) {
                nameSet.add(name);
            }
        }
        return nameSet;
    }

    private void setNames(Set<String> names) {
        StringBuilder buffer = new StringBuilder();
        for (String x : names) {
            buffer.append(x).append(" ");
        }
        propertyNames.set(buffer.toString().trim());
    }
}
