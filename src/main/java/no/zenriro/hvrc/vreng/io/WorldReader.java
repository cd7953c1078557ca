/*
 * Rebuilds a WorldData from a world XML element laid out the way WorldWriter writes it. readObject
 * reads in a fixed order, each by element name: archives from the "project" child, then simulation
 * systems, top-level simulation objects with their nested components, free components and data
 * objects. Systems, components and data objects are built by PropertyOwnerIO, while simulation
 * objects are put together here. parseComponent and the two static helpers copy the netId and
 * targets attributes onto each result, and the id map gathered by in is copied in last.
 */
package no.zenriro.hvrc.vreng.io;

import java.io.File;
import java.text.ParseException;
import java.util.EnumSet;
import java.util.List;

import no.zenriro.hvrc.property.PropertyOwner;
import no.zenriro.hvrc.property.PropertyOwnerIO;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.vreng.core.SimulationBase;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.SimulationSystem;
import no.zenriro.hvrc.vreng.project.FileSystemArchive;
import no.zenriro.hvrc.vreng.project.FolderArchive;
import no.zenriro.hvrc.vreng.project.SchemeToUrlArchive;
import no.zenriro.hvrc.vreng.project.ZipArchive;

public class WorldReader {

    public Object readObject(final XMLElement root, final XMLIn in) throws ParseException {
        final WorldData world = new WorldData();

        // project archives
        final XMLElement project = root.getFirstChildWithName("project");
        // A missing "project" element leaves archives empty; each child is matched by its name,
        // and an unknown name is logged and skipped instead of failing the read.
        if (project != null) {
            for (XMLElement el : (List<XMLElement>) (List) project.children) {
                if ("folderArchive".equals(el.name)) {
                    world.archives
                            .add(new FolderArchive(new File(el.getTextFromFirstChildWithName("folder"))));
                } else if ("schemeToUrlArchive".equals(el.name)) {
                    final String hostPath = el.getTextFromFirstChildWithName("hostPath");
                    final String schemeName = el.getTextFromFirstChildWithName("schemeName");

                    world.archives.add(new SchemeToUrlArchive(hostPath, schemeName));
                } else if ("zipArchive".equals(el.name)) {
                    world.archives
                            .add(new ZipArchive(new File(el.getTextFromFirstChildWithName("file"))));
                } else if ("fileSystemArchive".equals(el.name)) {
                    final String uuid = el.getFirstChildWithName("fileSystemUuid").text;
                    // The stored serverUrl lacks the API path, so it is appended here: a value "S"
                    // gives the archive URL "S/fs/api/".
                    final String url = el.getFirstChildWithName("serverUrl").text + "/fs/api/";
                    world.archives.add(new FileSystemArchive(url, uuid));
                } else {
                    System.err.println("Unsupported archive " + el.name);
                }
            }
        }

        // simulation systems
        for (XMLElement systemEl : (List<XMLElement>) (List) root.getChildrenWithName("simulationSystem")) {
            final Object obj = new PropertyOwnerIO().readObject(systemEl, in);
            // A result that is not a SimulationSystem is logged and dropped, and the loop goes on
            // with the next element.
            if (obj instanceof SimulationSystem) {
                world.systems.add((SimulationSystem)obj);
            } else {
                System.err.println(getClass().getSimpleName() + ".readObject ERROR reading system " + obj);
            }
        }

        // simulation objects
        for (XMLElement child : (List<XMLElement>) (List) root.getChildrenWithName("simulationObject")) {
            world.objects.add(parseObject(child, in));
        }
        // components outside objects
        for (XMLElement el : (List<XMLElement>) (List) root.getChildrenWithName("simulationComponent")) {
            final SimulationComponent component = parseComponent(el, in);
            // parseComponent returns null when PropertyOwnerIO gives nothing; such components are
            // skipped here and in parseObject.
            if (component != null) {
                world.components.add(component);
            }
        }

        // data objects
        for (XMLElement child : (List<XMLElement>) (List) root.getChildrenWithName("dataObject")) {
            final Object obj = new PropertyOwnerIO().readObject(child, in);
            if (obj instanceof PropertyOwner) {
                world.dataObjects.add((PropertyOwner)obj);
            } else {
                System.err.println(getClass().getSimpleName() + ".readObject ERROR reading data object " + obj);
            }
        }

        // keep the object id map from the input
        world.objectIdMap.putAll(in.createObjectIdMap());
        return world;
    }

    private SimulationObject parseObject(final XMLElement el, final XMLIn in) throws ParseException {
        final SimulationObject simO = new SimulationObject();

        final String idstr = el.attributeValue("id");
        // The object is registered with in under its id before its components are parsed, so the
        // reference is already known to in while they are read.
        in.addReference(idstr, simO);

        parseNetId(simO, el);

        // Owner and netId are set only when the attribute exists; otherwise the new object keeps
        // the values it starts with.
        final String owner = el.attributeValue("owner");
        if (owner != null) {
            simO.owner = owner;
        }

        parseTargets(simO.outTargets, el);

        // components
        for (XMLElement c : (List<XMLElement>) (List) el.getChildrenWithName("simulationComponent")) {
            final SimulationComponent comp = parseComponent(c, in);
            if (comp != null) {
                simO.addComponent(comp);
            }
        }
        return simO;
    }


    /**
     * Reads the component through PropertyOwnerIO, then copies netId and targets from the same
     * element; on null only a message is logged and null is returned to the caller.
     */
    public static SimulationComponent parseComponent(XMLElement el, XMLIn in) throws ParseException {
        SimulationComponent component = (SimulationComponent) new PropertyOwnerIO().readObject(el, in);

        if (component != null) {
            parseNetId(component, el);
            parseTargets(component.outTargets, el);
        } else {
            System.err.println("WorldReader failed to parse component: " + el);
        }

        return component;
    }


    private static void parseNetId(final SimulationBase obj, final XMLElement el) {
        final String netId = el.attributeValue("netId");
        if (netId != null) {
            obj.netId = netId;
        }
    }

    /**
     * Without a targets attribute the set is left as it is; with one, the set is cleared and
     * rebuilt, so an empty attribute leaves no targets at all.
     */
    private static void parseTargets(final EnumSet<OutTarget> targets, final XMLElement el) {
        String target = el.attributeValue("targets");
        if (target != null) {
            targets.clear();
            // Names are split on single spaces and must match OutTarget constants exactly: "NET
            // SAVE" gives the tokens "NET", "" and "SAVE", the empty one is skipped, and the set
            // becomes {NET, SAVE}.
            for (String s : target.split(" ")) {
                try {
                    if (!s.isEmpty()) {
                        targets.add(OutTarget.valueOf(s));
                    }
                } catch (Exception e) {
                    System.err.println(WorldReader.class.getSimpleName() + ".parseTargets failed to parse: \"" + s + "\". " + e.getMessage());
                    e.printStackTrace();
                    // not fatal, continue with the remaining targets
                }
            }
        }
    }
}
