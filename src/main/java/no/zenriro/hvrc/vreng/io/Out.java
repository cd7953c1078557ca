package no.zenriro.hvrc.vreng.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.xml.ObjectIdMap;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLOut;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;

/**
 * Writes worlds, object lists and single properties as XML ("world" elements read back by In).
 * Only items whose out targets contain the given target are written.
 */
public class Out {

    private static final String HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

    /** Writes the whole world, ids kept from the world's id map. */
    public static String writeWorldToString(World world, OutTarget target) {
        return toText(new WorldData(world), target, createObjIdMap(world));
    }

    public static void writeWorldToFile(World world, File file, OutTarget target) {
        writeToFile(writeWorldToString(world, target), file);
    }

    public static String writeObjectsToString(List<SimulationObject> objects, OutTarget target) {
        return writeObjectsToString(objects, target, new HashMap<Object, String>());
    }

    /**
     * Writes the objects with their components. Ids of objects already in refMap are kept, so
     * references to objects that are not written can be resolved against the same map when read.
     */
    public static String writeObjectsToString(List<SimulationObject> objects, OutTarget target,
            Map<Object, String> refMap) {
        return toText(new WorldData(objects), target, refMap);
    }

    public static void writeObjectsToFile(List<SimulationObject> objects, File file, OutTarget target) {
        writeToFile(writeObjectsToString(objects, target), file);
    }

    /** Writes one property as a property element, with references as ids from refMap. */
    public static String writePropertyToString(Property property, OutTarget target, Map<Object, String> refMap) {
        return property.getAsElement(new XMLOut(target, refMap)).toString();
    }

    /**
     * Gives every system, object, component and data object of the world an id, keeping the ids it
     * already has (from the file it was read from), and stores new ids in the world.
     *
     * @return a copy of the world's object to id map
     */
    public static Map<Object, String> createObjIdMap(World world) {
        if (world.weakObjectIdMap == null) {
            world.weakObjectIdMap = new WeakHashMap<Object, String>();
        }
        ObjectIdMap ids = new ObjectIdMap(world.weakObjectIdMap);
        List<Object> items = new ArrayList<Object>(world.getSystems());
        for (SimulationObject object : world.getAllSimulationObjects()) {
            items.add(object);
            for (SimulationComponent component : object) {
                items.add(component);
            }
        }
        items.addAll(world.getDataObjects());
        for (Object item : items) {
            world.weakObjectIdMap.put(item, ids.put(item));
        }
        return new HashMap<Object, String>(world.weakObjectIdMap);
    }

    private static String toText(WorldData data, OutTarget target, Map<Object, String> refMap) {
        XMLElement root = new XMLOut(target, refMap).write(data, new WorldWriter());
        return HEADER + root.toString();
    }

    private static void writeToFile(String text, File file) {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException("Failed to write " + file + ": " + e.getMessage(), e);
        }
    }
}
