/*
 * Builds and shows one MainFrame on the Swing event thread for all tests, with a StandInFixture
 * running alongside, and drives it through its own methods and buttons. One test writes a small
 * VRML file holding a named box and waits, through a model loader listener, until the box appears
 * as a Model in the viewer's world. The other test repeats that load and checks that the rotate
 * button is enabled only in pick mode. Teardown hides the frame, waits, then disposes it and stops
 * the fixture.
 */
package no.zenriro.hvrc.create.viewer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import no.zenriro.hvrc.create.core.net.StandInFixture;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.NeoViewer;
import no.zenriro.hvrc.create.util.viewer.ui.CreateViewerUI;
import no.zenriro.hvrc.vreng.sg.Model;

/** The Viewing Tool opens a local VRML file (File > Open File) and shows it as a scene. */
class ViewingToolTest {

    /**
     * Created before the frame and stopped only after the frame is disposed.
     */
    private static StandInFixture fixture;
    private static MainFrame frame;

    @BeforeAll
    static void start() throws Exception {
        fixture = new StandInFixture();
        // invokeAndWait builds the frame on the event thread and blocks until that is done. A
        // checked exception from initComponents is rethrown unchecked, so it fails the setup.
        SwingUtilities.invokeAndWait(() -> {
            try {
                frame = new MainFrame();
                frame.initComponents();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            frame.pack();
            frame.setVisible(true);
        });
    }

    @AfterAll
    static void stop() throws Exception {
        // The HUD behaviours read the canvas under the AWT tree lock: hidden, the view stops
        // drawing and they stop before the frame goes.
        SwingUtilities.invokeAndWait(() -> frame.setVisible(false));
        Thread.sleep(1000);
        SwingUtilities.invokeAndWait(frame::dispose);
        fixture.stop();
    }

    @Test
    void localVrmlFileLoadsAsScene() throws Exception {
        File wrl = File.createTempFile("room", ".wrl");
        // A Box of size 2 1 1 has six faces of two triangles each, which makes the 36 indices
        // counted below. DEF TABLE supplies the named object the check looks for.
        Files.writeString(wrl.toPath(), "#VRML V2.0 utf8\nDEF TABLE Transform { children Shape {"
                + " appearance Appearance { material Material { diffuseColor 1 0 0 } } geometry Box { size 2 1 1 } } }\n");
        CompletableFuture<Boolean> loaded = new CompletableFuture<>();
        // The listener's boolean becomes the future's value, which must be true within a minute.
        frame.getViewer().addModelLoaderListener(loaded::complete);
        SwingUtilities.invokeAndWait(() -> frame.loadModel(wrl.toURI().toString(), true));
        assertTrue(loaded.get(60, TimeUnit.SECONDS));

        // The scene is checked through the viewer's world: some Model must hold both the TABLE
        // name and the box geometry.
        List<Model> models = frame.getViewer().getNeoWorld().getWorld().getComponents(Model.class);
        assertTrue(models.stream().anyMatch(m -> m.namedObjects.containsKey("TABLE") && m.getGeometry().indices.length == 36),
                "the box of the file is in the scene");
    }

    @Test
    void rotateButtonIsUsableOnlyWhilePicking() throws Exception {
        // Runs the load test first, so this test has a scene and does not rely on test order.
        localVrmlFileLoadsAsScene();
        CreateViewerUI ui = ((NeoViewer) frame.getViewer()).getNeoEditor().getUI().createViewerUI;
        SwingUtilities.invokeAndWait(ui.getNavigationButton()::doClick);
        // The mode change and the toolbar updates it queues each run as a later event.
        SwingUtilities.invokeAndWait(() -> { });
        SwingUtilities.invokeAndWait(() -> { });
        // Each mode change is read only after two empty invokeAndWait rounds have drained the
        // events it queued.
        assertFalse(ui.getRotateButton().isEnabled(), "no rotating while navigating");
        SwingUtilities.invokeAndWait(ui.getPickButton()::doClick);
        SwingUtilities.invokeAndWait(() -> { });
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(ui.getRotateButton().isEnabled(), "rotating while picking");
    }
}
