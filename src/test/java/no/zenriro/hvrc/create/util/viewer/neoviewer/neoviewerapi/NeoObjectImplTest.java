/*
 * Checks that getFirstSimilarParent, called on one wrapped object with another, returns the
 * wrapper of the nearest ancestor both share, even when the two objects sit at different depths of
 * the transform tree.
 */
package no.zenriro.hvrc.create.util.viewer.neoviewer.neoviewerapi;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;

import org.jogamp.java3d.BranchGroup;
import org.junit.jupiter.api.Test;

import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.SimulationSystem;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.project.Archive;
import no.zenriro.hvrc.vreng.project.Project;

class NeoObjectImplTest {

    @Test
    void objectsAtDifferentDepthsFindTheirSharedParent() {
        SimulationObject room = SimulationObject.create(), desk = SimulationObject.create(), shelf = SimulationObject.create(),
                book = SimulationObject.create();
        // room is the root: desk hangs directly under it and book two levels down through shelf,
        // so room is the only ancestor desk and book have in common.
        desk.getTransform().parent.set(room.getTransform());
        shelf.getTransform().parent.set(room.getTransform());
        book.getTransform().parent.set(shelf.getTransform());
        World world = new World(new Project(null, null, new ArrayList<Archive>()), new ArrayList<SimulationSystem>(), false);
        world.addSimulationObjects(room, desk, shelf, book);
        NeoWorldImpl neoWorld = new NeoWorldImpl(world, new BranchGroup());
        // assertSame requires the returned parent to be the very wrapper that wrap gives for room,
        // not just an equal one.
        assertSame(neoWorld.wrap(room), neoWorld.wrap(desk).getFirstSimilarParent(neoWorld.wrap(book)));
    }
}
