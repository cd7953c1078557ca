package no.zenriro.hvrc.vred.ui;

import java.awt.BorderLayout;
import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.project.Project;
import no.zenriro.hvrc.vreng.project.RelativePath;

/**
 * Utillity class to check if moving a world file will break the references to the resources used.
 * <p/>
 * <p/>
 */
public class PathBreakChecker {

    /**
     * Returns a set if the file is moved, and the references are not translatable to the new location. This is
     * typically a rare case, where the project folder is e.g. c:\projects\project
     * and the file is moved to a different folder e.g. c:\homes\somebody\documents.
     *
     * @param editor editor to get world from
     * @param newFile move world to this file
     * @return list of broken paths.
     */
    public static Set<RelativePath> getBrokenPaths(Editor editor, File newFile) {
        // An empty set means no path breaks.
        Set<RelativePath> brokenPaths = new HashSet<>();

        World world = editor.getWorld();
        Project project = world.getProject();
        File currentProjectFolder = project.getProjectFolder();
        // The folders are compared with File.equals, which compares pathnames, so two spellings of
        // the same folder count as different.
        File currentDirFolder = newFile.getParentFile();

        // If there is no project folder, or the new parent is the project folder, there is no risk that the resources are not translated
        if (currentProjectFolder == null || currentProjectFolder.equals(currentDirFolder))
            return brokenPaths;

        // Create a project relative to the new file for checking of files exist.
        Project checkProject = new Project(project.getProgress(), newFile, project.getArchives());

        // Each RelativePath property found in the world is resolved against a project rooted at
        // newFile. The raw List cast only retypes the result of properties().
        for (Property property : (List<Property>) (List) world.search(null, RelativePath.class).properties()) {
            RelativePath relativePath = (RelativePath) property.get();
            // check if the file exists in the new location

            if (!checkProject.isFile(relativePath)) {
                // The set holds one entry for all paths that RelativePath's equals treats as the
                // same.
                brokenPaths.add(relativePath);
            }
        }

        return brokenPaths;
    }

    /**
     * Gets a list of all paths from the file that are broken if the file is moved, and asks the user if he wants to move anyway.
     * Returns true if the file should be moved, and false if not.
     *
     * @param editor editor to get world from
     * @param newFile move world to this file
     * @return true if the file should be moved.
     */
    public static boolean askIfUserWantsToSave(Editor editor, File newFile) {
        // No dialog is shown when nothing breaks.
        Set<RelativePath> brokenPaths = getBrokenPaths(editor, newFile);

        if (brokenPaths.size() == 0)    // if not broken paths, exit fast with true
            return true;

        JLabel informLabel = new JLabel(VREditorI18N.get("Resources_will_break"));
        // Items appear in HashSet iteration order, not sorted.
        JList<Object> jList = new JList<>(brokenPaths.toArray());
        JScrollPane scrollPane = new JScrollPane(jList);

        JLabel questionLabel = new JLabel(VREditorI18N.get("Do_you_want_to_contine"));

        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout(5, 5));
        panel.add(informLabel, BorderLayout.NORTH);
        panel.add(scrollPane, BorderLayout.CENTER);
        panel.add(questionLabel, BorderLayout.SOUTH);

        // The dialog is modal and parented to the editor frame.
        int ret = JOptionPane.showConfirmDialog(editor.getFrame(), panel, VREditorI18N.get("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        // Choosing No and closing the dialog both give false.
        return ret == JOptionPane.YES_OPTION;
    }

}
