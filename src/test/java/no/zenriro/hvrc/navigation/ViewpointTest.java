/*
 * Each test drives one shared viewer and viewpoint toolbar, which are built once on the Swing
 * event thread and shown in a frame. Toolbar selections are wired to a ViewpointManager that moves
 * the viewer's view transform group. The static viewpoint list is emptied before each test.
 * addViewpointAt first puts the view at a pose and then fires the toolbar's add action, so each
 * stored viewpoint captures that pose. Selecting a viewpoint, an XML save and reload, and next and
 * previous stepping are then checked against those poses.
 */
package no.zenriro.hvrc.navigation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.io.File;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Vector3d;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import no.zenriro.hvrc.navigation.viewpoints.NextViewpointAction;
import no.zenriro.hvrc.navigation.viewpoints.PreviousViewpointAction;
import no.zenriro.hvrc.navigation.viewpoints.io.ViewpointIOHandler;
import no.zenriro.hvrc.utils.viewpoints.AnnotatedViewpointData;
import no.zenriro.hvrc.viewer.j3d.J3DGenericViewer;

/** Viewpoints of the viewpoint toolbar on a shown viewer: add, select, save, load, next and previous. */
class ViewpointTest {

    private static J3DGenericViewer viewer;
    private static HVRCViewpointToolbar toolbar;
    private static JFrame frame;

    @BeforeAll
    static void show() throws Exception {
        // invokeAndWait builds the Swing components on the event thread and blocks until the
        // fields are assigned, so no test sees them null.
        SwingUtilities.invokeAndWait(() -> {
            viewer = new J3DGenericViewer(null);
            toolbar = new HVRCViewpointToolbar(false, true);
            // A selection in the toolbar's combo box reaches this manager, which acts on the same
            // view transform group the tests read back.
            toolbar.setViewpointSelectionListener(new ViewpointManager(viewer.getViewTG()));
            frame = new JFrame();
            frame.add(viewer.getCanvas(), BorderLayout.CENTER);
            frame.add(toolbar, BorderLayout.NORTH);
            frame.setSize(400, 300);
            frame.setVisible(true);
        });
        // A fixed one-second pause after showing the frame gives the window and canvas time to
        // come up before the first test runs.
        Thread.sleep(1000);
    }

    @AfterAll
    static void close() {
        frame.dispose();
    }

    @BeforeEach
    void clear() throws Exception {
        // Viewpoints live in static state shared by all tests, so without this clear a count such
        // as numViewpoints() == 2 would include viewpoints left over from an earlier test.
        SwingUtilities.invokeAndWait(Viewpoint::deleteAllViewpoints);
    }

    /**
     * Copies the group's current transform into a new Transform3D, so later changes to the group
     * do not alter the returned value.
     */
    private static Transform3D transform(TransformGroup tg) {
        Transform3D t3d = new Transform3D();
        tg.getTransform(t3d);
        return t3d;
    }

    /**
     * rotY overwrites the whole transform, so the translation has to be set after it or it would
     * be lost.
     */
    private static Transform3D view(double heading, double x, double y, double z) {
        Transform3D t3d = new Transform3D();
        t3d.rotY(heading);
        t3d.setTranslation(new Vector3d(x, y, z));
        return t3d;
    }

    /**
     * The view is posed before the add action runs, because the test later expects the stored
     * viewpoint to hold exactly this transform.
     */
    private static void addViewpointAt(Transform3D t3d) throws Exception {
        viewer.getViewTG().setTransform(t3d);
        SwingUtilities.invokeAndWait(() -> toolbar.getAddViewpointAction().actionPerformed(null));
    }

    @Test
    void addedViewpointsAreSelectedSavedAndLoaded(@TempDir Path dir) throws Exception {
        Transform3D first = view(0.5, 1, 2, 5);
        Transform3D second = view(-1.0, -3, 1.5, 0);
        addViewpointAt(first);
        addViewpointAt(second);
        assertEquals(2, Viewpoint.numViewpoints());
        // Numbering of added viewpoints starts at zero here, so the first one is "Viewpoint 0".
        AnnotatedViewpointData added = (AnnotatedViewpointData) Viewpoint.getViewpoints().get(0);
        assertEquals("Viewpoint 0", added.name);
        added.setText("Entrance");

        // The view may move to the selection over several frames, so the loop polls every 50 ms
        // for up to 5 s until the transform matches within 1e-6.
        SwingUtilities.invokeAndWait(() -> toolbar.getJComboBox().setSelectedIndex(0));
        long end = System.currentTimeMillis() + 5000;
        while (!transform(viewer.getViewTG()).epsilonEquals(first, 1e-6) && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertTrue(transform(viewer.getViewTG()).epsilonEquals(first, 1e-6), "the view moves to the selected viewpoint");

        File file = dir.resolve("viewpoints.xml").toFile();
        ViewpointIOHandler io = new ViewpointIOHandler();
        assertTrue(io.saveViewpoints(file));
        // The list is cleared between the save and the load, so the viewpoints counted afterwards
        // can only come from the file.
        SwingUtilities.invokeAndWait(Viewpoint::deleteAllViewpoints);
        // Loading runs on the event thread, and the assertion inside the lambda checks that
        // openViewpoints reported success.
        SwingUtilities.invokeAndWait(() -> assertTrue(io.openViewpoints(file)));

        assertEquals(2, Viewpoint.numViewpoints());
        AnnotatedViewpointData loaded = (AnnotatedViewpointData) Viewpoint.getViewpoints().get(0);
        assertEquals("Viewpoint 0", loaded.name);
        assertEquals("Entrance", loaded.getText());
        // The id survives the file, not only the name and the text.
        assertEquals(added.id, loaded.id);
        // Transforms read back from the file are compared with a tolerance of 0.01 rather than the
        // 1e-6 used for the live view.
        assertTrue(transform(loaded.viewTg).epsilonEquals(first, 0.01));
        assertTrue(transform(((ViewpointData) Viewpoint.getViewpoints().get(1)).viewTg).epsilonEquals(second, 0.01));
    }

    @Test
    void nextAndPreviousWrapAround() throws Exception {
        // Viewpoint i has heading i radians and x offset i, which gives three distinct poses.
        for (int i = 0; i < 3; i++)
            addViewpointAt(view(i, i, 0, 0));
        NextViewpointAction next = new NextViewpointAction(toolbar);
        PreviousViewpointAction previous = new PreviousViewpointAction(toolbar);
        SwingUtilities.invokeAndWait(() -> {
            // Starting at index 1, next goes to 2, next again wraps to 0, and previous wraps back
            // to the last index, 2.
            toolbar.getJComboBox().setSelectedIndex(1);
            next.actionPerformed(null);
            assertEquals(2, toolbar.getJComboBox().getSelectedIndex());
            next.actionPerformed(null);
            assertEquals(0, toolbar.getJComboBox().getSelectedIndex());
            previous.actionPerformed(null);
            assertEquals(2, toolbar.getJComboBox().getSelectedIndex());
        });
    }

    @Test
    void nextWithNoViewpointsDoesNothing() throws Exception {
        NextViewpointAction next = new NextViewpointAction(toolbar);
        SwingUtilities.invokeAndWait(() -> {
            next.actionPerformed(null);
            // With no viewpoints the action leaves the combo box at -1, which is JComboBox's value
            // for no selection.
            assertEquals(-1, toolbar.getJComboBox().getSelectedIndex());
        });
    }
}
