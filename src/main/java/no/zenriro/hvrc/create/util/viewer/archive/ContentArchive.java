/*
 * Keeps an ordered list of archives and resolves through it. toURL asks each archive in insertion
 * order and returns the first non-null URL. toScheme and removeScheme consult only archives that
 * are BlockingSchemeToUrlArchive, and again the first match wins. Input that no archive claims
 * comes back unchanged, or as null from toURL.
 */
package no.zenriro.hvrc.create.util.viewer.archive;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.vreng.project.Archive;
import no.zenriro.hvrc.vreng.project.BlockingSchemeToUrlArchive;
import no.zenriro.hvrc.vreng.project.RelativePath;

/**
 * Resolves paths against the added archives in the order they were added;
 * the first archive giving a result wins.
 */
public class ContentArchive implements ArchiveLoader {
	private static final Logger log = Logger.getLogger(ContentArchive.class
			.getName());

	/**
	 * Order matters: an archive added earlier shadows later ones in every lookup, and adding the
	 * same archive twice keeps both entries.
	 */
	private final List<Archive> archives = new ArrayList<Archive>();

	@Override
	public void addArchive(Archive archive) {
		log.log(Level.FINE, "Add archive {0}", archive);
		archives.add(archive);
	}

	@Override
	public void removeArchives() {
		log.log(Level.FINE, "Remove archives");
		archives.clear();
	}

	@Override
	public URL toURL(RelativePath relativePath) {
		for (Archive archive : archives) {
			URL url = archive.toURL(relativePath);
			if (url != null) {
				return url;
			}
		}
		return null;
	}

	@Override
	public String toScheme(String sourceReference) {
		for (Archive archive : archives) {
			if (archive instanceof BlockingSchemeToUrlArchive) {
				BlockingSchemeToUrlArchive archieve = (BlockingSchemeToUrlArchive) archive;
				if (archieve.isPathInArchive(sourceReference)) {
					return archieve.toScheme(sourceReference);
				}
			}
		}
		return sourceReference;
	}

	@Override
	public String removeScheme(String path) {
		for (Archive archive : archives) {
			if (archive instanceof BlockingSchemeToUrlArchive) {
				String name = ((BlockingSchemeToUrlArchive) archive)
						.getSchemeName();
				// A plain prefix test on the scheme name; with a name of "a:", the path "a:x/y"
				// becomes "x/y".
				if (path.startsWith(name)) {
					return path.substring(name.length(), path.length());
				}
			}
		}
		return path;
	}

	/**
	 * Returns a copy, so callers cannot change the lookup order or contents.
	 */
	public List<Archive> getArchives() {
		ArrayList<Archive> clone = new ArrayList<Archive>();
		clone.addAll(archives);
		return clone;
	}
}
