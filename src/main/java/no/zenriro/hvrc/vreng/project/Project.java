package no.zenriro.hvrc.vreng.project;

import java.awt.Frame;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;

import no.zenriro.hvrc.database.modeldb.FileOrganizer;
import no.zenriro.hvrc.utils.file.FileUtils;
import no.zenriro.hvrc.utils.progress.Progress;
import no.zenriro.hvrc.utils.util.NetUtils;
import no.zenriro.hvrc.vreng.VREngineI18N;
import no.zenriro.hvrc.vreng.application.Application;
import no.zenriro.hvrc.vreng.io.FileUtil;

/**
 * Manages a set of Archive instances.
 * 
 */
public class Project implements Cloneable {
  private RelativePath projectFilePath; // Current project (zip)file
  private File projectFolder; // Current project "project folder", null if no projectfile
  private Progress progress;

  private Archive projectArchive; // Project folder part of the project

  // This list contains the archives other than the project folder; these are
  // read-only.
  private List<Archive> readOnlyArchives = new ArrayList<Archive>();

  // This list contains project folder archive + readonly archives.
  private List<Archive> allArchives = new ArrayList<Archive>();

  /**
   * Constructor.
   * 
   * @param progress progress to use (null to create a default one).
   * @param file project file or project folder
   * @param files zip files or folders to use as read-only archives.
   */
  public Project(Progress progress, File file, File... files) {
    // Paths that are neither a file nor a directory are skipped, so fewer archives than files may
    // result.
    this(progress, file, createArchivesFromFiles(files));
  }

  public Project(Progress progress, File file, List<Archive> archives) {
    // Runs before setArchives, so projectFilePath is resolved while allArchives holds only the
    // project folder archive.
    setProjectFile(file);
    setArchives(archives);
    // Assigned last. A null argument gets a default Progress, unlike in setProgress.
    this.progress = progress != null ? progress : new Progress();
  }

  /**
   * Changes the current project path. The project folder archive is
   * recreated for the new location. All archives are re-populated.
   */
  public void setProjectFile(File projectFileP) {
    // A directory is still accepted and becomes the project folder itself; only a warning is
    // printed.
    if (projectFileP != null && projectFileP.isDirectory()) {
      System.err.println("Project Warning: project file is a directory " + projectFileP);
    }

    // A regular file yields its parent as project folder. A directory, a missing path or null is
    // used as is, and null leaves no project folder archive.
    if (projectFileP != null && projectFileP.isFile()) {
      projectFolder = projectFileP.getParentFile();
    } else {
      projectFolder = projectFileP;
    }
    projectArchive = (projectFolder != null) ? new FolderArchive(projectFolder) : null;
    // Must come before toRelativePath, which searches allArchives and would otherwise use the
    // previous project folder archive.
    populateAllArchives();
    projectFilePath = toRelativePath(projectFileP, FileType.WORLD);
  }

  /**
   * "Populates" the allArchives field from project folder archive and
   * readOnlyArchives.
   */
  private void populateAllArchives() {
    // Invariant: the project folder archive, when present, comes first, so every first-match
    // lookup prefers it over read-only archives.
    allArchives.clear();
    if (projectArchive != null)
      allArchives.add(projectArchive);
    allArchives.addAll(readOnlyArchives);
  }

  /**
   * Returns the project file of this project (null if no project file).
   */
  public File getProjectFile() {
    // A null path resolves to the project folder, so this is null only when there is no project
    // folder either.
    return toFile(projectFilePath);
  }

  /**
   * Returns the current project file folder (null if no project file).
   */
  public File getProjectFolder() {
    return projectFolder;
  }

  /**
   * Returns the project file.
   */
  public RelativePath getProjectFilePath() {
    return projectFilePath;
  }

  /**
   * Sets the current projectfile path.
   */
  public void setProjectFilePath(RelativePath projectFilePathP) {
    // An unresolvable path is reported but still stored.
    if (!isFile(projectFilePathP)) {
      System.err.println("Project.setProjectFilePath" + " ERROR: path don't point to file.");
    }
    this.projectFilePath = projectFilePathP;
  }

  /**
   * Creates a list of archive representations from a list of given files (zip /
   * directory).
   * 
   * @param files files to create zip/directory reps of.
   * @return a list of zip/folder archive represenations.
   */
  public static List<Archive> createArchivesFromFiles(File... files) {
    List<Archive> archives = new ArrayList<Archive>();
    // A null element throws NullPointerException.
    for (File file : files) {
      if (file.isFile()) {
        archives.add(new ZipArchive(file));
      } else if (file.isDirectory()) {
        archives.add(new FolderArchive(file));
      } else {
        System.err.println(Project.class.getSimpleName() + ".createArchivesFromFiles: " + file
            + " is not a file or directory");
      }
    }
    return archives;
  }

  /**
   * Returns a *copy* of the list of read-only archives.
   */
  public List<Archive> getArchives() {
    // Callers must change the list through setArchives, since that also rebuilds allArchives.
    return new ArrayList<Archive>(readOnlyArchives);
  }

  /**
   * Sets the given archives as read-only archives, not counting the project
   * folder archive; duplicate archives are removed.
   */
  public final void setArchives(List<Archive> archives) {
    readOnlyArchives.clear();
    // Ensures that no duplicate archives
    archives = new ArrayList<Archive>(new LinkedHashSet<Archive>(archives));
    readOnlyArchives.addAll(archives);
    populateAllArchives();
  }

  public void setProgress(Progress progress) {
    // Unlike the constructor, null is stored as is.
    this.progress = progress;
  }

  public Progress getProgress() {
    return progress;
  }

  /**
   * Returns true if the given project file is in the project folder tree of
   * this project.
   */
  public boolean isInProject(File resource) {
    return FileUtils.isParentOfChild(getProjectFolder(), resource);
  }

  /**
   * Resolves a relativePath incontext of all archives. Heuristics: first return
   * non null result. Falls back to a file in the project folder.
   * 
   * @return file, or null if non found.
   */
  public File toFile(RelativePath relativePath) {
    // A null or empty path means the project folder itself.
    if (relativePath == null || relativePath.isEmpty()) {
      return getProjectFolder();
    }

    for (Archive arc : allArchives) {
      File file = arc.toFile(relativePath);
      if (file != null) {
        return file;
      }
    }

    // The fallback builds a path that need not exist, so callers can use it as a write target.
    // E.g. "textures/a.png" gives <projectFolder>/textures/a.png.
    return getProjectFolder() == null ? null : new File(getProjectFolder(), relativePath
        .getRelativePath());
  }

  /**
   * Resolves a relativePath incontext of all archives.
   * 
   * @return all non null files found, possibly an empty list.
   */
  public List<File> toFiles(RelativePath relativePath) {
    // There is no project folder fallback here. Archives without local files, zip and scheme, add
    // nothing.
    List<File> result = new ArrayList<File>();
    for (Archive arc : allArchives) {
      File file = arc.toFile(relativePath);
      if (file != null) {
        result.add(file);
      }
    }
    return result;
  }

  /**
   * Resolves a relativePath incontext of all archives. Heuristics: first return
   * non null result.
   * 
   * @return url, or null if non found.
   */
  public URL toURL(RelativePath path) {
    for (Archive arc : allArchives) {
      URL url = arc.toURL(path);
      if (url != null) {
        return url;
      }
    }
    return null;
  }

  /**
   * @see NetUtils#getBase
   */
  public URL toBaseURL(RelativePath relativePath) {
    return NetUtils.getBase(toURL(relativePath));
  }

  /**
   * Returns an inputstream for this path. Null is returned if stream can't be
   * retrieved.
   */
  public InputStream toStream(RelativePath path) {
    // An exception from any archive ends the search, so later archives are not tried.
    try {
      for (Archive arc : allArchives) {
        InputStream is = arc.toStream(path);
        if (is != null) {
          return is;
        }
      }
    } catch (Exception e) {
      // Any failure is reported as no stream
    }

    return null;
  }

  /**
   * Returns the RelativePath representation of the given file or null if not
   * found.
   */
  public RelativePath toRelativePath(File file, FileType fileTypeToSet) {
    // ZipArchive and SchemeToUrlArchive always return null, so only folder archives can resolve a
    // file.
    for (Archive arc : allArchives) {
      RelativePath rp = arc.toRelativePath(file, fileTypeToSet);
      if (rp != null) {
        return rp;
      }
    }
    return null;
  }

  /**
   * Imports a VRML file to the project folder.
   * 
   * @return The new RelativePath, or null on failure.
   */
  public RelativePath importVrml(File file) {
    return importVrmlTo(file, getProjectFolder());
  }

  /**
   * Imports a VRML file to the given destFolder.
   * 
   * @param file VRML file to import
   * @param destFolder Destination of resulting imported local VRML file.
   * @return The new RelativePath, or null on failure.
   */
  public RelativePath importVrmlTo(File file, File destFolder) {
    // destFolder must be non-null. importVrml passes the project folder, which is null without a
    // project file.
    destFolder.mkdirs();

    // Both paths are passed on as strings with forward slashes.
    String modelName = file.getAbsolutePath().replace('\\', '/');
    String destPath = destFolder.getAbsolutePath().replace('\\', '/');
    FileOrganizer fopr = new FileOrganizer();
    if (!fopr.organizeVRMLFile(modelName, destPath)) {
      // processing failed, do nothing
      return null;
    }
    // Construct new relative path for the VRML-file of the imported object,
    // which is placed in a folder named after the file
    String relPath = FileUtils.removeExt(file.getName()) + "/" + file.getName();
    // E.g. importing chair.wrl into dest gives dest/chair/chair.wrl.
    File newFile = new File(destFolder, relPath);
    // Null if dest lies outside every folder archive of this project.
    return toRelativePath(newFile, FileType.MODEL);
  }

  /** Wrapper to import different file types to the project. */
  public RelativePath importFile(Application application, File importFile, FileType fileType) {

    if (getProjectFolder() == null) {
      JOptionPane
          .showMessageDialog(application.getFrame(), VREngineI18N.get("Can_not_import"));
      return null;
    }

    // Check wheter the file is already in the project.
    RelativePath resultRelPath = toRelativePath(importFile, fileType);
    // A file already reachable through an archive is returned without copying.
    if (resultRelPath != null) {
      return resultRelPath;
    }

    String destFolder = fileType.getDefaultFolder();
    // E.g. default folder "textures" gives <projectFolder>/textures/<name>. An empty one puts the
    // file directly in the project folder.
    if (!destFolder.isEmpty()) {
      destFolder = File.separator + destFolder;
    }

    // VRML to project using fileOrganizer.
    if (fileType == FileType.MODEL) {
      return importVrmlTo(importFile, new File(getProjectFolder() + destFolder));
    }

    // Other files imported plain to project.
    File toFile = new File(getProjectFolder() + destFolder + File.separator
        + importFile.getName());
    RelativePath oldPath = toRelativePath(toFile, fileType);

    // An existing target is not overwritten without asking: the user picks another path, and
    // cancelling returns null with nothing copied.
    if (toFile.exists()) {
      RelativePath newPath = ProjectFileChooser.save(application, oldPath);
      if (newPath == null) {
        return null;
      }
      // The chosen path resolves with the project folder first and may name a file that does not
      // exist yet.
      toFile = toFile(newPath);
    }

    FileUtil.copyFile(importFile, toFile);
    return toRelativePath(toFile, fileType);
  }

  /**
   * Lists the entries in all archives under specified path.
   * 
   * @param parent folder to list files in.
   * @return an array of RelativePaths of all entries
   */
  public RelativePath[] listFiles(RelativePath parent) {
    // Entries present in several archives merge into one. RelativePath equality ignores the file
    // type, and the result order is unspecified.
    Set<RelativePath> result = new HashSet<RelativePath>();
    for (Archive archive : allArchives) {
      result.addAll(archive.listFiles(parent));
    }
    return result.toArray(new RelativePath[result.size()]);
  }

  /**
   * Tests whether path represents a directory in one or more of the contained
   * archives.
   * 
   * @param path to check
   * @return true if a directory, false otherwise
   */
  public boolean isDirectory(RelativePath path) {
    for (Archive archive : allArchives) {
      if (archive.isDirectory(path)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Tests whether path represents a file in one or more of the contained
   * archives.
   * 
   * @param path to check
   * @return true if a file, false otherwise
   */
  public boolean isFile(RelativePath path) {
    for (Archive archive : allArchives) {
      if (archive.isFile(path)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks if the file exists in one of the contained read-only archives.
   * 
   * @param path of resource to test for
   * @return true if resource exists in an archive, false otherwise
   */
  public boolean isInArchive(RelativePath path) {
    // The empty path is the project folder itself, so it never counts as archived while a project
    // folder exists. Only read-only archives are checked.
    if (path.isEmpty() && projectFolder != null) {
      return false;
    }
    for (Archive archive : readOnlyArchives) {
      if (archive.exists(path)) {
        return true;
      }
    }
    return false;
  }

  /** Tests wether there's a default app for opening resource at relPath */
  public boolean canOpenWithDefaultApp(RelativePath relPath) {
    // An existing local file wins. A URL is accepted only when the path has an extension.
    // openWithDefaultApp applies the same rules.
    File file = toFile(relPath);
    if (file != null && file.exists()) {
      return true;
    }
    URL url = toURL(relPath);
    if (url != null && !relPath.getExtension().isEmpty()) {
      return true;
    }
    return false;
  }

  /** Opens resource at relPath with default system app */
  public void openWithDefaultApp(RelativePath relPath, Frame parentFrame) {
    File file = toFile(relPath);
    if (file != null && file.exists()) {
      FileUtil.openWithDefaultApp(file, parentFrame);
    } else {
      URL url = toURL(relPath);
      if (url != null && !relPath.getExtension().isEmpty()) {
        FileUtil.openWithDefaultApp(url, parentFrame);
      }
    }
  }

  /**
   * Creates a shallow clone of this project.
   * 
   * NOTE: The current instance and the new instance will share the archive
   * lists!
   */
  public Project cloneProject() {
    try {
      // Because the lists are shared, setArchives or setProjectFile on either instance rewrites
      // allArchives for both.
      return (Project) super.clone();
    } catch (CloneNotSupportedException e) {
      e.printStackTrace();
    }
    // Not reached in practice, since Project implements Cloneable.
    return null;
  }

  public long lastModified(RelativePath path) {
    // Stays 0 when the path resolves to no file; File.lastModified also gives 0 for a missing
    // file.
    long length = 0;
    File file = toFile(path);
    if (file != null) {
      length = file.lastModified();
    }
    return length;
  }

  /** Just a nice toString. */
  @Override
  public String toString() {
    return getClass().getSimpleName() + " at " + projectFolder;
  }

}
