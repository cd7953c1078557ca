/*
 * Sets up a model bank with one committed chair model that has name, dimension and manufacturer
 * attributes, a scene root built with that model database, the model bank archive, and a current
 * project and layout. The test builds a room, places two chairs on its floor by applying
 * saved-layout XML through the undo handler, runs the Inventory Report with chosen elements, and
 * reads the HTML page the report window shows. It checks the merged count, that only chosen
 * attributes appear, and that choosing position gives each chair a row of its own.
 */
package no.zenriro.hvrc.create.layouttool.layout.io.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Locale;
import org.jogamp.java3d.VirtualUniverse;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.create.core.net.StandInFixture;
import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.io.inventory.ui.ReportElements;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.create.layouttool.room.RoomBuilder;
import no.zenriro.hvrc.create.layouttool.room.wizard.shapes.RectangularRoomShape;
import no.zenriro.hvrc.create.layouttool.undo.xml.UndoHandler;
import no.zenriro.hvrc.create.util.modelbank.HttpModelDatabase;
import no.zenriro.hvrc.create.util.parametric.room.Hole;
import no.zenriro.hvrc.create.util.parametric.room.HoleType;
import no.zenriro.hvrc.create.util.parametric.room.Wall;
import no.zenriro.hvrc.create.util.parametric.room.WallType;
import no.zenriro.hvrc.create.util.project.Project;
import no.zenriro.hvrc.create.util.project.ProjectDatabase;
import no.zenriro.hvrc.create.util.project.layout.Layout;
import no.zenriro.hvrc.create.util.project.report.ReportWindow;
import no.zenriro.hvrc.property.type.PropertyType;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.progress.ProgressMonitor;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.vreng.project.BlockingSchemeToUrlArchive;

/**
 * Tools, Inventory Report: the model bank models in the room, counted, with the details the model
 * bank gives them.
 */
class InventoryReportTest {

    private static StandInFixture fixture;

    @BeforeAll
    static void start() throws Exception {
        // Started before any model bank call and stopped in stop().
        fixture = new StandInFixture();
        UserPreferences.setPrefs(null);
        HttpModelDatabase db = new HttpModelDatabase();
        assertEquals(1, db.addCategory("/furniture", 1));
        Path chair = Files.createDirectories(Files.createTempDirectory("upload").resolve("chair"));
        // A minimal VRML box of 0.5 × 0.9 × 0.5 serves as the chair geometry.
        Files.writeString(chair.resolve("chair.wrl"), "#VRML V2.0 utf8\nShape { geometry Box { size 0.5 0.9 0.5 } }\n");
        assertEquals("OK NEW", db.addModel(chair.toFile(), "furniture", null));
        // The dimension 0.5x0.5x0.9 reappears in the report as 0.5m x 0.5m x 0.9m; the
        // manufacturer is set only to check that it stays out of the report.
        assertTrue(db.setModelAttributes("furniture/chair", null, new String[] {"name", "dimension", "manufacturer"},
                new String[] {"Office chair", "0.5x0.5x0.9", "Acme"}));
        assertEquals(1, db.commitModel("furniture/chair", null));

        // This class builds its own root instead of calling LayoutTestScene.prepare, so it
        // registers the room value types itself.
        PropertyType.register(Hole.class, new HoleType());
        PropertyType.register(Wall.class, new WallType());
        BranchGroup root = SGUtils.createBranchGroup();
        // The factory is given the model database here, where LayoutTestScene passes null.
        AddToSceneFactory.initialize(root, db);
        new Locale(new VirtualUniverse()).addBranchGraph(root);
        // The model bank archive, as the Layout Tool registers it when a layout opens
        AddToSceneFactory.setArchives(new BlockingSchemeToUrlArchive(Server.getHost() + Server.getRelativeModelBankHome(), "mbt"));
        Project project = new Project("p");
        project.setCurrentLayout(new Layout("hall"));
        ProjectDatabase.getInstance().setCurrentProject(project);
    }

    @AfterAll
    static void stop() {
        fixture.stop();
    }

    @Test
    void reportCountsTheRoomsModelsWithTheirDetails() throws Exception {
        // The room is built inside the test, after start() has set up the factory and the archive.
        new RoomBuilder(new SceneController()).generateRoom(new RectangularRoomShape());
        // The floor's UUID is needed as the ParentTransformObject of both chairs.
        String floor = AddToSceneFactory.getTransformObjectsBreadthSearch(AddToSceneFactory.getRoomTO()).stream()
                .filter(to -> to.getName().equals("Floor")).map(TransformObject::getUUID).findFirst().orElseThrow();
        // The chairs sit at x 1 and x -1, and the ids 901 and 903 give their components the ids
        // 901, 902, 903 and 904, so none collide.
        UndoHandler.applyChanges(new XMLElement("<scene>" + chair("c1", floor, 1, 901) + chair("c2", floor, -1, 903) + "</scene>").child(0));

        // Only name and dimension are chosen, so the manufacturer, though set in the model bank,
        // must not appear.
        ReportElements elements = new ReportElements();
        elements.addElement("name");
        elements.addElement("dimension");
        String html = report(elements);

        // Both chairs share one model and no per-object element is chosen, so they are counted
        // together as 2.
        assertTrue(html.contains("<b>2 x </b>"), html);
        // The page writes '.' as the numeric character reference &#46;, so 0.5m appears as
        // 0&#46;5m.
        assertTrue(html.contains(">Office chair<") && html.contains(">0&#46;5m x 0&#46;5m x 0&#46;9m<"), html);
        assertFalse(html.contains("Acme"), html); // not chosen

        // With Position chosen: a row of its own for each chair, at that chair's place
        elements.addElement("position");
        html = report(elements);
        // The body rows lie between the end of the table head and the end of the table, and
        // splitting on row ends gives one piece per row.
        String rows = html.substring(html.indexOf("</thead>\n") + "</thead>\n".length(), html.indexOf("</table>"));
        String[] row = rows.split("</tr>\n");
        // Once position is chosen the two chairs no longer merge, so there are two rows.
        assertEquals(2, row.length, rows);
        // The first row is the chair at x 1 and the second the chair at x -1.
        assertTrue(row[0].startsWith("<tr>\n") && row[0].contains(">1m "), rows);
        assertTrue(row[1].startsWith("<tr>\n") && row[1].contains(">&#45;1m "), rows); // -1m
    }

    /** Runs Tools, Inventory Report with the chosen elements and gives the page it shows. */
    private static String report(ReportElements elements) throws Exception {
        // Attribute ids and their column titles are passed in matching order.
        String[] ids = {"name", "dimension", "manufacturer"};
        // A one-element array lets the lambda hand the page file out.
        File[] page = new File[1];
        // Runs on the event thread; each showing ReportWindow is read for its page file and then
        // disposed, so no report window stays open for the next call.
        SwingUtilities.invokeAndWait(() -> {
            // Constructing the report runs it, and no method is called on the object.
            new InventoryReport(null, AddToSceneFactory.getRoomTO(), elements, new ProgressMonitor(null, "report"), ids,
                    new String[] {"Name", "Dimensions", "Manufacturer"}, new HttpModelDatabase());
            for (Window w : Window.getWindows()) {
                if (w instanceof ReportWindow && w.isShowing()) {
                    // The panel's page is a file URL, and its path is read back as the HTML to
                    // check.
                    page[0] = new File(((ReportWindow) w).getReportPanel().getPage().getPath());
                    w.dispose();
                }
            }
        });
        // Fails if no report window was showing.
        assertNotNull(page[0]);
        return Files.readString(page[0].toPath());
    }

    /** A model bank chair on the floor, as a saved layout holds it. */
    private static String chair(String uuid, String floor, int x, int id) {
        // Package prefix of the component class names in the XML.
        String type = "no.zenriro.hvrc.create.layouttool.application.model.";
        // The 4 × 4 identity matrix in row order, used for the rotation and scale.
        String identity = "1 0 0 0 0 1 0 0 0 0 1 0 0 0 0 1";
        // The Transform is the identity with x in the fourth entry of the first row, the x
        // translation, so x = 1 places the chair 1 m along x; the model component's mbt: url
        // points at the committed chair, which the archive set in start() resolves.
        return "<transformObject uuid=\"" + uuid + "\" name=\"chair\" change=\"1\" objectType=\"CR_OBJECT\">"
                + "<lTComponent id=\"\" type=\"" + type + "TransformComponent\" uniqueId=\"" + id + "\" lTCompId=\"" + id + "\">"
                + "<property name=\"ltCompId\">" + id + "</property>"
                + "<property name=\"TransformObject\">chair</property>"
                + "<property name=\"ParentTransformObject\">" + floor + "</property>"
                + "<property name=\"Transform\">1 0 0 " + x + " 0 1 0 0 0 0 1 0 0 0 0 1</property>"
                + "<property name=\"RotationTransform\">" + identity + "</property>"
                + "<property name=\"Visible\">true</property>"
                + "<property name=\"PositionLock\">false</property>"
                + "<property name=\"RotationLock\">false</property>"
                + "<property name=\"ScaleTransform\">" + identity + "</property>"
                + "</lTComponent>"
                + "<lTComponent id=\"\" type=\"" + type + "ModelComponent\" uniqueId=\"" + (id + 1) + "\" lTCompId=\"" + (id + 1) + "\">"
                + "<property name=\"ltCompId\">" + (id + 1) + "</property>"
                + "<property name=\"url\">mbt:furniture/chair/1/chair/chair.wrl</property>"
                + "</lTComponent></transformObject>";
    }
}
