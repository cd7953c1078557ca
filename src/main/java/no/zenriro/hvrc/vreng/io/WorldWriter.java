/*
 * Turns a WorldData into a world XML element in the layout WorldReader reads back. addReferences
 * passes every system, object, nested component, free component and data object to out;
 * writeObject then builds a "project" child of archive elements followed by system, object, free
 * component and data object elements, in that order. Systems, objects and components are written
 * only when their outTargets contain out's current target, while data objects are written for any
 * target. Each object and component also carries netId and a space-separated targets attribute,
 * which the reader parses back into the same set.
 */
package no.zenriro.hvrc.vreng.io;

import java.util.EnumSet;

import no.zenriro.hvrc.property.PropertyOwner;
import no.zenriro.hvrc.property.PropertyOwnerIO;
import no.zenriro.hvrc.utils.xml.XMLAttribute;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLOut;
import no.zenriro.hvrc.utils.xml.XMLWriter;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.SimulationSystem;
import no.zenriro.hvrc.vreng.project.Archive;
import no.zenriro.hvrc.vreng.project.FileSystemArchive;
import no.zenriro.hvrc.vreng.project.FolderArchive;
import no.zenriro.hvrc.vreng.project.SchemeToUrlArchive;
import no.zenriro.hvrc.vreng.project.ZipArchive;

public class WorldWriter implements XMLWriter {

    /**
     * Registers every system, object, object component, free component and data object with out.
     */
    public void addReferences(Object obj, XMLOut out) {
        // The cast requires obj to be a WorldData; any other type throws ClassCastException.
        final WorldData world = (WorldData) obj;
        for (SimulationSystem system : world.systems) {
            out.addObject(system);
        }
        for (SimulationObject simO : world.objects) {
            out.addObject(simO);
            // Components inside each object are passed to out.addObject too, with no target filter
            // at this stage.
            for (SimulationComponent component : simO) {
                out.addObject(component);
            }
        }
        for (SimulationComponent component : world.components) {
            out.addObject(component);
        }
        for (PropertyOwner dataObj : world.dataObjects) {
            out.addObject(dataObj);
        }
    }

    public XMLElement writeObject(Object obj, XMLOut out) {
        final XMLElement world = XMLElement.create("world", "");
        WorldData data = (WorldData) obj;

        // Project archives
        XMLElement project = world.createChild("project");
        for (Archive archive : data.archives) {
            XMLElement el = createElementFromArchive(archive);
            if (el != null) {
                project.children.add(el);
            }
        }

        // systems
        for (SimulationSystem system : data.systems) {
            // out.getTarget() decides what is written: a system whose outTargets is {SAVE} appears
            // in a SAVE write but not in a NET write.
            if (system.outTargets.contains(out.getTarget())) {
                world.children.add(createElementFromSimulationSystem(system, out));
            }
        }
        // objects including components
        for (SimulationObject o : data.objects) {
            // An object that passes this check still drops each component whose own outTargets
            // lacks the target, so a written object may hold fewer components than it has.
            if (o.outTargets.contains(out.getTarget())) {
                world.children.add(createElementFromSimulationObject(o, out));
            }
        }
        // components outside objects
        for (SimulationComponent component : data.components) {
            if (component.outTargets.contains(out.getTarget())) {
                world.children.add(createElementFromSimulationComponent(component, out));
            }
        }

        // data objects
        for (PropertyOwner dataObject : data.dataObjects) {
            // Data objects have no outTargets check, so they are written for every target.
            world.children.add(createElementFromDataObject(dataObject, out));
        }

        return world;
    }

    /**
     * Only these four archive types give an element. Any other type gives null and is left out of
     * "project".
     */
    private XMLElement createElementFromArchive(Archive archive) {
        XMLElement el = null;
        if (archive instanceof FolderArchive) {
            FolderArchive fa = (FolderArchive) archive;
            el = XMLElement.create("folderArchive");
            el.createChild("folder", fa.folder.getPath());
        } else if (archive instanceof SchemeToUrlArchive) {
            SchemeToUrlArchive sta = (SchemeToUrlArchive) archive;
            // Child order differs from the reader's, but the reader looks children up by name, so
            // the order does not matter.
            el = XMLElement.create("schemeToUrlArchive");
            el.createChild("schemeName", sta.getSchemeName());
            el.createChild("hostPath", sta.getHostPath());
        } else if (archive instanceof ZipArchive) {
            ZipArchive zipArchive = (ZipArchive) archive;
            el = XMLElement.create("zipArchive");
            el.createChild("file", zipArchive.archive.getPath());
        } else if (archive instanceof FileSystemArchive) {
            FileSystemArchive fsa = (FileSystemArchive) archive;
            el = XMLElement.create("fileSystemArchive");
            // The reader appends "/fs/api/" to serverUrl.
            el.createChild("serverUrl", fsa.prefix.replaceFirst("/fs/api/$", ""));
            el.createChild("fileSystemUuid", fsa.fileSystemUuid);
        }
        return el;
    }

    private XMLElement createElementFromSimulationObject(SimulationObject simO, XMLOut out) {
        XMLElement el = XMLElement.create("simulationObject", "");

        // The id is asked from out, to which addReferences passed this object; netId, owner and
        // targets become attributes that parseObject reads back.
        el.addAttribute(new XMLAttribute("id", out.getId(simO)));
        el.addAttribute(new XMLAttribute("netId", simO.netId));
        el.addAttribute(new XMLAttribute("owner", simO.owner));
        el.addAttribute(new XMLAttribute("targets", getTargetsAsText(simO.outTargets)));

        for (SimulationComponent component : simO) {
            if (component.outTargets.contains(out.getTarget())) {
                el.children.add(createElementFromSimulationComponent(component, out));
            }
        }

        return el;
    }

    /**
     * Used for both nested and free components; the element name is the one WorldReader hands to
     * parseComponent, and netId and targets are added on top of what PropertyOwnerIO writes.
     */
    public static XMLElement createElementFromSimulationComponent(SimulationComponent component, XMLOut out) {
        final XMLElement el = PropertyOwnerIO.getOwnerAsElement("simulationComponent", component, out);
        el.addAttribute(new XMLAttribute("netId", component.netId));
        el.addAttribute(new XMLAttribute("targets", getTargetsAsText(component.outTargets)));
        return el;
    }

    /**
     * EnumSet iterates in declaration order, so {SAVE, CLONE} gives "CLONE SAVE"; an empty set
     * gives "", which parseTargets turns back into an empty set, and the single-space separator
     * matches the reader's split(" ").
     */
    private static String getTargetsAsText(EnumSet<OutTarget> outTargets) {
        StringBuilder sb = new StringBuilder();
        String sep = "";
        for (OutTarget t : outTargets) {
            sb.append(sep).append(t.name());
            sep = " ";
        }
        return sb.toString();
    }

    /**
     * Systems and data objects get no netId or targets attributes; only their element names
     * differ.
     */
    private XMLElement createElementFromSimulationSystem(SimulationSystem system, XMLOut out) {
        return PropertyOwnerIO.getOwnerAsElement("simulationSystem", system, out);
    }

    private XMLElement createElementFromDataObject(PropertyOwner dataObject, XMLOut out) {
        return PropertyOwnerIO.getOwnerAsElement("dataObject", dataObject, out);
    }
}
