/*
 * Stores an object's tags as one space-separated string and offers set-style access over it: each
 * read parses the string and each write rebuilds it from a set. getObjectsWithTag searches every
 * Tags component in a world.
 */
package no.zenriro.hvrc.vreng.metadata;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;

@I18N(bundle = "no/zenriro/hvrc/vreng/vreng")
public class Tags extends SimulationComponent {

    public final Property<String> tags = addObjectProperty("Tags", "");

    public Tags() {
    }
    
    /**
     * Objects go into a hash set, so one carrying several matching Tags components is listed once.
     */
    public static Set<SimulationObject> getObjectsWithTag(World world, String tag) {
        Set<SimulationObject> objects = new HashSet<SimulationObject>();
        for(Tags t: world.getComponents(Tags.class)) {
            if(t.hasTag(tag)) {
                objects.add(t.getSimulationObject());
            }
        }

        return objects;
    }
    
    public Set<String> getTags() {
        Set<String> t = new LinkedHashSet<String>();
        // Extra spaces give empty tokens, which are dropped: "red  blue" yields red and blue, and
        // a tag containing a space cannot be stored as one tag.
        for (String token : tags.get().split(" ")) {
            token = token.trim();
            if (!token.isEmpty()) {
                t.add(token);
            }
        }
        return t;
    }
    
    public boolean hasTag(String tag) {
        return getTags().contains(tag);
    }
    
    public void removeTag(String tag) {
        Set<String> t = getTags();
        if(t.remove(tag)) {
            setTags(t);
        }
    }
    
    public void setTags(Set<String> t) {
        StringBuilder buffer = new StringBuilder();
        for(String tag:t) {
            buffer.append(tag).append(" ");
        }

        tags.set(buffer.toString().trim()); 
    }
    
    /**
     * Adding a tag that is already present leaves the set unchanged but still rewrites the string.
     */
    public void addTag(String tag) {
        Set<String> t = getTags();
        t.add(tag);
        setTags(t);
    }
}
