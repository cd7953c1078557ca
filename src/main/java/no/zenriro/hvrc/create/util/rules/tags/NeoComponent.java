/*
 * Attaches comma-separated tags to a simulation object and answers tag queries that ignore case
 * and surrounding spaces. The Tags text is parsed into a set on the first hasTag call and again
 * whenever a property change event comes from tags, so later queries see the updated text.
 */
package no.zenriro.hvrc.create.util.rules.tags;

import java.beans.PropertyChangeEvent;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

public class NeoComponent extends SimulationComponent {
    private static final AtomicInteger nextId = new AtomicInteger();
    public final String individualId = "" + nextId.getAndIncrement();

    public final Property<String> tags = addObjectProperty("Tags", "");
    public final Property<Boolean> fixUpAxis = addObjectProperty("FixUpAxis", false);

    private HashSet<String> set = null;

    @Override
    protected void propertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() == tags) {
            buildTagSet();
        }
    }

    private void buildTagSet() {
        // Example: " Door,wall " becomes the set {"door", "wall"}.
        String[] parts = tags.get().toLowerCase().split(",");

        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }

        set = new HashSet<>(Arrays.asList(parts));
    }

    public boolean hasTag(String tag) {
        if (set == null) {
            buildTagSet();
        }
        return set.contains(tag.toLowerCase().trim());
    }
}
