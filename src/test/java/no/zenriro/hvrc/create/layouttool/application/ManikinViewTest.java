/*
 * Drives the Layout Tool's manikin toolbar through a real window against a model bank and project
 * that start() prepares: a jointed manikin model is uploaded, committed and allowed in a project,
 * then the viewer, manikin view and controllers are wired and a rectangular room is generated
 * under a top-down camera. The single test adds a manikin by clicking through the Add Manikin
 * dialog and into the canvas, moves it, undoes the move and the add, redoes the add, then adds a
 * second one, saves and reloads the layout. The static fields hold this shared setup, and waitFor
 * polls wherever the dialog, loading or list updates happen asynchronously.
 */
package no.zenriro.hvrc.create.layouttool.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Vector3d;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import no.zenriro.hvrc.create.core.net.HttpUtils;
import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.create.core.net.StandInFixture;
import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.io.modelloader.LayoutLoaderHandler;
import no.zenriro.hvrc.create.layouttool.layout.io.modelsaver.LayoutSaverHandler;
import no.zenriro.hvrc.create.layouttool.layout.manikin.ManikinComponent;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.create.layouttool.room.RoomBuilder;
import no.zenriro.hvrc.create.layouttool.room.wizard.shapes.RectangularRoomShape;
import no.zenriro.hvrc.create.layouttool.viewer.MainViewer;
import no.zenriro.hvrc.create.util.manikin.Manikin;
import no.zenriro.hvrc.create.util.manikin.ui.ManikinDialog;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinSystem;
import no.zenriro.hvrc.create.util.modelbank.HttpModelDatabase;
import no.zenriro.hvrc.create.util.project.Project;
import no.zenriro.hvrc.create.util.project.ProjectDatabase;
import no.zenriro.hvrc.vreng.project.BlockingSchemeToUrlArchive;

/**
 * The Layout Tool's manikin toolbar: a manikin from the project's manikin category is added to
 * the room, moved, and the move and the adding undone; with a second one, File > Revert loads
 * both again.
 */
class ManikinViewTest {

    /**
     * Started before any model bank or project call, and stopped in stop() only after the frame is
     * disposed.
     */
    private static StandInFixture fixture;
    private static JFrame frame;
    private static MainViewer viewer;
    private static SceneModel sceneModel;
    private static ManikinView view;
    private static SceneController sceneController;
    private static LayoutToolController controller;

    @BeforeAll
    static void start() throws Exception {
        fixture = new StandInFixture();
        UserPreferences.setPrefs(null);
        // A manikin category in the model bank holding one jointed figure, allowed in the project
        HttpModelDatabase db = new HttpModelDatabase();
        // The test expects 1 from addCategory, commitModel, initNewProject and setModelConfig
        // alike.
        assertEquals(1, db.addCategory("/Manikins", 2));
        // The upload folder is named boxman, and the later calls address the model as
        // Manikins/boxman.
        Path boxman = Files.createDirectories(Files.createTempDirectory("upload").resolve("boxman"));
        try (InputStream in = ManikinViewTest.class.getResourceAsStream("/no/zenriro/hvrc/create/layouttool/layout/manikin/boxman.wrl")) {
            Files.copy(in, boxman.resolve("boxman.wrl"));
        }
        assertEquals("OK NEW", db.addModel(boxman.toFile(), "Manikins", null));
        // The name Box man is the base of the manikin id checked in the test, where the first
        // manikin added becomes Box man 1.
        assertTrue(db.setModelAttributes("Manikins/boxman", null, new String[] {"name"}, new String[] {"Box man"}));
        assertEquals(1, db.commitModel("Manikins/boxman", null));
        ProjectDatabase pdb = ProjectDatabase.getInstance();
        assertEquals(1, pdb.initNewProject("plant"));
        Project plant = new Project("plant");
        // The category structure is fetched from the model bank script and passed on unchanged as
        // the project's manikins config.
        String categories = new String(URI.create(Server.getModelBankScripts() + "getCategoryStructure.pl?M").toURL()
                .openStream().readAllBytes());
        assertEquals(1, pdb.setModelConfig(plant, "manikins", "manikins", categories));
        // The project check reads the (refused) licence, as opening the project does
        Server.loginProjectCheck(Server.getHost(), "CREATEscripts", "plant", 6, true);
        // Made current here because addManikin and the save in the test read the current project.
        pdb.setCurrentProject(plant);

        // The Layout Tool's viewer and manikin view, wired as LayoutTool wires them
        sceneModel = new SceneModel(UserPreferences.getPrefs());
        sceneController = new SceneController();
        controller = new LayoutToolController();
        viewer = new MainViewer(sceneController, sceneModel);
        // Construction and wiring run on the event thread, and invokeAndWait blocks until the
        // frame is visible, so every later step sees the finished UI.
        SwingUtilities.invokeAndWait(() -> {
            viewer.initComponents();
            frame = new JFrame();
            frame.add(viewer.getViewerPanel());
            view = new ManikinView(frame, viewer, sceneModel, sceneController);
            viewer.addToolbar(view.getToolbar(), "Manikin");
            sceneController.addModel(sceneModel);
            controller.addModel(new LTModel(UserPreferences.getPrefs()));
            controller.addView(view);
            sceneController.addView(viewer);
            sceneController.addView(view);
            frame.setSize(800, 700);
            frame.setVisible(true);
        });
        // Maps the mbt scheme to the model bank home on the host before the room and the manikins
        // load.
        AddToSceneFactory.setArchives(new BlockingSchemeToUrlArchive(Server.getHost() + Server.getRelativeModelBankHome(), "mbt"));
        SwingUtilities.invokeAndWait(() -> new RoomBuilder(sceneController).generateRoom(new RectangularRoomShape()));
        // Looking straight down on the room
        Transform3D top = new Transform3D();
        // Rotating by -90° about x turns the view direction from -z to -y, so the camera looks
        // straight down from 12 units above the floor plane.
        top.rotX(-Math.PI / 2);
        top.setTranslation(new Vector3d(0, 12, 0));
        viewer.getViewTransformGroup().setTransform(top);
        // Hands the project's filtered manikins to the controller, and loading starts in the
        // background, which is why start() ends by waiting for the box man to arrive.
        controller.setManikinConfigChanged(pdb.getFilteredProjectManikins(plant, frame, db));
        // The project's manikins load in the background
        Field system = ManikinView.class.getDeclaredField("manikinSystem");
        // manikinSystem is private, so it is read by reflection.
        system.setAccessible(true);
        // waitFor treats null as "not yet", so the false case maps to null.
        waitFor(() -> ((ManikinSystem) system.get(view)).containsManikinId("Manikins/boxman") ? true : null);
    }

    @AfterAll
    static void stop() throws Exception {
        // Hidden first, so the view stops drawing before the frame goes
        SwingUtilities.invokeAndWait(() -> frame.setVisible(false));
        Thread.sleep(1000);
        SwingUtilities.invokeAndWait(frame::dispose);
        fixture.stop();
    }

    @Test
    void manikinIsAddedFromTheProjectMovedUndoneAndReverted() throws Exception {
        JComboBox<?> manikins = view.getToolbar().getManikinsComboBox();
        // 0.5 is half the canvas height, which is the centre of the top-down view.
        addManikin(manikins, 0.5);
        TransformObject figure = figure();
        Manikin manikin = figure.getComponent(ManikinComponent.class).getManikin();
        assertNotNull(manikin);
        assertEquals("Box man 1", manikin.getManikinID());
        // A click on the floor makes the manikin a child of the room's Floor object.
        assertEquals(figure.getParentTransformObject(), floor());
        // The eye line 10 cm below its 1.8 m top, the arm joints reaching 0.76 m
        assertEquals(1.7, manikin.getEyeHeight(), 1e-6);
        assertEquals(0.76, manikin.getLeftReachDistance(), 0.01);

        // Kept so the position after undoing the move can be compared with it.
        Vector3d placed = translation(figure);
        // The edited matrix is written back with forceSet, and setChangedObject with "Position"
        // reports the move, which is what the first undo then reverses.
        Transform3D moved = figure.getTransform().transform.get();
        moved.setTranslation(new Vector3d(1.5, 0, 0.5));
        SwingUtilities.invokeAndWait(() -> {
            figure.getTransform().transform.forceSet(moved);
            sceneController.setChangedObject(figure, "Position");
        });
        assertEquals(1.5, translation(figure).x, 1e-6);

        // The first undo reverses only the move, and the second removes the manikin from the live
        // scene.
        SwingUtilities.invokeAndWait(sceneController::setUndo);
        assertTrue(placed.epsilonEquals(translation(figure), 1e-6), placed + " " + translation(figure));
        SwingUtilities.invokeAndWait(sceneController::setUndo);
        assertFalse(AddToSceneFactory.isLive(figure));
        // The combo box empties asynchronously, so it is polled instead of checked at once.
        waitFor(() -> manikins.getItemCount() == 0 ? true : null);
        SwingUtilities.invokeAndWait(sceneController::setRedo);
        waitFor(() -> manikins.getItemCount() == 1 ? true : null);
        // figure() also asserts that exactly one manikin object is live again.
        assertTrue(AddToSceneFactory.isLive(figure()));

        // A second manikin; File > Save stores the layout, File > Revert clears the scene and
        // loads it again
        addManikin(manikins, 0.3);
        Project plant = ProjectDatabase.getInstance().getCurrentProject();
        LayoutSaverHandler saver = new LayoutSaverHandler();
        SwingUtilities.invokeAndWait(() -> saver.saveXMLFile(frame, plant, plant.getCurrentLayout(), sceneController,
                sceneModel.getLocalAssetHandler()));
        // The saved XML is sent to the setPublish script for the current layout, so the server
        // holds the layout that loadLayout reads back.
        HttpUtils.transferText(URI.create(Server.getHost() + "CREATEscripts/projectdb/setPublish.pl?plant+"
                + plant.getCurrentLayout().getId() + "+0").toURL(), saver.getXMLContent());
        SwingUtilities.invokeAndWait(() -> {
            // Clearing, loading and then reporting the new scene follows the order File > Revert
            // uses; the toolbar list is checked only after the last of these steps.
            sceneController.setClearScene(false);
            assertTrue(new LayoutLoaderHandler(null, null).loadLayout(plant, -1));
            sceneController.setNewSceneLoaded(true); // as the opened layout is reported
        });
        // The list holds the reloaded manikins once each, not those cleared with the old scene
        SwingUtilities.invokeAndWait(() -> { });
        List<TransformObject> live = AddToSceneFactory.getObjsWithComponent(ManikinComponent.class);
        assertEquals(2, live.size());
        assertEquals(live.size(), manikins.getItemCount());
        // The same instances in the same order: the combo box holds the Manikin objects
        // themselves.
        for (int i = 0; i < live.size(); i++) {
            assertSame(live.get(i).getComponent(ManikinComponent.class).getManikin(), manikins.getItemAt(i));
        }
    }

    /**
     * Add Manikin: the chooser lists the project's manikin, OK takes it, and the click into the
     * room, at the given height of the view, places it.
     */
    private static void addManikin(JComboBox<?> manikins, double y) throws Exception {
        // The item count before adding; the click loop below ends once it has grown by exactly
        // one.
        int count = manikins.getItemCount();
        // invokeLater does not hold the test thread while the dialog opened by the click is
        // showing, so the thread can go on to look for the OK button.
        SwingUtilities.invokeLater(view.getToolbar().getAddManikinButton()::doClick);
        // Polls every open window for a showing ManikinDialog and returns its OK button once
        // found.
        AbstractButton ok = waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof ManikinDialog && w.isShowing()) {
                    return button((Container) w, "OK");
                }
            }
            return null;
        });
        SwingUtilities.invokeAndWait(ok::doClick);
        Canvas3D canvas = viewer.getCanvas3D();
        // The press is sent again on every poll until the combo box gains one entry, so the first
        // press arriving too early does not fail the test.
        waitFor(() -> {
            // x is the canvas centre and y the given fraction of its height; with the top-down
            // camera both land on the floor, e.g. 0.5 at the centre and 0.3 nearer the top.
            SwingUtilities.invokeAndWait(() -> canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED,
                    System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, canvas.getWidth() / 2, (int) (canvas.getHeight() * y), 1,
                    false, MouseEvent.BUTTON1)));
            return manikins.getItemCount() == count + 1 ? true : null;
        });
    }

    /**
     * Asserts that exactly one manikin object is live and fails the test otherwise.
     */
    private static TransformObject figure() {
        List<TransformObject> objs = AddToSceneFactory.getObjsWithComponent(ManikinComponent.class);
        assertEquals(1, objs.size());
        return objs.get(0);
    }

    private static TransformObject floor() {
        // Breadth-first over the room tree; get() throws if there is no object named Floor.
        return AddToSceneFactory.getTransformObjectsBreadthSearch(AddToSceneFactory.getRoomTO()).stream()
                .filter(to -> to.getName().equals("Floor")).findFirst().get();
    }

    private static Vector3d translation(TransformObject to) {
        Vector3d v = new Vector3d();
        to.getTransform().transform.get().get(v);
        return v;
    }

    /**
     * Searches the container tree depth-first for the first button whose text equals text, and
     * returns null if there is none.
     */
    private static AbstractButton button(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
                return (AbstractButton) child;
            } else if (child instanceof Container) {
                AbstractButton b = button((Container) child, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /**
     * Calls found up to 100 times, 200 ms apart, about 20 s in all, and returns the first non-null
     * result; running out throws AssertionError.
     */
    private static <T> T waitFor(Callable<T> found) throws Exception {
        for (int i = 0; i < 100; i++) {
            T t = found.call();
            if (t != null) {
                return t;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("timed out");
    }
}
