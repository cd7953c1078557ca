/*
 * Builds the tree's right-click menu from scratch on each show call, with open, delete,
 * load-model, show-only-models and refresh items. show stores the editor, tree and clicked path in
 * fields first, then each add method builds its item from them, and the actions read the same
 * fields again when chosen. Items are enabled from the project's state at the moment the menu is
 * built. A load-model import goes into the clicked path's file if it maps to one, otherwise into
 * the project folder.
 */
package no.zenriro.hvrc.vred.ui.pathtree;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import no.zenriro.hvrc.utils.lambda.LambdaAction;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.Project;
import no.zenriro.hvrc.vreng.project.RelativePath;

/**
 * PathTreePopup defines the popup menu for the attached PathTree,
 * by default containing
 * <ul>
 * <li> open
 * <li> delete
 * <li> load VRML model
 * <li> show only models
 * <li> refresh
 * </ul>
 */
public class PathTreePopup implements PathTreePopupPresenter {
    /** the owner editor. */
    protected Editor editor;
    
    /** the tree to which this popup is attached. */
    protected PathTree pathTree;

    /** the path. */ 
    protected RelativePath path;
    
    /**
     * JPopupMenu.
     */
    protected JPopupMenu menu = new JPopupMenu();

    
    /**
     * Shows this popup menu.
     */
    public void show(MouseEvent e, Editor editor, PathTree pathTree, RelativePath path) {
        // These fields must be set before the add calls below, since every item reads them. The
        // path is null when the click did not land on a tree row.
        this.editor = editor;
        this.pathTree = pathTree;
        this.path = path;
        // A new menu is made on each show so items from earlier popups do not pile up.
        menu = new JPopupMenu();
        addOpen();
        addDelete();
        addImport();
        addFilter();
        addRefresh();
        
        menu.show(e.getComponent(), e.getX(), e.getY());
    }
    
    
    /**
     * Adds open menu item.
     */
    public void addOpen() {
        Action openAction = new AbstractAction(VREditorI18N.get("Open")) {
            // Checked once when the menu is built; the action checks this stored flag instead of
            // asking the project again.
            boolean canOpen = pathTree.project.canOpenWithDefaultApp(path);
            
            {
                setEnabled(canOpen);
            }
        
            public void actionPerformed(ActionEvent e) {
                if (canOpen) {
                    pathTree.project.openWithDefaultApp(path, editor.getFrame());
                }
            }
        };
        menu.add(openAction);
    }
    
    
    /**
     * Adds delete menu item.
     */
    public void addDelete() {
        menu.add(new DeleteFileAction(editor,pathTree,path));        
    }

    
    /**
     * Adds load VRML menu item.
     */
    public void addImport() {
        Action importAction = new AbstractAction(VREditorI18N.get("Load_Model")) {
            {
                // Enabled only when the target exists and is a directory, although importVRML
                // itself checks only for null.
                File vrmlDestinationFile = getVrmlDestinationFile(pathTree.project);
                setEnabled((vrmlDestinationFile != null) && 
                             vrmlDestinationFile.exists() &&
                             vrmlDestinationFile.isDirectory());
            }
        
            public void actionPerformed(ActionEvent e) {
                PathTreePopup.this.importVRML();
                // The tree is refreshed even when the chooser was cancelled or the import failed.
                pathTree.refresh();
            }
        };
        menu.add(importAction);
    }
    
    
    /**
     * Adds refresh menu item.
     */
    public void addRefresh() {
        Action refreshAction = new LambdaAction(VREditorI18N.get("Refresh"), 
                () -> pathTree.refresh());
        menu.add(refreshAction);
    }
    
    
    /**
     * Adds filter menu item.
     */
    public void addFilter() {
        final JCheckBoxMenuItem item = new JCheckBoxMenuItem(VREditorI18N.get("Show_Only_Models"));        
        // The checkbox starts ticked when the tree's current filter equals the model type; ticking
        // it sets a model filter and unticking clears the filter to null.
        item.setSelected(FileType.MODEL.equals(pathTree.getFilter()));
        item.addActionListener(e -> 
                pathTree.setFilter(item.isSelected() ? new PathTree.FileTypeFilter(FileType.MODEL) : null));
        menu.add(item);
    }

 
    private void importVRML() {
        final File vrmlDestinationFile = getVrmlDestinationFile(pathTree.project);
        if (vrmlDestinationFile == null) {
            return;
        }
        // The chooser opens at the last model path stored in preferences, and the chosen file's
        // path is saved back for the next import.
        String selectedFile = editor.getPreferences().getOpenFilePath(FileType.MODEL);
        JFileChooser fileChooser = new JFileChooser(selectedFile);
        final JFrame frame = editor.getFrame();

        if (fileChooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
            File dataFile = fileChooser.getSelectedFile();
            editor.getPreferences().setOpenFilePath(FileType.MODEL, dataFile.getAbsolutePath());
            // A null result from importVrmlTo is treated as a failed import.
            if (pathTree.project.importVrmlTo(dataFile, vrmlDestinationFile) == null) {
                JOptionPane.showMessageDialog(frame,
                        VREditorI18N.get("Import_failed"),
                        VREditorI18N.get("Error"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }


    /**
     * Uses the clicked path's file first, falls back to the project folder, and returns null when
     * neither exists.
     */
    private File getVrmlDestinationFile(Project project) {
        File vrmlDestinationFile = project.toFile(path);
        if (vrmlDestinationFile == null) {
            vrmlDestinationFile = project.getProjectFolder();
            if (vrmlDestinationFile == null) {
                // No directory for importation of VRML models
                return null;
            } 
        }
        return vrmlDestinationFile;
    }

    
}
