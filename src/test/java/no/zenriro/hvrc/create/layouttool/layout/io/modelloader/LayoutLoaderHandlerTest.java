/*
 * Tests the layout tool's file jobs against one shared scene that is prepared once in a temporary
 * folder. The round-trip test builds a rectangular room. It saves through LayoutSaverHandler, with
 * a background thread approving the file chooser, then clears the scene's static stores and loads
 * the file with LayoutLoaderHandler. It then compares the flattened object list and the re-saved
 * text. Other tests cover a layout with no room, COLLADA export with lights, asset folder
 * creation, the older parametric format and cancelling the import dialog. AddToSceneFactory,
 * UniqueIdFactory and UUIDHandler keep static state across tests, so several tests call clearScene
 * first.
 */
package no.zenriro.hvrc.create.layouttool.layout.io.modelloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.jogamp.java3d.loaders.Scene;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import no.zenriro.hvrc.create.layouttool.LayoutTestScene;
import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.model.UUIDHandler;
import no.zenriro.hvrc.create.layouttool.layout.io.LocalAssetHandler;
import no.zenriro.hvrc.create.layouttool.layout.io.modelloader.ui.ImportDialog;
import no.zenriro.hvrc.create.layouttool.layout.io.modelsaver.LayoutSaverHandler;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.create.layouttool.room.RoomBuilder;
import no.zenriro.hvrc.create.layouttool.room.wizard.shapes.RectangularRoomShape;
import no.zenriro.hvrc.create.util.project.Project;
import no.zenriro.hvrc.create.util.parametric.primitive.Box;
import no.zenriro.hvrc.create.util.project.layout.Layout;
import no.zenriro.hvrc.create.util.viewer.UniqueIdFactory;
import no.zenriro.hvrc.utils.j3d.PluggableLoader;
import no.zenriro.hvrc.utils.j3d.hud.ViewData;

/**
 * The Layout Tool's file jobs on a room: Save Layout Local writes the scene, the loader of Open
 * Local Layout reads it back; Export COLLADA writes the room with the scene lights.
 */
class LayoutLoaderHandlerTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void scene() throws Exception {
        // Runs once, so every test works on whatever scene setup this leaves behind.
        LayoutTestScene.prepare(dir);
    }

    @Test
    void savedLayoutLoadsBackAndSavesTheSame() throws Exception {
        // The list taken next is the reference that the loaded file must reproduce exactly, in
        // order.
        new RoomBuilder(new SceneController()).generateRoom(new RectangularRoomShape());
        List<String> before = objects();
        File first = save("first.xml");
        // The comparison below includes UUIDs, and this also resets the id stores, so it only
        // passes if the loader restores ids from the file.
        clearScene();

        Layout layout = new Layout("l");
        // loadLayout reports success as its boolean result.
        assertTrue(new LayoutLoaderHandler(null, null).loadLayout(first.toURI().toURL(), layout));
        assertEquals(before, objects());
        // Only change and uniqueId attributes are stripped, so any other difference between the
        // two saves fails the test.
        assertEquals(text(first), text(save("second.xml")));
    }

    @Test
    void layoutWithoutRoomIsNotLoaded() throws Exception {
        clearScene();
        Path file = dir.resolve("empty.xml");
        // A minimal layout with history and an empty scene but no room object.
        Files.writeString(file, "<layout><history><project name=\"p\"/><version name=\"/a/b\"/></history><scene/></layout>");
        Layout layout = new Layout("b");
        assertFalse(new LayoutLoaderHandler(null, null).loadLayout(file.toUri().toURL(), layout));
        // Even though the load is refused, the version name from the history is still set on the
        // layout.
        assertEquals("/a/b", layout.getHistory());
    }

    /** The room is lit from straight above too: the light's frame must still be written. */
    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void exportedColladaHoldsTheRoomAndItsLights() throws Exception {
        // The timeout runs the test on a separate thread, so a hang in the export is cut off after
        // 60 seconds.
        clearScene();
        new RoomBuilder(new SceneController()).generateRoom(new RectangularRoomShape());
        AddToSceneFactory.setLightsEnabled(true); // indoor lighting, as the viewer sets it
        File file = dir.resolve("room.dae").toFile();
        // The export runs on the event thread with its options as positional flags, and the
        // Optional hands it the output file.
        SwingUtilities.invokeAndWait(() -> LayoutSaverHandler.exportCollada(null, new ViewData(),
                new ArrayList<>(List.of(AddToSceneFactory.getRoomTO())), false, true, false, false, true, false, false,
                Optional.of(file)));

        String dae = Files.readString(file.toPath());
        // The file text is the failure message, so a missing directional light shows what was
        // written.
        assertTrue(dae.contains("<directional>"), dae);
        // Registers the SAX-based COLLADA reader for the dae extension before the file is read
        // back.
        PluggableLoader.addLoader("no.zenriro.hvrc.utils.j3d.collada.SAXLoader", null, "dae");
        Scene scene = PluggableLoader.load(file.toURI().toURL());
        // A failed load comes back as a PluggableLoader.Error scene, and its description becomes
        // the message.
        assertFalse(scene instanceof PluggableLoader.Error, scene.getDescription());
        // The room must survive the export under its name.
        assertTrue(scene.getNamedObjects().containsKey("Room"), scene.getNamedObjects().keySet().toString());
    }

    /** A layout package's files are each extracted into a folder of their own, made one after the other. */
    @Test
    void assetFoldersMadeInARowAreEachNew() {
        LocalAssetHandler assets = new LocalAssetHandler();
        Set<File> folders = new HashSet<>();
        // Twenty calls in a row; Set.add returns false for an equal File, so any reused folder
        // fails.
        for (int i = 0; i < 20; i++) {
            File folder = assets.createAssetDirectory(null);
            assertNotNull(folder);
            assertTrue(folders.add(folder));
        }
    }

    /** A layout in the older format: a parametric room holding a parametric box. */
    @Test
    void olderLayoutLoadsTheRoomAndWhatItHolds() throws Exception {
        clearScene();
        ByteArrayOutputStream box = new ByteArrayOutputStream();
        // Closing the encoder in try-with-resources finishes the XML document before the bytes are
        // read.
        try (XMLEncoder encoder = new XMLEncoder(box)) {
            encoder.writeObject(new Box());
        }
        // The encoded box is escaped so it sits in parametricdata as text, not as child elements.
        // The ampersand is replaced first so the entities added after it are not escaped twice.
        String data = "<url>parametric</url><parametricdata>" + box.toString(StandardCharsets.UTF_8)
                .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</parametricdata>";
        Path file = dir.resolve("older.xml");
        // The room and its child Box carry the same parametric data; the child's type is given as
        // 102.
        Files.writeString(file, "<layout><object name=\"Room\"><type>room</type>" + data
                + "<child name=\"Box\"><type>102</type>" + data + "</child></object></layout>");
        // Unlike the other loads, no Layout is passed here.
        assertTrue(new LayoutLoaderHandler(null, null).loadLayout(file.toUri().toURL(), null));
        // The room and the box it holds: two objects.
        assertEquals(2, objects().size(), objects().toString());
    }

    /** Import Layout: closing the package files dialog with the window's button cancels it. */
    @Test
    void closingTheImportDialogCancelsTheImport() throws Exception {
        // The placeholder is non-null, so assertNull proves the dialog returned null rather than
        // the assignment never running.
        String[][] importData = {{"not read"}};
        SwingUtilities.invokeAndWait(() -> {
            ImportDialog dialog = new ImportDialog(null, new String[] {"mbt/chair.wrl"});
            // The event is dispatched synchronously, as the window's close button would deliver
            // it.
            dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
            importData[0] = dialog.getImportData();
        });
        assertNull(importData[0]);
    }

    /**
     * Breadth-first from the room, each object rendered as UUID, name and type, so both order and
     * ids count in comparisons.
     */
    private static List<String> objects() {
        return AddToSceneFactory.getTransformObjectsBreadthSearch(AddToSceneFactory.getRoomTO()).stream()
                .map(to -> to.getUUID() + " " + to.getName() + " " + to.getType())
                .collect(Collectors.toList());
    }

    private static void clearScene() {
        // Clears the scene and both id stores together, so a following build or load starts from
        // empty.
        AddToSceneFactory.deleteScene();
        UniqueIdFactory.clear();
        UUIDHandler.clear();
    }

    /** The saved file without the counters that change with every save. */
    private static String text(File file) throws Exception {
        // The regex removes each attribute with its leading space, leaving the rest of the line
        // intact.
        return Files.readString(file.toPath(), StandardCharsets.UTF_8).replaceAll(" (change|uniqueId)=\"[^\"]*\"", "");
    }

    /** Save Layout Local, answering its file chooser with the file. */
    private static File save(String name) throws Exception {
        File file = dir.resolve(name).toFile();
        // The approver starts first because saveLayout blocks the event thread in its modal
        // chooser. A modal dialog keeps dispatching events, so the approver's invokeAndWait still
        // runs.
        Thread approver = new Thread(() -> approve(file));
        approver.start();
        SwingUtilities.invokeAndWait(() -> {
            try {
                new LayoutSaverHandler().saveLayout(null, new Project("p"), new Layout("l"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Waits for the approver thread to finish before handing back the file.
        approver.join();
        return file;
    }

    private static void approve(File file) {
        try {
            while (true) {
                // Polls every showing window every 50 ms with no limit, until a chooser is found.
                for (Window w : Window.getWindows()) {
                    JFileChooser chooser = w.isShowing() ? find(w) : null;
                    if (chooser != null) {
                        SwingUtilities.invokeAndWait(() -> {
                            // Setting the file and approving happen on the event thread, as
                            // chooser state belongs there.
                            chooser.setSelectedFile(file);
                            chooser.approveSelection();
                        });
                        return;
                    }
                }
                Thread.sleep(50);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Depth-first search that returns the first JFileChooser below the container, or null.
     */
    private static JFileChooser find(Container c) {
        for (Component child : c.getComponents()) {
            JFileChooser found = child instanceof JFileChooser ? (JFileChooser) child
                    : child instanceof Container ? find((Container) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
