/*
 * Round-trips a world and object lists through Out's string writers and In's readers. The
 * constructor gives each test its own world, holding a box object A and its child B. The tests
 * check that values and the parent link survive a save, that an object not meant for saving is
 * dropped, that references out of a copied set resolve to live objects, and that archive settings
 * are kept.
 */
package no.zenriro.hvrc.vreng.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.jogamp.vecmath.Tuple3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import no.zenriro.hvrc.property.type.PropertyType;
import no.zenriro.hvrc.utils.j3d.TransformData;
import no.zenriro.hvrc.vreng.core.SimulationBase;
import no.zenriro.hvrc.vreng.property.SimulationBaseType;
import no.zenriro.hvrc.vreng.sg.Transform;
import no.zenriro.hvrc.vreng.sg.TransformDataType;

import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.SimulationSystem;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.primitives.Box;
import no.zenriro.hvrc.vreng.project.Archive;
import no.zenriro.hvrc.vreng.project.FileSystemArchive;
import no.zenriro.hvrc.vreng.project.Project;

/** Worlds and object lists written by Out and read back by In. */
class InOutTest {

    /** The types the viewers and the editor register at start (NeoViewer.registerVrengClasses). */
    @BeforeAll
    static void registerTypes() {
        // Registered once before all tests, since JUnit runs a static @BeforeAll method before any
        // test instance is built.
        PropertyType.register(SimulationBase.class, new SimulationBaseType(SimulationBase.class));
        PropertyType.register(Transform.class, new SimulationBaseType(Transform.class));
        PropertyType.register(TransformData.class, new TransformDataType());
    }

    private static World newWorld() {
        // A project with no archives and a world with no simulation systems are enough to hold
        // objects.
        return new World(new Project(null, null, new ArrayList<Archive>()), new ArrayList<SimulationSystem>(), false);
    }

    private static SimulationObject named(List<SimulationObject> objects, String name) {
        // Fails the test with NoSuchElementException when no object has the name.
        return objects.stream().filter(o -> name.equals(o.getName())).findFirst().get();
    }

    /**
     * JUnit builds a new instance for each test by default, so each test starts from this world
     * and these objects.
     */
    private final World world = newWorld();
    private final SimulationObject a = SimulationObject.create(Box.class);
    private final SimulationObject b = SimulationObject.create();

    InOutTest() {
        a.getTransform().name.set("A");
        a.getTransform().localTranslation.set(new Vec3(1, 2, 3));
        a.getComponent(Box.class).width.set(2.5f);
        b.getTransform().name.set("B");
        b.getTransform().parent.set(a.getTransform());
        world.addSimulationObjects(a, b);
    }

    @Test
    void worldRoundTripKeepsObjectsPropertiesAndLinks() {
        SimulationObject hidden = SimulationObject.create();
        hidden.getTransform().name.set("NotSaved");
        // Marked for the network target only, so a SAVE write leaves it out and the copy holds
        // just A and B.
        hidden.outTargets = EnumSet.of(OutTarget.NET);
        world.addSimulationObjects(hidden);

        In in = In.read(Out.writeWorldToString(world, OutTarget.SAVE));
        World copy = In.createWorld(new Project(null, null, new ArrayList<Archive>()), in);
        List<SimulationObject> objects = copy.getAllSimulationObjects();

        assertEquals(2, objects.size());
        SimulationObject a2 = named(objects, "A");
        SimulationObject b2 = named(objects, "B");
        assertNotSame(a, a2);
        Tuple3f t = a2.getTransform().localTranslation.get();
        assertEquals(1f, t.x, 1e-5);
        assertEquals(2f, t.y, 1e-5);
        assertEquals(3f, t.z, 1e-5);
        assertEquals(2.5f, a2.getComponent(Box.class).width.get(), 1e-6);
        // The parent link points at the new A, not the original, so links are rebuilt among the
        // objects read.
        assertSame(a2, b2.getParent());
    }

    @Test
    void changingAReturnedComponentListLeavesTheWorldAsItWas() {
        // Clearing the returned list must not remove A's box from the world.
        world.getComponents(Box.class).clear();
        assertEquals(1, world.getComponents(Box.class).size());
    }

    @Test
    void copiedObjectsKeepReferencesToObjectsLeftBehind() {
        // The id map of the whole world lets B's link to A, which is not copied, be written as a
        // reference; reading with the matching object map turns it back into A's live transform.
        String text = Out.writeObjectsToString(Arrays.asList(b), OutTarget.CLONE, Out.createObjIdMap(world));
        List<SimulationObject> pasted = In.read(text, In.createIdObjMap(world)).objects;

        assertEquals(1, pasted.size());
        assertNotSame(b, pasted.get(0));
        assertEquals("B", pasted.get(0).getName());
        assertSame(a.getTransform(), pasted.get(0).getTransform().parent.get());
    }

    @Test
    void fileSystemArchiveIsSavedAndReadBack() {
        // Replaces the empty archive list, so the saved project holds one file system archive,
        // which is read back from the data's archive list.
        world.getProject().setArchives(Arrays.asList(new FileSystemArchive("http://localhost:8096/fs/api/", "u1")));

        FileSystemArchive read = (FileSystemArchive) In.read(Out.writeWorldToString(world, OutTarget.SAVE)).data.archives.get(0);
        assertEquals("http://localhost:8096/fs/api/", read.prefix);
        assertEquals("u1", read.fileSystemUuid);
    }
}
