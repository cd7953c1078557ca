/*
 * Builds a jar from a temporary source folder and checks it in two ways. ZipFile reads the file
 * list and each listed entry. ZipArchive lists and opens an entry when the jar's folder name holds
 * a '#' and the file name holds a space.
 */
package no.zenriro.hvrc.vreng.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jar lists every file but CVS folders, each stored beside the list where ClasspathArchive looks for it. */
class ClasspathArchiveJarCreatorTest {

	@Test
	void listedFilesSitUnderTheMetadataFolder(@TempDir Path dir) throws Exception {
		Path src = Files.createDirectories(dir.resolve("src/models/sub"));
		Files.writeString(src.resolve("a.wrl"), "a");
		Files.writeString(dir.resolve("src/readme.txt"), "b");
		// A file inside a CVS folder, which must be left out of both the list and the jar.
		Files.writeString(Files.createDirectories(dir.resolve("src/models/CVS")).resolve("Entries"), "c");
		Path jar = dir.resolve("out.jar");

		ClasspathArchiveJarCreator.main(new String[] { "-sourceFolder", dir.resolve("src").toString(),
				"-destinationJar", jar.toString(), "-metadataPath", "data/project/files.txt" });

		try (ZipFile zip = new ZipFile(jar.toFile())) {
			String list = new String(zip.getInputStream(zip.getEntry("data/project/files.txt")).readAllBytes(), "UTF-8");
			// A set makes the check independent of the order in which files are listed.
			Set<String> lines = new TreeSet<>(Arrays.asList(list.split("\n")));
			assertEquals(Set.of("models/sub/a.wrl", "readme.txt"), lines);
			for (String line : lines) {
				// Each listed path is stored under the list's own folder, data/project/.
				assertNotNull(zip.getEntry("data/project/" + line), line);
			}
			// Three entries: the list and the two files, with no CVS file and no separate folder
			// entries.
			assertEquals(3, zip.size());
		}
	}

	@Test
	void zipArchiveReachesNestedEntriesOfAJarInAFolderWithAHash(@TempDir Path dir) throws Exception {
		Files.writeString(Files.createDirectories(dir.resolve("src/models")).resolve("a b.wrl"), "a");
		Path jar = Files.createDirectories(dir.resolve("x#1")).resolve("out.jar");
		ClasspathArchiveJarCreator.create(dir.resolve("src").toFile(), jar.toFile(), "data/files.txt");

		ZipArchive archive = new ZipArchive(jar.toFile());
		// The root holds only the data folder that the metadata path starts with.
		assertEquals(Set.of(new RelativePath("data", FileType.DIRECTORY)), archive.listFiles(new RelativePath("", FileType.DIRECTORY)));
		// The URL must still reach the nested entry although the jar path holds a '#' and the
		// entry name a space.
		try (InputStream in = archive.toURL(new RelativePath("data/models/a b.wrl", FileType.MODEL)).openStream()) {
			assertEquals("a", new String(in.readAllBytes(), "UTF-8"));
		}
	}
}
