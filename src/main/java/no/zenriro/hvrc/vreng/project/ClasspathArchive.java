/*
 * Serves classpath files from a metadata resource that lists one relative path per line, such as
 * the one ClasspathArchiveJarCreator writes. The constructor reads that list into entries holding
 * each path's resource name. It then derives a directory map from the paths' parents. Lookups,
 * listings and URLs are answered from these two maps alone, and files are never exposed as File
 * objects.
 */
package no.zenriro.hvrc.vreng.project;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.zenriro.hvrc.utils.file.FileUtils;

public class ClasspathArchive implements Archive {

	private String pathToMetadata;
	/**
	 * Only listed files appear here, and directories exist only as keys of dirFiles, so exists is
	 * false for a directory.
	 */
	Map<RelativePath, MyEntry> relativePaths = new HashMap<>();
	Map<RelativePath, List<RelativePath>> dirFiles = new HashMap<>();

	public static void main(String[] args) {
		new ClasspathArchive("/no/zenriro/hvrc/sim/data/classpathArchive.txt");
	}

	public ClasspathArchive(String pathToMetadata) {
		this.pathToMetadata = pathToMetadata;
		try {
			String parent = FileUtils.getParent(pathToMetadata);
			try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream(pathToMetadata), StandardCharsets.UTF_8))) {
				String line = bufferedReader.readLine();
				while (line != null) {
					RelativePath relativePath = new RelativePath(line, FileType.fromFileName(line));
					// The resource name is the metadata file's parent plus the line with
					// backslashes turned into slashes. This matches the entry names the jar
					// creator writes under the same parent.
					relativePaths.put(relativePath, new MyEntry(relativePath, parent + line.replace("\\", "/"), false));
					line = bufferedReader.readLine();
				}
			}
			dirFiles = createDirFiles(relativePaths.keySet());
		} catch (Exception e) {
			// A missing metadata resource or a read error is only printed, leaving the paths read
			// so far and no directory map.
			e.printStackTrace();
		}
	}

	private static Map<RelativePath, List<RelativePath>> createDirFiles(Collection<RelativePath> relativePaths) {
		List<RelativePath> source = new ArrayList<RelativePath>(relativePaths);
		Map<RelativePath, List<RelativePath>> dirFiles = new HashMap<>();
		// Works as a stack: each path is filed under its parent, and a parent seen for the first
		// time is pushed so it is filed under its own parent. An empty parent ends the chain, so
		// every directory is listed exactly once, as a child of its parent.
		while (!source.isEmpty()) {
			RelativePath sourceTarget = source.remove(source.size() - 1);
			RelativePath parent = sourceTarget.getParent();
			List<RelativePath> childrenInfo = dirFiles.get(parent);
			if (!dirFiles.containsKey(parent)) {
				if (!parent.isEmpty()) {
					source.add(parent);
				}
				childrenInfo = new ArrayList<>();
				dirFiles.put(parent, childrenInfo);
			}
			childrenInfo.add(sourceTarget);
		}
		return dirFiles;
	}

	@Override
	public boolean isDirectory(RelativePath dir) {
		return dirFiles.get(dir) != null;
	}

	@Override
	public boolean isFile(RelativePath path) {
		MyEntry myEntry = relativePaths.get(path);
		if (myEntry != null) {
			return !myEntry.isDirectory;
		}
		return false;
	}

	@Override
	public File toFile(RelativePath path) {
		return null;
	}

	@Override
	public boolean exists(RelativePath path) {
		return relativePaths.containsKey(path);
	}

	@Override
	public Set<RelativePath> listFiles(RelativePath path) {
		Set<RelativePath> files = new HashSet<>();
		List<RelativePath> filesInDir = dirFiles.get(path);
		if (filesInDir != null) {
			files.addAll(filesInDir);
		}
		return files;
	}

	@Override
	public RelativePath toRelativePath(File file, FileType type) {
		return null;
	}

	@Override
	public URL toURL(RelativePath path) {
		try {
			MyEntry entry = relativePaths.get(path);
			return entry == null ? null : getClass().getResource(entry.fullPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	class MyEntry {
		private final RelativePath path;
		private final String fullPath;
		private final boolean isDirectory;

		MyEntry(RelativePath path, String fullPath, boolean isDirectory) {
			this.path = path;
			this.fullPath = fullPath;
			this.isDirectory = isDirectory;
		}
	}
}
