/*
 * Drives the LOD Tool window from the test thread while Swing runs the window and its dialogs on
 * the event thread. Menu items and buttons are clicked later on the event thread, so a modal
 * dialog they open does not block the test. The test then polls every showing window for the
 * dialog's components and fills them in, waiting up to two minutes in 100 ms steps. The sphere and
 * the face counter come from the command-line test, so both tools work on the same model.
 */
package no.zenriro.hvrc.lodtool.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import no.zenriro.hvrc.lodtool.CLLODToolTest;
import no.zenriro.hvrc.lodtool.LODTool;
import no.zenriro.hvrc.lodtool.util.ProjectTableRow;

/** The LOD Tool window, driven through its menus and dialogs as a user would. */
class LODToolGUITest {

    /**
     * Set by each test and disposed on the event thread in that test's finally block.
     */
    private LODToolGUI gui;

    /**
     * Searches depth first, returning the first match in child order; a container that does not
     * match is still searched.
     */
    private static <T extends Component> T find(Container c, Class<T> type, Predicate<T> test) {
        for (Component x : c.getComponents()) {
            if (type.isInstance(x) && test.test(type.cast(x)))
                return type.cast(x);
            T found = x instanceof Container ? find((Container) x, type, test) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    /** Waits for a shown window holding such a component. */
    private static <T extends Component> T await(Class<T> type, Predicate<T> test) throws Exception {
        // 1200 tries of 100 ms give up after two minutes, and each try looks through every showing
        // window, dialogs included.
        for (int i = 0; i < 1200; i++) {
            for (Window w : Window.getWindows()) {
                T found = w.isShowing() ? find(w, type, test) : null;
                if (found != null)
                    return found;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    private static void until(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++)
            Thread.sleep(100);
        // Checked once more, so a timeout fails here instead of returning quietly.
        assertTrue(done.getAsBoolean());
    }

    private static AbstractButton button(String text) throws Exception {
        // Only an enabled button with exactly this text matches, so the wait also covers a button
        // that is still greyed out.
        return await(AbstractButton.class, b -> b.getText().equals(text) && b.isEnabled());
    }

    /** Opens a menu, which sets which of its items are enabled, then chooses the item later. */
    private void menu(int index, String item) throws Exception {
        JMenu menu = gui.getJMenuBar().getMenu(index);
        JMenuItem[] chosen = new JMenuItem[1];
        SwingUtilities.invokeAndWait(() -> {
            // Opening the menu runs its listeners, and clearing the selection path closes it again
            // before the item is clicked.
            menu.doClick(0);
            for (Component c : menu.getMenuComponents())
                if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(item))
                    chosen[0] = (JMenuItem) c;
            MenuSelectionManager.defaultManager().clearSelectedPath();
        });
        // Fails if the item is disabled; an item text that is not in the menu leaves chosen[0]
        // null, and this line then throws.
        assertTrue(chosen[0].isEnabled(), item);
        click(chosen[0]);
    }

    private static void choose(File file) throws Exception {
        // Any file chooser matches, so only one may be showing at a time.
        JFileChooser chooser = await(JFileChooser.class, c -> true);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    private static void click(AbstractButton button) {
        // This uses invokeLater and not invokeAndWait, because a click that opens a modal dialog
        // does not return until the dialog closes, and the test must keep running to answer it.
        SwingUtilities.invokeLater(() -> button.doClick(0));
    }

    @Test
    void generatesLevelsWithChosenReductionThenSavesReopensAndExportsTheProject(@TempDir Path dir) throws Exception {
        File model = CLLODToolTest.writeModel(dir.toFile());
        LODTool tool = new LODTool();
        gui = new LODToolGUI(tool);
        SwingUtilities.invokeAndWait(gui::show);
        try {
            menu(0, "New Project...");
            choose(model);
            // One row for the chosen model, once it has loaded.
            until(() -> gui.projectPanel.getNumberRows() == 1);

            // two levels reduced with the panel's values, 30 percent of the edges instead of 20
            SwingUtilities.invokeAndWait(() -> gui.reduce.getRow(0).setValue(0, Integer.valueOf(30)));
            menu(3, "Automatically Generate Levels");
            AbstractButton generate = button("Generate");
            // The dialog is reached through its Generate button, which is the only part of it
            // found so far.
            LODToolAutoDialog dialog = (LODToolAutoDialog) SwingUtilities.getWindowAncestor(generate);
            SwingUtilities.invokeAndWait(() -> dialog.setNumberLevels(2));
            click(button("Use selected reduction parameters"));
            click(generate);
            click(button("OK"));
            // Five rows: the model, two levels, and then a boundary box and an empty node, as rows
            // 3 and 4 show further down.
            until(() -> gui.projectPanel.getNumberRows() == 5);
            long faces1 = CLLODToolTest.faces(dir.resolve("model_1.wrl"));
            assertTrue(CLLODToolTest.faces(model.toPath()) > faces1 && faces1 > CLLODToolTest.faces(dir.resolve("model_2.wrl")));
            float[] distances = gui.projectPanel.getIncludedDistances();
            assertEquals(4, distances.length, "row 0 has none");
            for (int i = 1; i < distances.length; i++)
                assertTrue(distances[i] > distances[i - 1], "levels farther away one after the other");

            menu(0, "Save Project");
            until(() -> Files.exists(dir.resolve("model.xml")));
            // Keeping the row object lets the wait below tell a reloaded table from the old one.
            ProjectTableRow saved = gui.projectPanel.getRow(2);
            menu(0, "Open Project...");
            choose(dir.resolve("model.xml").toFile());
            // Five rows already exist before the reload, so the new row 2 must also be a different
            // object.
            until(() -> gui.projectPanel.getNumberRows() == 5 && gui.projectPanel.getRow(2) != saved);
            ProjectTableRow level = gui.projectPanel.getRow(2);
            assertEquals(dir.resolve("model_2.wrl").toFile(), level.getFile());
            // Level 2 is made from level 1, not from the original model.
            assertEquals(dir.resolve("model_1.wrl").toFile(), level.getOrigFile());
            // The 30 set on the reduce panel comes back in the reopened level's values.
            assertEquals(Integer.valueOf(30), level.getValues()[0][1]);
            assertTrue(gui.projectPanel.getRow(3).isBoundaryBox() && gui.projectPanel.getRow(4).isEmpty());
            // Row 0 has no distance, so distances[2] belongs to row 3; the box keeps its distance
            // through save and open.
            assertEquals(distances[2], gui.projectPanel.getRow(3).getDistance(), 1e-4f);

            menu(0, "Export LODed Model...");
            choose(dir.resolve("model_lod.wrl").toFile());
            until(() -> Files.exists(dir.resolve("model_lod.wrl")));
            String lod = Files.readString(dir.resolve("model_lod.wrl"));
            assertTrue(lod.contains("url \"model_2.wrl\"") && lod.contains("geometry Box"), lod);
        } finally {
            SwingUtilities.invokeAndWait(gui::dispose);
        }
    }

    @Test
    void removingTheEmptyNodeAsksToSaveOnceBeforeOpeningAProject(@TempDir Path dir) throws Exception {
        File model = CLLODToolTest.writeModel(dir.toFile());
        gui = new LODToolGUI(new LODTool());
        SwingUtilities.invokeAndWait(gui::show);
        try {
            menu(0, "New Project...");
            choose(model);
            until(() -> gui.projectPanel.getNumberRows() == 1);
            // Adding the box and then the empty node gives three rows, which is the state that
            // gets saved.
            menu(3, "Use Boundary Box");
            menu(3, "Use Empty Node");
            menu(0, "Save Project");
            until(() -> Files.exists(dir.resolve("model.xml")));
            // Choosing it again removes the empty node, which leaves two rows and unsaved changes.
            menu(3, "Use Empty Node");
            until(() -> gui.projectPanel.getNumberRows() == 2);
            menu(0, "Open Project...");
            // Only one No is answered, so the file chooser must follow the first prompt.
            click(await(AbstractButton.class, b -> "No".equals(b.getText())));
            choose(dir.resolve("model.xml").toFile());
            // Three rows again means the saved project with its empty node was loaded, not the
            // two-row state.
            until(() -> gui.projectPanel.getNumberRows() == 3);
        } finally {
            SwingUtilities.invokeAndWait(gui::dispose);
        }
    }
}
