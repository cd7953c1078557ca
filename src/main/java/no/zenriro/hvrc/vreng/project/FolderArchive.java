/*
 * Maps project-relative paths onto a local folder: toFile resolves a path under the folder and
 * returns null for anything that does not exist, and the other lookups build on it. toRelativePath
 * goes the other way by walking a file's parents up to the folder, and listFiles uses it to turn
 * each child back into a relative path.
 */
package no.zenriro.hvrc.vreng.project;

import java.io.File;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

public class FolderArchive implements Archive {
    public final File folder;
    
    public FolderArchive(File folder) {
        this.folder = folder;
    }

    @Override
    public boolean isDirectory(RelativePath relPath) {
        File file = toFile(relPath);
        if (file != null && file.exists())
        	return file.isDirectory();
        return false;
    }
    
    @Override
    public boolean isFile(RelativePath relPath) {
        File file = toFile(relPath);
        if (file != null && file.exists())
        	return file.isFile();
        return false;
    }

	@Override
    public File toFile(RelativePath projectFileSystemRelativePath) {
        if (projectFileSystemRelativePath == null)
            return null;

        File ret = new File(folder, projectFileSystemRelativePath.getRelativePath());
        return ret.exists() ? ret : null;
    }

    @Override
    public boolean exists(RelativePath path) {
		File file = toFile(path);
        return file != null && file.exists();
    }

    @Override
    public Set<RelativePath> listFiles(RelativePath path) {
        Set<RelativePath> set = new HashSet<>();
        File projectFs;

        // A missing path, or one that is a plain file (File.listFiles then gives null), yields an
        // empty set.
        if ((projectFs = toFile(path)) != null) {
            File children[] = projectFs.listFiles();
            if (children != null) {
                for (File file : children) {
                	RelativePath relPath = toRelativePath(file, FileType.fromFile(file));
                	if (relPath != null) {
                		if (!set.add(relPath))
                			System.err.println("Project.listFiles duplicate file: " + relPath);
                	} else {
                		System.err.println("Project.listFiles null relPath from: " + file);
                	}
                }
            }
        }
        return set;
    }

    /**
     * E.g. folder /p and file /p/models/a.wrl give "models" + File.separator + "a.wrl", and the
     * folder itself gives ""; missing files and files outside the folder give null.
     */
    @Override
    public RelativePath toRelativePath(File file, FileType fileType) {
        String path = "";
        if (file.exists()) {
            File currentFile = file;
            if (!currentFile.isDirectory()) {
                path = currentFile.getName();
                currentFile = currentFile.getParentFile();
            }
            while (currentFile != null) {
                // File.equals compares pathnames, not resolved locations, so file and folder must
                // be given in the same form, both absolute for instance, to match.
                if (currentFile.equals(folder))
                    return new RelativePath(path, fileType);
                if (path.isEmpty())
                    path = currentFile.getName();
                else
                    path = currentFile.getName() + File.separator + path;
                currentFile = currentFile.getParentFile();
            }
        }

        return null;
    }
    
    @Override
    public URL toURL(RelativePath relPath) {
        try {
            File file = toFile(relPath);
            // Only existing, readable files get a file: URL; other paths give null.
            if (file != null && file.exists() && file.canRead())
                return file.toURI().toURL();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Two archives are equal when they wrap equal folder paths, matching hashCode.
     */
    @Override
    public boolean equals(Object other) {
    	if (this == other)
    		return true;
        if (other == null || getClass() != other.getClass())
            return false;
        FolderArchive archive = (FolderArchive) other;
    	return folder.equals(archive.folder);
    }
    
    @Override
    public int hashCode() {
    	return folder.hashCode();
    }

}
