package no.zenriro.hvrc.create.pmtool.modelbank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.net.URI;

import javax.swing.JButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.create.core.net.StandInFixture;
import no.zenriro.hvrc.create.util.modelbank.HttpModelDatabase;
import no.zenriro.hvrc.create.util.project.Project;
import no.zenriro.hvrc.create.util.project.ProjectDatabase;
import no.zenriro.hvrc.database.modeldb.Model;
import no.zenriro.hvrc.utils.util.TextUtils;

/** The Project Management Tool's allowed manikins panel against the server stand-in. */
class ModelBankConfigPanelTest {

    private static StandInFixture fixture;

    @BeforeAll
    static void start() throws Exception {
        fixture = new StandInFixture();
    }

    @AfterAll
    static void stop() {
        fixture.stop();
    }

    private static <T extends Component> T find(Container c, Class<T> type, int index) {
        java.util.List<T> found = new java.util.ArrayList<>();
        collect(c, type, found);
        return found.get(index);
    }

    private static <T extends Component> void collect(Container c, Class<T> type, java.util.List<T> found) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                collect((Container) child, type, found);
            }
        }
    }

    @Test
    void chosenCategoriesAreSavedAsTheProjectsManikinStructure() throws Exception {
        HttpModelDatabase models = new HttpModelDatabase();
        assertEquals(1, models.addCategory("/workers", Model.MANIKIN));
        assertEquals(1, models.addCategory("/workers/welders", Model.MANIKIN));
        assertEquals(1, models.addCategory("/chairs", Model.NORMAL));
        assertEquals(1, ProjectDatabase.getInstance().initNewProject("yard"));
        ProjectDatabase.getInstance().setCurrentProject(new Project("yard"));

        ModelBankConfigPanel panel = new ModelBankConfigPanel("manikins");
        panel.newProject();
        SwingUtilities.invokeAndWait(() -> { });
        assertFalse(panel.isOK());
        SwingUtilities.invokeAndWait(() -> {
            find(panel, JTree.class, 0).setSelectionRow(1);
            find(panel, JButton.class, 0).doClick();
        });
        assertTrue(panel.isOK());
        String structure = panel.getProjectStructure();
        assertTrue(structure.matches("1:M:\\d:workers\n2:M:\\d:welders\n"), structure);

        panel.save();
        String stored = TextUtils.getTextContentFromURL(URI.create(Server.getHost() + "CREATE/projects/yard/manikins/manikins.txt").toURL().openConnection());
        assertEquals(structure.trim(), stored.trim());
    }
}
