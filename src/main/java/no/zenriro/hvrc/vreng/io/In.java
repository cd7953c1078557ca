package no.zenriro.hvrc.vreng.io;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import no.zenriro.hvrc.property.PropertyOwner;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.project.Archive;
import no.zenriro.hvrc.vreng.project.Project;

/**
 * Reads "world" elements written by Out. A read gives the world data; createWorld turns it into a
 * world, while the objects alone can be added to an existing world.
 */
public class In {

    /** All that was read. */
    public final WorldData data;

    /** The objects read, with their components. */
    public final List<SimulationObject> objects;

    private In(WorldData data) {
        this.data = data;
        this.objects = data.objects;
    }

    public static In read(String text) {
        return read(text, new HashMap<String, Object>());
    }

    /**
     * Reads new objects from text. References to ids that the text does not define are resolved
     * through idObjMap, e.g. to objects of the world the text was copied from.
     */
    public static In read(String text, Map<String, Object> idObjMap) {
        return read(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), idObjMap);
    }

    public static In read(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return read(in);
        } catch (IOException e) {
            throw new RuntimeException("Failed to read " + file + ": " + e.getMessage(), e);
        }
    }

    public static In read(InputStream in) {
        return read(in, new HashMap<String, Object>());
    }

    private static In read(InputStream stream, Map<String, Object> idObjMap) {
        if (stream == null) {
            throw new RuntimeException("No world to read");
        }
        try {
            XMLElement root = new XMLElement(stream).getFirstChildWithName("world");
            if (root == null) {
                throw new RuntimeException("No world element found");
            }
            XMLIn xmlIn = new XMLIn(idObjMap);
            WorldData data = (WorldData) new WorldReader().readObject(root, xmlIn);
            xmlIn.doPostProcess();
            return new In(data);
        } catch (ParseException | IOException e) {
            throw new RuntimeException("Failed to read world: " + e.getMessage(), e);
        }
    }

    /** Reads the project's world file into a new world. */
    public static World readWorld(Project project) {
        In in;
        try (InputStream stream = project.toStream(project.getProjectFilePath())) {
            in = read(stream);
        } catch (IOException e) {
            throw new RuntimeException("Failed to read world: " + e.getMessage(), e);
        }
        return createWorld(project, in);
    }

    /**
     * Builds a world in the project from what was read: the read archives join the project's,
     * the read systems replace the defaults of their classes, and the ids of the file are kept.
     */
    public static World createWorld(Project project, In in) {
        List<Archive> archives = project.getArchives();
        archives.addAll(in.data.archives);
        project.setArchives(archives);

        World world = new World(project, in.data.systems);
        world.addDataObjects(in.data.dataObjects.toArray(new PropertyOwner[0]));
        world.addSimulationObjects(in.data.objects);
        world.weakObjectIdMap = new WeakHashMap<Object, String>(in.data.objectIdMap);
        return world;
    }

    /** The inverse of Out.createObjIdMap: id to object for everything in the world. */
    public static Map<String, Object> createIdObjMap(World world) {
        Map<String, Object> idObjMap = new HashMap<String, Object>();
        for (Map.Entry<Object, String> entry : Out.createObjIdMap(world).entrySet()) {
            idObjMap.put(entry.getValue(), entry.getKey());
        }
        return idObjMap;
    }
}
