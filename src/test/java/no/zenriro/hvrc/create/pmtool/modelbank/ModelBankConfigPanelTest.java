/*
 * Runs ModelBankConfigPanel and GuidelineConfigPanel against a StandInFixture started once for the
 * class. Data is seeded through HttpModelDatabase, HttpGuidelinesDatabase and ProjectDatabase.
 * Each test uses its own project name (yard, pier, dock), so data stored on the shared fixture
 * does not collide. The panels are driven by finding components with all() and acting on the event
 * thread. Empty invokeAndWait calls let queued event-thread work finish before anything is read.
 * Results are checked by reading back what save stored.
 */
package no.zenriro.hvrc.create.pmtool.modelbank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.create.core.net.StandInFixture;
import no.zenriro.hvrc.create.pmtool.guidelines.GuidelineConfigPanel;
import no.zenriro.hvrc.create.util.guideline.GuidelineSet;
import no.zenriro.hvrc.create.util.guideline.HttpGuidelinesDatabase;
import no.zenriro.hvrc.create.util.modelbank.HttpModelDatabase;
import no.zenriro.hvrc.create.util.project.Project;
import no.zenriro.hvrc.create.util.project.ProjectDatabase;
import no.zenriro.hvrc.database.modeldb.Model;
import no.zenriro.hvrc.utils.util.TextUtils;

/** The Project Management Tool's allowed manikins panel against the server stand-in. */
class ModelBankConfigPanelTest {

    /**
     * Shared by all tests; created before the first and stopped after the last.
     */
    private static StandInFixture fixture;

    @BeforeAll
    static void start() throws Exception {
        fixture = new StandInFixture();
    }

    @AfterAll
    static void stop() {
        fixture.stop();
    }

    /** The components of the type below the container, in depth-first order. */
    private static <T extends Component> List<T> all(Container c, Class<T> type) {
        // Recurses into every nested container, so get(0) means the first match in depth-first
        // order.
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(all((Container) child, type));
            }
        }
        return found;
    }

    @Test
    void chosenCategoriesAreSavedAsTheProjectsManikinStructure() throws Exception {
        HttpModelDatabase models = new HttpModelDatabase();
        // Each add returns 1 on success. Workers and its sub-category are manikin categories,
        // while chairs is a normal one and must stay out of the structure.
        assertEquals(1, models.addCategory("/workers", Model.MANIKIN));
        assertEquals(1, models.addCategory("/workers/welders", Model.MANIKIN));
        assertEquals(1, models.addCategory("/chairs", Model.NORMAL));
        assertEquals(1, ProjectDatabase.getInstance().initNewProject("yard"));
        ProjectDatabase.getInstance().setCurrentProject(new Project("yard"));

        ModelBankConfigPanel panel = new ModelBankConfigPanel("manikins");
        panel.newProject();
        // Drains event-thread work queued by newProject before the state is checked.
        SwingUtilities.invokeAndWait(() -> { });
        // Nothing has been chosen yet, so the panel is not ready.
        assertFalse(panel.isOK());
        SwingUtilities.invokeAndWait(() -> {
            // Picks row 1 of the first tree and presses the ">" button to move it into the
            // project's choice.
            all(panel, JTree.class).get(0).setSelectionRow(1);
            all(panel, JButton.class).stream().filter(b -> ">".equals(b.getText())).findFirst().get().doClick();
        });
        assertTrue(panel.isOK());
        String structure = panel.getProjectStructure();
        // One line per chosen category, numbered in order with a single digit in the third field.
        // The nested welders category follows workers, and chairs is absent.
        assertTrue(structure.matches("1:M:\\d:workers\n2:M:\\d:welders\n"), structure);

        panel.save();
        // Reads the saved file straight from the fixture's server path; only trimmed text is
        // compared.
        String stored = TextUtils.getTextContentFromURL(URI.create(Server.getHost() + "CREATE/projects/yard/manikins/manikins.txt").toURL().openConnection());
        assertEquals(structure.trim(), stored.trim());
    }

    /** A category whose models are all left out still reads back as filtered to nothing once saved. */
    @Test
    void aCategoryWithEveryModelLeftOutStaysEmptyAfterReload() throws Exception {
        HttpModelDatabase models = new HttpModelDatabase();
        assertEquals(1, models.addCategory("/crew", Model.MANIKIN));
        // A model folder holding one file with just a VRML header; addModel returns "OK NEW" and
        // commitModel returns 1.
        File welder = new File(Files.createTempDirectory("upload").toFile(), "welder");
        welder.mkdirs();
        Files.writeString(new File(welder, "welder.wrl").toPath(), "#VRML V2.0 utf8\n");
        assertEquals("OK NEW", models.addModel(welder, "crew", null));
        assertEquals(1, models.commitModel("crew/welder", null));
        assertEquals(1, ProjectDatabase.getInstance().initNewProject("pier"));
        ProjectDatabase.getInstance().setCurrentProject(new Project("pier"));

        ModelBankConfigPanel panel = new ModelBankConfigPanel("manikins");
        panel.newProject();
        SwingUtilities.invokeAndWait(() -> { });
        SwingUtilities.invokeAndWait(() -> {
            all(panel, JTree.class).get(0).setSelectionRow(1);
            all(panel, JButton.class).stream().filter(b -> ">".equals(b.getText())).findFirst().get().doClick();
            // Row 1 of the second tree is the category just chosen. Clicking its only model icon
            // leaves that model out.
            all(panel, JTree.class).get(1).setSelectionRow(1);
            Prj3DModelIcon icon = all(panel, Prj3DModelIcon.class).get(0);
            icon.mouseClicked(new MouseEvent(icon, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
        });
        panel.save();

        // The saved manikin filter must exist. Applied to /crew, it yields an empty id list, not
        // the whole category.
        Hashtable filters = ProjectDatabase.getInstance().getProjectFilter(new Project("pier"), "manikin");
        assertNotNull(filters);
        assertEquals("", models.getModelIdList("/crew", filters));
    }

    /** The design guidelines tab of a project with no set of its own offers the first set's guidelines. */
    @Test
    void aProjectWithoutAGuidelineSetIsOfferedTheFirstSet() throws Exception {
        File dir = Files.createTempDirectory("lifting").toFile();
        // A two-file set: g1 carries the CREATECATEGORY marker, g2 a numbered heading, and
        // info.txt the set's name.
        Files.writeString(new File(dir, "g1.html").toPath(), "<html><body>\n<h1>1 Lifting</h1>\n<!--CREATECATEGORY-->\n</body></html>\n");
        Files.writeString(new File(dir, "g2.html").toPath(), "<html><body>\n<h1>1.1 Lift with the legs</h1>\n</body></html>\n");
        Files.writeString(new File(dir, "info.txt").toPath(), "Lifting Guide\n");
        assertEquals(1, new HttpGuidelinesDatabase().addGuidelineSet(new GuidelineSet("Lifting Guide", "lifting", 1), dir));
        assertEquals(1, ProjectDatabase.getInstance().initNewProject("dock"));
        ProjectDatabase.getInstance().setCurrentProject(new Project("dock"));

        GuidelineConfigPanel panel = new GuidelineConfigPanel(1);
        // Two rounds of draining, since work run in the first round may queue more.
        panel.loadProject(true);
        SwingUtilities.invokeAndWait(() -> { });
        SwingUtilities.invokeAndWait(() -> { });
        List<JTable> tables = all(panel, JTable.class);
        // The two guidelines may be split between the two tables, so only their sum is checked.
        assertEquals(2, tables.get(0).getRowCount() + tables.get(1).getRowCount());
    }
}
