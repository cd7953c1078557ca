/*
 * Uses the fixture's server to build a project with one published layout and a one-rule review
 * guideline set, then opens it in MainFrame as a read-only review and runs review jobs in a fixed
 * order. Tests share the frame, the guideline handler and the review. The snapshot, status and
 * notes saved in the second test are what the fourth test's report must contain. Swing work goes
 * through invokeAndWait, and asynchronous results are awaited with fixed sleeps or polling loops.
 * The last two tests build their own small tagged worlds and do not touch the frame.
 */
package no.zenriro.hvrc.create.vvtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jogamp.java3d.BranchGroup;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import no.zenriro.hvrc.create.core.net.HttpUtils;
import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.create.core.net.StandInFixture;
import no.zenriro.hvrc.create.util.guideline.AnnotatedGuideline;
import no.zenriro.hvrc.create.util.guideline.Guideline;
import no.zenriro.hvrc.create.util.guideline.GuidelineSet;
import no.zenriro.hvrc.create.util.guideline.HttpGuidelinesDatabase;
import no.zenriro.hvrc.create.util.measure.distance.ui.DistanceToolbar;
import no.zenriro.hvrc.create.util.project.Project;
import no.zenriro.hvrc.create.util.project.ProjectDatabase;
import no.zenriro.hvrc.create.util.project.ProjectUser;
import no.zenriro.hvrc.create.util.project.layout.Layout;
import no.zenriro.hvrc.create.util.project.review.Review;
import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.rules.RuleSet;
import no.zenriro.hvrc.create.util.rules.io.RuleSetOut;
import no.zenriro.hvrc.create.util.rules.result.RuleResultLeaf;
import no.zenriro.hvrc.create.util.rules.result.RuleResultNode;
import no.zenriro.hvrc.create.util.rules.rule.ExistsRule;
import no.zenriro.hvrc.create.util.rules.rule.NeoRuleData;
import no.zenriro.hvrc.create.util.rules.tags.NeoComponent;
import no.zenriro.hvrc.create.util.rules.tags.search.NeoTagSearchData;
import no.zenriro.hvrc.create.util.rules.tags.search.NeoTagSingleSearch;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.NeoMeasurementUI;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.NeoViewer;
import no.zenriro.hvrc.create.util.viewer.neoviewer.neoviewerapi.NeoWorldImpl;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.utils.util.Pair;
import no.zenriro.hvrc.create.vvtool.guideline.GuidelineHandler;
import no.zenriro.hvrc.create.vvtool.snapshot.Thumbnail;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.io.Out;
import no.zenriro.hvrc.vreng.io.OutTarget;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;
import no.zenriro.hvrc.vreng.sg.Model;

/**
 * Review jobs of the Verification Tool on a published layout (a 2 x 1 x 1 m box), opened as File >
 * Open does: the licence refuses, so the review is read-only (DEMO).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VerificationToolJobsTest {

    private static StandInFixture fixture;
    private static MainFrame frame;
    private static GuidelineHandler handler;
    /**
     * Shared project, layout and reviewer. Setup makes them current and marks the layout
     * published, matching what it sends to the server.
     */
    private static final Project YARD = new Project("plantyard");
    private static final Layout HALL = new Layout("hall");
    private static final ProjectUser ADMIN = new ProjectUser("admin", "Administrator");

    @BeforeAll
    static void openPublishedLayout() throws Exception {
        fixture = new StandInFixture();
        NeoViewer.registerClasses();
        // The box placed under CREATE/items/demo is what the layout's mbt:demo/box.wrl path refers
        // to.
        File items = new File(fixture.data, "CREATE/items/demo");
        items.mkdirs();
        Files.writeString(new File(items, "box.wrl").toPath(), "#VRML V2.0 utf8\nShape { appearance Appearance {"
                + " material Material { diffuseColor 1 0 0 } } geometry Box { size 2 1 1 } }\n");
        // review guideline set: a header, one guideline and its rule (an extinguisher must exist)
        File dir = Files.createTempDirectory("safety").toFile();
        // g1.html holds the header marked with CREATECATEGORY. exits.html is the guideline, and
        // its id, exits, matches the rule's name.
        Files.writeString(new File(dir, "g1.html").toPath(), "<html><body>\n<h1>1 Safety</h1>\n<!--CREATECATEGORY-->\n</body></html>\n");
        Files.writeString(new File(dir, "exits.html").toPath(), "<html><body>\n<h1>1.1 Extinguisher by the door</h1>\n</body></html>\n");
        Files.writeString(new File(dir, "info.txt").toPath(), "Safety Review\nNot reviewed\nAccepted\nDeviation\n");
        RuleSet rules = new RuleSet();
        ExistsRule extinguisher = new ExistsRule();
        extinguisher.name.set("exits");
        extinguisher.targetTagRequired.set("extinguisher");
        rules.rules.get().add(extinguisher);
        // The rule set is written as default.ruleset inside the set's folder before
        // addGuidelineSet reads that folder.
        assertTrue(RuleSetOut.writeRuleSetToFile(rules, new File(dir, "default.ruleset"), OutTarget.SAVE));
        HttpGuidelinesDatabase guidelines = new HttpGuidelinesDatabase();
        // 1 is the success result here and in the database calls below.
        assertEquals(1, guidelines.addGuidelineSet(new GuidelineSet("Safety", "safety", GuidelineSet.REVIEW), dir));
        ProjectDatabase db = ProjectDatabase.getInstance();
        assertEquals(1, db.initNewProject(YARD.getId()));
        // getGuidelines is called on this set, which has only an id, before it is stored as the
        // project's guideline set.
        GuidelineSet set = new GuidelineSet(null, "safety", GuidelineSet.REVIEW);
        guidelines.getGuidelines(set, null);
        assertEquals(1, db.setGuidelineSetIndex(YARD, set));
        // An empty manikins.txt is written in the project's manikins folder.
        File manikins = new File(fixture.data, "CREATE/projects/" + YARD.getId() + "/manikins/manikins.txt");
        manikins.getParentFile().mkdirs();
        Files.writeString(manikins.toPath(), "");
        // the published layout: the box from the model bank
        World world = new World(new no.zenriro.hvrc.vreng.project.Project(null, null, new File[] {new File(".")}));
        SimulationObject box = SimulationObject.create();
        world.addSimulationObject(box);
        Model model = new Model();
        model.relativePath.set(new RelativePath("mbt:demo/box.wrl", FileType.MODEL));
        box.addComponent(model);
        File published = File.createTempFile("model", ".world");
        Files.writeString(published.toPath(), Out.writeObjectsToString(world.getAllSimulationObjects(), OutTarget.SAVE));
        // The same setPublish.pl address, for project YARD and layout hall, ends in 0 to send the
        // layout description and in 1 to send the world file.
        String publish = Server.getHost() + "CREATEscripts/projectdb/setPublish.pl?" + YARD.getId() + "+hall+";
        assertEquals(1, HttpUtils.transferText(URI.create(publish + "0").toURL(), "<layout id=\"hall\"/>"));
        assertEquals(1, HttpUtils.transferTextFile(URI.create(publish + "1").toURL(), published.getPath()));
        // The local objects are marked to match the server, then made current, so the later
        // loadModel opens this layout.
        HALL.setPublished(true);
        YARD.setCurrentLayout(HALL);
        db.setCurrentProject(YARD);

        CompletableFuture<Boolean> loaded = new CompletableFuture<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                frame = new MainFrame();
                frame.initComponents();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            frame.pack();
            frame.setVisible(true);
            // The loader listener is added in the same event-thread task that builds the frame,
            // before loadModel runs, so the completion cannot be missed.
            frame.getViewer().addModelLoaderListener(loaded::complete);
        });
        handler = frame.getGuidelineHandler();
        // What projectSelected does: log on to the project (the licence refuses: read-only), start the review.
        Server.loginProjectCheck(Server.getHost(), "CREATEscripts", YARD.getId(), 7, true);
        SwingUtilities.invokeAndWait(() -> {
            // initialiseGuidelineSet comes first, because the review and both rule handler calls
            // read the set it loads into guidelineViewerPane.
            handler.initialiseGuidelineSet(ADMIN.getId());
            YARD.setCurrentReview(new Review(ADMIN, handler.guidelineViewerPane.getGuidelineSet(), System.currentTimeMillis()));
            frame.getRuleHandler().getRuleSetHandler().setActiveGuidelineSet(handler.guidelineViewerPane.getGuidelineSet());
            frame.getRuleHandler().getRuleSetHandler().setActiveGuidelinesDatabase(handler.guidelineViewerPane.getGuidelinesDatabase());
            frame.loadModel();
        });
        // Allows up to a minute for the box to load. By then the refused licence must have left
        // the frame read-only.
        assertTrue(loaded.get(60, TimeUnit.SECONDS));
        assertTrue(frame.isReadOnly());
    }

    @AfterAll
    static void stop() throws Exception {
        SwingUtilities.invokeAndWait(() -> frame.setVisible(false));
        // The pause between hiding and disposing lets the view stop drawing first.
        Thread.sleep(1000);
        SwingUtilities.invokeAndWait(frame::dispose);
        fixture.stop();
    }

    @Test
    @Order(1)
    void openingAGuidelineChecksItsRuleOnTheLayout() throws Exception {
        // No object in the layout is tagged extinguisher, so the ExistsRule fails and the panel
        // shows a button with this text.
        openGuideline("exits");
        assertNotNull(find(frame, AbstractButton.class, b -> "Review issues identified.".equals(b.getText())),
                "the layout has no extinguisher: the rule fails");
    }

    @Test
    @Order(2)
    void snapshotIsSavedAndListedBack() throws Exception {
        AnnotatedGuideline exits = openGuideline("exits");
        // Read-only: the panel's Add Snapshot is off; its capture and the upload it makes are tried.
        assertFalse(handler.getSnapshotHandler().getAddSnapshotMenuItem().isEnabled());
        // The path is read before createSnapshot, so the file written there can be checked
        // afterwards.
        String path = frame.getViewer().getSnapShotHandler().getPath();
        SwingUtilities.invokeAndWait(() -> frame.getViewer().getSnapShotHandler().createSnapshot());
        assertTrue(new File(path).length() > 0);
        // Attaches the captured file to the review's exits guideline directly through the
        // database.
        ProjectDatabase.getInstance().addReviewSnapshot(YARD, HALL, frame.getCurrentReview(), exits, path, false);
        // Status 2 and these notes are saved with the review, then checked again after reading
        // back and in the report test.
        exits.setStatus(2);
        exits.setNotes("No extinguisher by the door");
        assertTrue(handler.saveReviewDocument(frame.getCurrentReview()));

        // Opening the reviewer's review lists the snapshot, read from the server.
        Review back = handler.loadReviewDocument(ProjectDatabase.getInstance().getReviewDataURL(YARD, HALL, ADMIN));
        assertEquals("admin", back.getReviewerId());
        AnnotatedGuideline read = (AnnotatedGuideline) back.getReview().getGuidelines().stream()
                .filter(g -> g.getId().equals("exits")).findFirst().get();
        assertEquals(2, read.getStatus());
        assertEquals("No extinguisher by the door", read.getNotes());
        assertTrue(ProjectDatabase.getInstance().hasStartedReview(YARD, HALL, "admin"));
        SwingUtilities.invokeAndWait(() -> {
            // Loading the read-back review into the handler lets the next openGuideline show the
            // attachments stored with it.
            handler.initialiseGuidelineSet(back);
            YARD.setCurrentReview(back);
        });
        // Exactly one attachment: the snapshot added above.
        assertEquals(1, openGuideline("exits").getAttachments().size());
        assertTrue(handler.guidelineViewerPane.getEditorPane().getText().contains("Extinguisher by the door"),
                "the guideline page loads from the review's rebased address");
        Thumbnail thumbnail = null;
        // Thumbnails appear asynchronously, so the panel is polled every 100 ms for up to 5 s (50
        // tries).
        for (int i = 0; i < 50 && thumbnail == null; i++) {
            Thread.sleep(100);
            thumbnail = find(handler.getSnapshotHandler().getSnapshotCataloguePanel(), Thumbnail.class, t -> true);
        }
        assertNotNull(thumbnail);
        assertNotNull(thumbnail.getIcon(), "the thumbnail image is read from the server");
    }

    @Test
    @Order(3)
    void distanceIsMeasuredOnTheLayout() throws Exception {
        NeoMeasurementUI measurement = ((NeoViewer) frame.getViewer()).getNeoEditor().getUI().measurementUI;
        // Clicks the first DistanceToolbar button found in the measurement toolbar to enter
        // distance mode.
        SwingUtilities.invokeAndWait(find(measurement.getToolBar(), DistanceToolbar.class, b -> true)::doClick);
        Canvas canvas = frame.getViewer().getView().getCanvas3D(0);
        // Robot works in screen coordinates, so the clicks are placed relative to the canvas's
        // on-screen origin.
        Point origin = canvas.getLocationOnScreen();
        Robot robot = new Robot();
        // Two clicks on the canvas's horizontal centre line, 150 px left and right of centre (300
        // px apart). Each is followed by a one-second wait before the next click.
        for (int dx : new int[] {-150, 150}) {
            robot.mouseMove(origin.x + canvas.getWidth() / 2 + dx, origin.y + canvas.getHeight() / 2);
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            Thread.sleep(1000);
        }
        // The measured tool is the combo box's selected item. Its private distance field is read
        // by reflection, and its text is parsed as metres.
        Object tool = measurement.distanceToolsManager.getChooser().getObjectsComboBox().getSelectedItem();
        Field distance = tool.getClass().getDeclaredField("distance");
        distance.setAccessible(true);
        double metres = Double.parseDouble(distance.get(tool).toString());
        assertTrue(metres > 0.1 && metres < 2, "two points on the box's 2 m wide face: " + metres);

        // Guideline > Remove Measurements
        JMenuBar bar = frame.getJMenuBar();
        // Scans every top-level menu and clicks each matching item, so the check does not depend
        // on which menu holds it.
        for (int i = 0; i < bar.getMenuCount(); i++) {
            for (Component item : bar.getMenu(i).getMenuComponents()) {
                if (item instanceof AbstractButton && "Remove Measurements".equals(((AbstractButton) item).getText())) {
                    SwingUtilities.invokeAndWait(((AbstractButton) item)::doClick);
                }
            }
        }
        assertFalse(measurement.distanceToolsManager.containsHandlers());
    }

    @Test
    @Order(4)
    void reportHoldsTheReview() throws Exception {
        // The report asks with option and file dialogs: answered here, not closed by the fixture.
        Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("dialog closer")).forEach(Thread::interrupt);
        File out = Files.createTempDirectory("report").toFile();
        // invokeLater, not invokeAndWait: generateReport waits in modal dialogs on the event
        // thread, so the test thread must stay free to answer them.
        SwingUtilities.invokeLater(handler::generateReport);
        // dialog waits for a showing JDialog that holds a JOptionPane and whose title starts with
        // Report; then its Save button is clicked.
        SwingUtilities.invokeAndWait(find(dialog(JOptionPane.class, "Report"), AbstractButton.class, b -> "Save".equals(b.getText()))::doClick);
        // The file chooser comes next. The folder chosen here becomes the report's output folder.
        JFileChooser chooser = find(dialog(JFileChooser.class, null), JFileChooser.class, c -> true);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(out);
            chooser.approveSelection();
        });
        File html = new File(out, "report.html");
        // Waits up to ten seconds (100 polls of 100 ms) for report.html before reading report.xml.
        for (int i = 0; i < 100 && !html.isFile(); i++) {
            Thread.sleep(100);
        }
        String xml = Files.readString(new File(out, "report.xml").toPath());
        assertTrue(xml.contains("<notes>No extinguisher by the door</notes>"), xml);
        // In the XML, the hyphens of the attachment id appear as the character reference &#45;, so
        // the expected prefix is hall-admin-img- in that form.
        assertTrue(xml.contains("<attachment id=\"hall&#45;admin&#45;img&#45;"), xml);
        // Exactly one .jpg: the single snapshot from the second test, fetched into the report
        // folder.
        assertEquals(1, out.listFiles((d, n) -> n.endsWith(".jpg")).length, "the snapshot is fetched for the report");
        assertTrue(html.isFile());
    }

    @Test
    @Order(5)
    void ruleTagsSeparatedByTwoSpacesStillMatch() {
        // Two top-level objects, one tagged "desk,control" and one tagged "display".
        NeoWorldImpl world = tagWorld("desk,control", "display");
        // The search text separates desk and control by two spaces. With TagCount.ALL, only the
        // object that carries both tags may match, so exactly one is found.
        NeoTagSearchData search = new NeoTagSearchData("desk  control", "", NeoTagSearchData.TagCount.ALL, false);
        List<NeoObject> found = new NeoTagSingleSearch(search, world).search();
        assertEquals(1, found.size());
        assertTrue(search.matches(found.get(0)));
    }

    @Test
    @Order(6)
    void regroupKeepsAResultWithoutObjects() {
        NeoWorldImpl world = tagWorld("desk", "display");
        // Two green leaves, one per object, plus one red leaf with empty NeoRuleData and no
        // object. regroup must keep all three, including the leaf with no object.
        RuleResultNode node = new RuleResultNode(new ExistsRule(), world);
        for (NeoObject object : world.getAllObjects()) {
            node.addRuleResult(new RuleResultLeaf(Rule.Status.GREEN, NeoRuleData.createMinimalRuleData(new Pair<>(object, null)), "found"));
        }
        // what BackgroundNoiseRule adds for the room's background noise
        node.addRuleResult(new RuleResultLeaf(Rule.Status.RED, new NeoRuleData(), "Background noise level is too high"));
        node.regroup();
        assertEquals(3, node.getNumberOfChildResults());
    }

    /** A world of two top-level objects with these tags. */
    private static NeoWorldImpl tagWorld(String... tags) {
        World world = new World(new no.zenriro.hvrc.vreng.project.Project(null, null, new File[] {new File(".")}));
        for (String tag : tags) {
            // create with NeoComponent.class attaches that component, so getComponent returns it
            // for setting the tags.
            SimulationObject object = SimulationObject.create(NeoComponent.class);
            object.getComponent(NeoComponent.class).tags.set(tag);
            world.addSimulationObject(object);
        }
        return new NeoWorldImpl(world, new BranchGroup());
    }

    /**
     * Finds the guideline by id in the handler's current set and asks the pane to show it by
     * index. The 1.5 s sleep gives the page and its rule check time to finish. Throws an
     * AssertionError naming the id if nothing matches.
     */
    private static AnnotatedGuideline openGuideline(String id) throws Exception {
        for (Guideline g : handler.guidelineViewerPane.getGuidelineSet().getGuidelines()) {
            if (g.getId().equals(id)) {
                SwingUtilities.invokeAndWait(() -> handler.guidelineViewerPane.retrieveGuideline(g.getIndex()));
                Thread.sleep(1500);
                return (AnnotatedGuideline) g;
            }
        }
        throw new AssertionError(id);
    }

    /** A showing dialog that holds a component of the type (and has a title starting so). */
    private static Container dialog(Class<? extends Component> holds, String title) throws InterruptedException {
        // Checks all windows every 100 ms, up to 100 times (about ten seconds), then fails.
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && find(w, holds, c -> true) != null
                        && (title == null || ((JDialog) w).getTitle().startsWith(title))) {
                    return w;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog " + title);
    }

    /**
     * Depth-first, pre-order search of the component tree. Each child is tested before its own
     * descendants and before its later siblings; the first match is returned, or null if there is
     * none.
     */
    private static <T> T find(Container c, Class<T> type, Predicate<T> test) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && test.test(type.cast(child))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
