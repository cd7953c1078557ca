package no.zenriro.hvrc.create.util.viewer.archive;

import java.net.URL;

import no.zenriro.hvrc.vreng.project.Archive;
import no.zenriro.hvrc.vreng.project.RelativePath;

/**
 * Resolves relative paths and scheme prefixes through a set of archives.
 */
public interface ArchiveLoader {
	public void addArchive(Archive archive);

	public void removeArchives();

	public URL toURL(RelativePath relativePath);

	public String toScheme(String relativePath);

	public String removeScheme(String relativePath);


	/**
	 * Implemented by components that resolve their paths through an archive loader set on them
	 * from outside.
	 */
	public interface SupportsArchiveLoader {
		public void setArchiveLoader(ArchiveLoader content);
	}
}
