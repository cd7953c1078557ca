package no.zenriro.hvrc.vreng.project;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import no.zenriro.hvrc.vreng.VREngineI18N;
import no.zenriro.hvrc.vreng.application.Application;
import no.zenriro.hvrc.vreng.application.ApplicationPreferences;

/**
 * Wrapper around JFileChooser to return RelativePath from open- or save
 * dialog chooser.
 * 
 */
public class ProjectFileChooser {

  /**
   * Opens a chooser for a file of a given type. File must be a child of the
   * current project folder or it will be imported.
   * 
   * @param application the application whose project and preferences are used.
   * @param relPath the fileType of the relPath is used, and the parent folder
   *  is used as suggested starting point.
   * @return a RelativePath from open dialog, or null if user presses cancel.
   */
  public static RelativePath open(Application application, RelativePath relPath) {
    // Any exception is printed and treated like cancel, returning null.
    try {
      ApplicationPreferences preferences = application.getPreferences();
      Project project = application.getWorld().getProject();

      // Opening needs a project folder to import into; save does not check this.
      if (project.getProjectFolder() == null) {
        JOptionPane.showMessageDialog(application.getFrame(), VREngineI18N
                .get("Can_not_open"));
        return null;
      }

      // Find parent folder, fall back to the stored open path
      File parent = project.toFile(relPath.getParent());
      // An empty parent resolves to the project folder. Otherwise this falls back to the path last
      // remembered for this file type.
      if (parent == null || !parent.exists() || !parent.isDirectory()) {
        parent = new File(preferences.getOpenFilePath(relPath.getFileType()));
      }

      // Make a chooser

      JFrame frame = application.getFrame();
      JFileChooser fc = new JFileChooser(parent);
      fc.setFileFilter(relPath.getFileType().getFileFilter());
      if (fc.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION) {
        return null;
      }
      File openFile = fc.getSelectedFile();

      // Resolve the file relative to the project
      RelativePath result = application.getWorld().getProject().toRelativePath(
              openFile,
              relPath.getFileType());
      // The remembered path is updated only for files inside the project.
      if (result != null) {
        preferences.setOpenFilePath(relPath.getFileType(), openFile
                .getAbsolutePath());
        return result;
      }

      // File should be imported into project
      String title = VREngineI18N.get("Error");
      String message = VREngineI18N.get("Files_must_be_inside_project_folder");
      int responseA = JOptionPane.showConfirmDialog(frame, message, title,
              JOptionPane.OK_CANCEL_OPTION);
      // Declining the import returns null, as for cancel.
      if (responseA != JOptionPane.OK_OPTION) {
        return null;
      }
      Project myProject = application.getWorld().getProject();
      // May show a second dialog if a file of the same name already exists, and returns null if
      // that is cancelled.
      result = myProject.importFile(application, openFile, relPath
              .getFileType());
      // Null here also covers a cancelled rename inside importFile.
      if (result == null) {
        String message2 = VREngineI18N.get("Import_failed");
        JOptionPane.showMessageDialog(frame, message2, title,
                JOptionPane.ERROR_MESSAGE);
      }
      return result;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Opens a save dialog for a file of a given type.
   * 
   * @param application the application whose project and preferences are used.
   * @param relPath the fileType of the relPath is used, and the parent folder
   *  is used as suggested starting point.
   * @return a RelativePath from save dialog, or null if user presses cancel or
   *  the file is outside the project.
   */
  public static RelativePath save(Application application, RelativePath relPath) {
    try {
      ApplicationPreferences preferences = application.getPreferences();
      Project project = application.getWorld().getProject();

      // Find parent folder, fall back to the stored open path
      File parent = project.toFile(relPath.getParent());
      if (parent == null || !parent.exists() || !parent.isDirectory()) {
        parent = new File(preferences.getOpenFilePath(relPath.getFileType()));
      }

      // Make a chooser

      JFrame frame = application.getFrame();
      JFileChooser fc = new JFileChooser(parent);
      fc.setFileFilter(relPath.getFileType().getFileFilter());
      if (fc.showSaveDialog(frame) != JFileChooser.APPROVE_OPTION) {
        return null;
      }
      File openFile = fc.getSelectedFile();

      // Resolve the file relative to the project
      RelativePath result = application.getWorld().getProject().toRelativePath(
              openFile,
              relPath.getFileType());

      // A file outside the project gives null without any import, and the remembered path stays
      // unchanged.
      if (result != null) {
        preferences.setOpenFilePath(relPath.getFileType(), openFile
                .getAbsolutePath());
      }
      return result;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }
}
