package no.zenriro.hvrc.vreng.project;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Indexes a zip file to support zip file functions similar to file functions.
 */
public class ZipArchive implements Archive {

  /** The underlying zip file for this archive. */
  public final File archive;

  /** The map of file location to zip entry. */
  private final Map<RelativePath, Entry> zipEntries = new HashMap<RelativePath, Entry>();
  /**
   * The map of entries in a directory, keyed by the directory location.
   */
  private final Map<RelativePath, List<RelativePath>> dirFiles = new HashMap<RelativePath, List<RelativePath>>();

  /**
   * Indexes the archive.
   * 
   * @param archive the file to index.
   */
  public ZipArchive(File archive) {
    this.archive = archive;
    // The zip is read once and closed, and the index stays in memory; later reads go through jar:
    // URLs. If opening fails the constructor still returns with an empty index, so every lookup
    // misses.
    try (ZipFile zipFile = new ZipFile(archive)) {
      Enumeration<? extends ZipEntry> entries = zipFile
              .entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();
        String path = entry.getName();
        // Directory entries get DIRECTORY; other entries get the type derived from the name.
        FileType fileType = entry.isDirectory() ? FileType.DIRECTORY : FileType
                .fromFileName(path);
        // RelativePath drops the trailing slash, so a directory entry "dir/" is keyed as "dir".
        // Top-level entries get the empty path as parent.
        RelativePath relPath = new RelativePath(path, fileType);
        // A repeated entry name replaces the earlier Entry while dirFiles lists it twice;
        // listFiles collapses the duplicate through a set.
        zipEntries.put(relPath, new Entry(archive, entry));
        // The direct parent lists the entry, and every upper folder is listed in its own parent.
        // E.g. a lone "a/b/c.txt" makes both "a/b" and "a" directories.
        for (RelativePath dir : relPath.getParents()) {
          if (!dir.isEmpty()) {
            addToParentDir(new RelativePath(dir.getRelativePath(), FileType.DIRECTORY));
          }
        }
        RelativePath parent = relPath.getParent();
        List<RelativePath> myDirContents = dirFiles.get(parent);
        if (myDirContents == null) {
          myDirContents = new ArrayList<RelativePath>();
          dirFiles.put(parent, myDirContents);
        }
        myDirContents.add(relPath);
      }
    } catch (FileNotFoundException e) {
      System.err.println("ZipArchive file not found: " + archive);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private void addToParentDir(RelativePath dir) {
    RelativePath parent = dir.getParent();
    List<RelativePath> contents = dirFiles.get(parent);
    if (contents == null) {
      contents = new ArrayList<RelativePath>();
      dirFiles.put(parent, contents);
    }
    if (!contents.contains(dir)) {
      contents.add(dir);
    }
  }

  /**
   * Tests weather the given location is a directory.
   * 
   * @param relativePath the location to test.
   * @return True if the location is a directory.
   */
  public boolean isDirectory(RelativePath relativePath) {
    // An explicit but empty directory entry is not a key here, so it reports false.
    return dirFiles.get(relativePath) != null;
  }

  /**
   * Tests weather the given location is a file representing a zip entry.
   * 
   * @param relativePath the location to test.
   * @return True if the location is a zip entry file.
   */
  public boolean isFile(RelativePath relativePath) {
    Entry entry = zipEntries.get(relativePath);
    if (entry != null) {
      return !entry.entry.isDirectory();
    }
    return false;
  }

  /** Always returns null for zip archives. */
  public File toFile(RelativePath relativePath) {
    // Zip entries have no local File; Project.toFile then tries the next archive.
    return null;
  }

  /**
   * Tests whether the resource exists in this zip archive.
   * 
   * @param relativePath resource path location.
   * @return true if the resource exists, false otherwise.
   */
  public boolean exists(RelativePath relativePath) {
    // True for directory entries as well as files.
    return zipEntries.containsKey(relativePath);
  }

  /**
   * Lists files in a certain archive path and returns them.
   * 
   * @param parent path to list files in.
   * @return complete set of all files in the archive path.
   */
  public Set<RelativePath> listFiles(RelativePath parent) {
    Set<RelativePath> result = new HashSet<RelativePath>();
    List<RelativePath> myDirContents = dirFiles.get(parent);
    if (myDirContents != null) {
      result.addAll(myDirContents);
    }
    return result;
  }

  /** Always returns null. */
  public RelativePath toRelativePath(File file, FileType typeHint) {
    return null;
  }

  /**
   * 
   * @param path relative path to convert to a URL.
   * @return URL in format jar:file:/path/to/file!/file
   * @see Archive
   */
  public URL toURL(RelativePath path) {
    try {
      Entry entry = zipEntries.get(path);
      if (entry == null) {
        return null;
      }
      // Uses the percent-encoded entry name. E.g. /p/lib.zip with entry "m/a.wrl" gives
      // jar:file:/p/lib.zip!/m/a.wrl.
      String urlPath = "jar:" + entry.file.getAbsoluteFile().toURI() + "!/"
              + new URI(null, null, entry.entry.getName(), null).getRawPath();
      return new URL(urlPath);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    ZipArchive that = (ZipArchive) o;

    // Equality and hash depend only on the zip File, which lets Project.setArchives drop a second
    // archive for the same path.
    if (!archive.equals(that.archive)) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    int result = archive.hashCode();
    return result;
  }

  /** Internal helper combining a zip file and zip entry. */
  static class Entry {
    File file;
    ZipEntry entry;

    Entry(File file, ZipEntry entry) {
      this.file = file;
      this.entry = entry;
    }
  }

}
