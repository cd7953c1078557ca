package no.zenriro.hvrc.vreng.project;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Set;

/**
 * Maps project-relative paths to files, URLs and listings. An operation an implementation does not
 * support returns null, false or an empty set.
 */
public interface Archive {

	public boolean isDirectory(RelativePath folder);

	public boolean isFile(RelativePath folder);

	public File toFile(RelativePath path);

	public Set<RelativePath> listFiles(RelativePath folder);

	public RelativePath toRelativePath(File file, FileType type);

	/**
	 * Returns null when the path cannot be resolved here. toStream relies on this to return null
	 * instead of throwing.
	 */
	public URL toURL(RelativePath path);

	/**
	 * Opens a stream to the given path, or returns null if it has no URL in this archive.
	 */
	public default InputStream toStream(RelativePath path)
			throws IOException {
		URL url = toURL(path);
		if (url != null) {
			return url.openStream();
		} else {
			return null;
		}
	}

	public boolean exists(RelativePath filePath);

}
