package no.zenriro.hvrc.vreng.project;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import no.zenriro.hvrc.utils.file.FileUtils;

/**
 * A relative path suitable as base in an archive. Also contains type for
 * determining represented file's "content type".
 * 
 * RelativePath is also used in drag'n'drops. Transfer data is "itself", can be
 * retrieved from dataflavor application/x-java-jvm-local-objectref.
 */
public class RelativePath implements Transferable {
  private final String relativePath; // Path representation (path/file.ext).
  private final FileType fileType; // File type
  private static DataFlavor flavor = null;

  public static DataFlavor getFlavor() {
    // Created lazily under the class lock. If creation fails, flavor stays null and the next call
    // tries again.
    synchronized (RelativePath.class) {
      if (flavor == null) {
        try {
          flavor = new DataFlavor("application/x-java-jvm-local-objectref"
                  + ";class=\""
                  + RelativePath.class.getName() + "\"");
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    return flavor;
  }

  /**
   * Creates a relative path from a String. Backslash are replaced with forward
   * slashes, heading as well as trailing slashes are removed. If relativePath
   * is a URL (contains ':'), it is kept unchanged.
   * 
   * @param relativePath path (on format path/file.ext).
   * @param fileType file type.
   */
  public RelativePath(String relativePath, FileType fileType) {
    // Any ':' counts as a URL, so e.g. "C:\a\b" is kept unchanged. A null path throws
    // NullPointerException.
    if (!isURL(relativePath)) {
      // E.g. " \a\b\ " becomes "a/b".
      relativePath = relativePath.trim().replace("\\", "/");
      while (relativePath.startsWith("/")) {
        relativePath = relativePath.substring(1);
      }
      while (relativePath.endsWith("/")) {
        relativePath = relativePath.substring(0, relativePath.length() - 1);
      }
    }
    this.relativePath = relativePath;
    this.fileType = fileType;
  }

  public boolean isURL() {
    return isURL(relativePath);
  }

  private boolean isURL(String path) {
    return path.contains(":");
  }

  /**
   * Returns a new instance with new relativePath, but the same file type as
   * this.
   */
  public RelativePath changePath(String newRelativePath) {
    return new RelativePath(newRelativePath, fileType);
  }

  /**
   * Returns a new instance with the same path as this, but with new extenstion
   * and FileType.
   * 
   * @param newExtension new extension.
   * @param newFileType new file type.
   * @see no.zenriro.hvrc.utils.file.FileUtils#toNewExtension
   */
  public RelativePath changeExtension(String newExtension, FileType newFileType) {
    String newRelativePath = FileUtils.toNewExtension(relativePath,
            newExtension);
    return new RelativePath(newRelativePath, newFileType);
  }

  /**
   * Returns the relative path.
   */
  public String getRelativePath() {
    return relativePath;
  }

  /**
   * Returns the FileType.
   */
  public FileType getFileType() {
    return fileType;
  }

  /**
   * Returns the parent RelativePath. If there is no parent (this path is ""
   * or "file.ext"), an empty path with the same file type is returned.
   */
  public RelativePath getParent() {
    String result = "";
    // E.g. "a/b/c.x" gives "a/b"; "c.x" and "" both give "".
    int pos = relativePath.lastIndexOf("/");
    if (pos != -1) {
      result = relativePath.substring(0, pos);
    }
    // The parent keeps this path's file type, even though it names a folder.
    return changePath(result);
  }

  /**
   * Returns a list of parent RelativePaths. The list is reverse, that is the
   * first element is the empty top level path (which has itself for parent!).
   */
  public List<RelativePath> getParents() {
    List<RelativePath> result = new ArrayList<RelativePath>();
    // The loop ends only because the empty path is its own parent; getParent never returns null.
    // E.g. "a/b/c.x" gives ["", "a", "a/b"].
    for (RelativePath relPath = getParent(); relPath != null;) {
      result.add(relPath);
      RelativePath oldRelPath = relPath;
      relPath = relPath.getParent();
      if (relPath.equals(oldRelPath)) {
        break;
      }
    }
    Collections.reverse(result);
    return result;
  }

  /**
   * Returns the name of the relativePath.
   */
  public String getName() {
    String result = relativePath;
    int pos = result.lastIndexOf("/");
    // E.g. "a/b/c.x" gives "c.x".
    if (pos != -1) {
      result = result.substring(pos + 1);
    }
    return result;
  }

  /**
   * Returns the name of the relativePath without its extension and dot.
   */
  public String getNameWithoutExtension() {
    return FileUtils.removeExt(getName());
  }

  /**
   * Returns the extension (case sensitive) of the RelativePath (empty if
   * none). The extension doesn't contain the dot.
   */
  public String getExtension() {
    return FileUtils.getExtensionKeepCase(getName());
  }

  /**
   * Returns true if the relativePath is empty.
   */
  public boolean isEmpty() {
    return relativePath.isEmpty();
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof RelativePath)) {
      return false;
    }
    RelativePath oRelPath = (RelativePath) o;
    // Only the path string counts and the file type is ignored, so paths differing only in type
    // are equal and share one hash slot. hashCode must stay consistent with this.
    return relativePath.equals((oRelPath).relativePath);
  }

  @Override
  public int hashCode() {
    return relativePath.hashCode();
  }

  // Transferable interface
  public DataFlavor[] getTransferDataFlavors() {
    return new DataFlavor[] { getFlavor() };
  }

  public boolean isDataFlavorSupported(DataFlavor fl) {
    // Any flavor whose representation class is exactly RelativePath is accepted, not only
    // getFlavor. Subclasses do not match.
    return fl.getRepresentationClass() == this.getClass();
  }

  public Object getTransferData(DataFlavor fl)
          throws UnsupportedFlavorException, IOException {
    if (isDataFlavorSupported(fl)) {
      // Hands out this instance itself; its fields are final.
      return this;
    }
    throw new UnsupportedFlavorException(fl);
  }

  @Override
  public String toString() {
    return relativePath;
  }
}
