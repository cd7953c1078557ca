package no.zenriro.hvrc.utils.xml;

import java.util.HashMap;
import java.util.Map;

import no.zenriro.hvrc.vreng.io.OutTarget;

/**
 * The writing side of XMLIn: gives each object that other elements may refer to an id, and
 * names the target the XML is written for (objects choose by it whether they are written).
 */
public class XMLOut {

    private final OutTarget target;
    private final ObjectIdMap ids;

    /**
     * Writes for saving, with no ids given out yet.
     */
    public XMLOut() {
        this(OutTarget.SAVE, new HashMap<>());
    }

    /**
     * @param objIdMap ids already given to objects (e.g. of the world written before); values
     *            are used as text
     */
    public XMLOut(OutTarget target, Map<?, ?> objIdMap) {
        this.target = target;
        Map<Object, String> known = new HashMap<>();
        for (Map.Entry<?, ?> e : objIdMap.entrySet()) {
            known.put(e.getKey(), String.valueOf(e.getValue()));
        }
        this.ids = new ObjectIdMap(known);
    }

    public OutTarget getTarget() {
        return target;
    }

    /**
     * Gives the object an id unless it has one.
     *
     * @return the object's id
     */
    public String addObject(Object object) {
        return ids.put(object);
    }

    /**
     * @return the object's id, or null if it has none.
     */
    public String getId(Object object) {
        return ids.get(object);
    }

    /**
     * Registers the object's references with the writer, then writes it.
     */
    public XMLElement write(Object object, XMLWriter writer) {
        writer.addReferences(object, this);
        return writer.writeObject(object, this);
    }
}
