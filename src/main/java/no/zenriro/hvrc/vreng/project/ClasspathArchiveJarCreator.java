/*
 * Builds a jar for ClasspathArchive by copying every file below a source folder into a zip, under
 * the folder of the metadata path. It then adds a metadata entry listing the copied files'
 * relative paths, one per line in UTF-8. The command-line entry point needs all three named
 * arguments and otherwise prints its usage.
 */
package no.zenriro.hvrc.vreng.project;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import no.zenriro.hvrc.utils.file.FileUtils;
import no.zenriro.hvrc.utils.util.MainArgs;
import no.zenriro.hvrc.utils.zip.ZipUtils;

public class ClasspathArchiveJarCreator {

	public static void main(String[] args) {
		String inputFolder = MainArgs.getNamedArg(args, "-sourceFolder");
		String outputJar = MainArgs.getNamedArg(args, "-destinationJar");
		String outputMetadata = MainArgs.getNamedArg(args, "-metadataPath");
		if (inputFolder != null && outputJar != null && outputMetadata != null) {
			create(new File(inputFolder), new File(outputJar), outputMetadata);
		} else {
			System.err.println("Usage: ClasspathArchiveJarCreator -sourceFolder pathToSourceFolder -destinationJar pathToDestinationJar -metadataPath pathToMetadataInCreatedJar");
		}
	}

	public static void create(File folderToBeZipped, File zipTo, String pathToMetadata) {
		// The default filter skips any file or folder named CVS, in any letter case.
		create(folderToBeZipped, zipTo,
				f -> !f.getName().equalsIgnoreCase("CVS"),
				pathToMetadata);
	}

	public static void create(File folderToBeZipped, File zipTo, FileFilter filterOfMetadata, String pathToMetadata) {
		if (!folderToBeZipped.isDirectory()) {
			System.err.println(ClasspathArchiveJarCreator.class.getSimpleName() + " ERROR: folder don't exist " + folderToBeZipped);
			return;
		}
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipTo))) {
			// Files go under the metadata entry's parent folder, the same prefix ClasspathArchive
			// adds to each listed line when resolving it.
			List<String> paths = addFolderToZip(folderToBeZipped, out, folderToBeZipped, filterOfMetadata, FileUtils.getParent(pathToMetadata));
			StringBuilder sb = new StringBuilder();
			for (String path : paths) {
				sb.append(path).append
						("\n");
			}
			ZipUtils.addStreamToZip(out, new ByteArrayInputStream(sb.toString()
					.getBytes("UTF-8")), pathToMetadata);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException("Could not create " + zipTo, ex);
		}
	}

	public static List<String> addFolderToZip(File srcFolder, ZipOutputStream zip, File rootDir, FileFilter filter, String rootPath)
			throws IOException {
		List<String> paths = new ArrayList<>();
		for (File file : srcFolder.listFiles()) {
			// A rejected folder drops its whole subtree, and a null filter accepts everything.
			if (filter == null || filter.accept(file)) {
				if (file.isDirectory()) {
					paths.addAll(addFolderToZip(file, zip, rootDir, filter, rootPath));
				} else {
					// The path relative to rootDir keeps the platform separator in the returned
					// list; only the zip entry name uses slashes.
					String relativePath = file.getAbsolutePath().substring(rootDir.getAbsolutePath().length() + 1);
					ZipUtils.addFileToZip(zip, file, rootPath + relativePath.replaceAll("\\\\", "/"));
					paths.add(relativePath);
				}
			}
		}
		return paths;
	}

}
