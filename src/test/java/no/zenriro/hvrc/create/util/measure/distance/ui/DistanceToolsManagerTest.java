/*
 * Checks the activation rule of DistanceToolsManager: adding a second distance tool deactivates
 * the first and makes the new one, which is held in the manager's handler field, the active one.
 * Removing all tools leaves handler null.
 */
package no.zenriro.hvrc.create.util.measure.distance.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.SwingUtilities;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Locale;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.VirtualUniverse;
import org.jogamp.java3d.utils.universe.SimpleUniverse;
import org.junit.jupiter.api.Test;

/**
 * The measurement toolbar's distance tools: only the tool selected in the chooser takes clicks.
 */
class DistanceToolsManagerTest {

    @Test
    void onlyTheSelectedToolIsActiveAndNoneAfterAllAreRemoved() throws Exception {
        // Builds the Canvas3D and the manager on the event dispatch thread; invokeAndWait rethrows
        // a failure inside the lambda wrapped in an exception, so a failed assertion still fails
        // the test.
        SwingUtilities.invokeAndWait(() -> {
            Canvas3D canvas = new Canvas3D(SimpleUniverse.getPreferredConfiguration());
            DistanceToolsManager manager = new DistanceToolsManager(canvas, new Locale(new VirtualUniverse()),
                    new BranchGroup(), new TransformGroup());
            manager.addNewDistanceTool();
            // The reference is kept because the next addNewDistanceTool replaces handler with the
            // new tool.
            DistanceHandler first = manager.handler;
            manager.addNewDistanceTool();
            assertFalse(first.isActive());
            assertTrue(manager.handler.isActive());
            manager.removeAllDistanceHandlers();
            assertNull(manager.handler);
        });
    }
}
