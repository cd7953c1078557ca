package no.zenriro.hvrc.vreng.io;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.zenriro.hvrc.property.PropertyOwner;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.SimulationSystem;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.project.Archive;

/**
 * Data that represents a world.
 */
public class WorldData {

    /**
     * Filled by the constructors or by WorldReader and read by WorldWriter.
     */
    public final List<Archive> archives = new ArrayList<>();
    public final List<SimulationSystem> systems = new ArrayList<>();
    public final List<SimulationObject> objects = new ArrayList<>();
    public final List<SimulationComponent> components = new ArrayList<>();
    public final List<PropertyOwner> dataObjects = new ArrayList<>();

    /** Object to id mapping */
    public final Map<Object, String> objectIdMap = new HashMap<>();

    /** Empty world data */
    public WorldData() {
    }

    /** Represents all data that should be persisted from the given world. */
    public WorldData(final World world) {
        // Components are not collected here; they are written as children of their objects.
        archives.addAll(world.getProject().getArchives());
        systems.addAll(world.getSystems());
        objects.addAll(world.getAllSimulationObjects());
        dataObjects.addAll(world.getDataObjects());
        // The world's map may be null, which leaves objectIdMap empty.
        if (world.weakObjectIdMap != null) {
            objectIdMap.putAll(world.weakObjectIdMap);
        }
    }

    /** Represents the data from a snapshot. */
    public WorldData(List<SimulationObject> snapshot) {
        // A snapshot holds only objects. Archives, systems and data objects stay empty.
        objects.addAll(snapshot);
    }
}
