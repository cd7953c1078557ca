package no.zenriro.hvrc.vreng.application;

import java.io.File;
import java.util.prefs.Preferences;

import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.Project;

public class ApplicationPreferences {
  /**
   * Keys are persisted, so renaming one loses values stored under the old key.
   */
  private static final String OPEN_WORLD_PATH_KEY = "openWorldPath2";

  private static final String OPEN_ZIP_PATH_KEY = "openZipPath";
  
  private final Application application;
  private final Preferences prefs;
  
  /**
   * Stores values under the user preference node for the concrete application class's package.
   */
  public ApplicationPreferences(Application application) {
    this(application, Preferences.userNodeForPackage(application.getClass()));
  }
  
  public ApplicationPreferences(Application application, Preferences prefs) {
    this.application = application;
    this.prefs = prefs;
  }
  
  /**
   * The location last stored for opening a world.
   * @return the stored location, or a default folder if it no longer exists.
   */
  public File getOpenWorldFile() {
    return getOpenFile(prefs.get(OPEN_WORLD_PATH_KEY, null), "projects");
  }
  
  /**
   * Resolves a start folder for file dialogs. It tries the stored path if it still exists, else its
   * parent folder, then homeDirectory/defaultFolder (created if missing), then the user's home
   * directory. It never returns null.
   */
  public File getOpenFile(String path, String defaultFolder) {
    File docPath = null;
    if (path != null) {
      docPath = new File(path);
      if (!docPath.exists()) {
        docPath = docPath.getParentFile();
      }
      if (docPath == null || !docPath.exists()) {
        docPath = null;
      }
    }
    
    if (docPath == null) {
      String dataPath = application.getHomeDirectory() + File.separator + defaultFolder;
      docPath = new File(dataPath);
      docPath.mkdirs();
      if (!docPath.exists()) {
        docPath = null;
      }
    }
    
    if (docPath == null) {
      docPath = new File(System.getProperty("user.home"));
    }
    return docPath;
  }
  
  public void setOpenWorldFile(File file) {
    prefs.put(OPEN_WORLD_PATH_KEY, file.getAbsolutePath());
  }
  
  public File getOpenZipFile() {
    return getOpenFile(prefs.get(OPEN_ZIP_PATH_KEY, null), "projects");
  }
  
  public void setOpenZipFile(File file) {
    prefs.put(OPEN_ZIP_PATH_KEY, file.getAbsolutePath());
  }
  
  /**
   * Saving uses the same location as opening a world.
   */
  public File getSaveWorldFile() {
    return getOpenWorldFile();
  }

  public void setSaveWorldFile(File file) {
    setOpenWorldFile(file);
  }

  /**
   * Returns the last path stored for the given file type,
   * forced into the current project folder.
   */
  public String getOpenFilePath(FileType fileType) {
    // Keys are FileType enum names, so renaming a constant orphans its stored path.
    return forceInProject(prefs.get(fileType.name(), null));
  }
  
  public void setOpenFilePath(FileType fileType, String filepath) {
    prefs.put(fileType.name(), forceInProject(filepath));
  }

  /**
   * A null path, or one outside the current project, becomes the project folder's absolute path.
   * Both reads and writes stay inside the project, so a world with a project must exist.
   */
  private String forceInProject(String filepath) {
    Project project = application.getWorld().getProject();
    if (filepath == null || !project.isInProject(new File(filepath))) {
      filepath = project.getProjectFolder().getAbsolutePath();
    }
    return filepath;
  }

  public void put(String key, String value) {
    prefs.put(key, value);
  }
  
  public String get(String key, String defaultValue) {
    return prefs.get(key, defaultValue);
  }
}
