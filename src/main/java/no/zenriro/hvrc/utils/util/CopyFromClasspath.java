/*
 * Copies license-like files found near the class path into a target directory. findLicenses splits
 * the semicolon-separated class path, takes the parent folder of each existing file (plus the
 * folder above any folder named lib), and lists entries there whose lowercased name contains a
 * keyword. main then copies each readable match into a subfolder of the target named after its
 * source folder, printing failures and going on.
 */
package no.zenriro.hvrc.utils.util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import no.zenriro.hvrc.utils.file.FileUtils;

/**
 * Command line program to find and copy license files based on class path
 */
public class CopyFromClasspath {

	/**
	 * Main for copying license files for all entries on the class path
	 * @param args Contain classpath seperated by ; and the target directory
	 */
	public static void main(String[] args) {
		String classpath = MainArgs.getNamedArg(args, "-classpath");
		String toDir = MainArgs.getNamedArg(args, "-todir");
		// Both options are needed; if either is absent, usage is printed and nothing is copied.
		if (classpath == null || toDir == null) {
			System.err.println("Usage: CopyFromClasspath -classpath classpathAs;seperatedList -todir whereToCopyResult");
			return;
		}		

		final File todirFile = new File(toDir);
		todirFile.listFiles();
		
		List<File> licenses = findLicenses(classpath);
		
		for (File f : licenses) {
			if (f.canRead() && f.getParentFile() != null) {
				String strSubdirOfTargetDir = f.getParentFile().getName();
				// Example: /app/lib/LICENSE.txt with -todir out becomes out/lib/LICENSE.txt.
				File subForThis = new File(todirFile, strSubdirOfTargetDir);
				File targetFile = new File(subForThis, f.getName());
				try {
					if (f.isDirectory()) {
						FileUtils.copy(f, targetFile);
					} else if (f.isFile()) {
						if (targetFile.getParentFile() != null) {
							if (!targetFile.getParentFile().exists()) {
								targetFile.getParentFile().mkdirs();
							}
						}
						FileUtils.copyFile(f, targetFile);
					}
				} catch (IOException e) {
					System.err.println("Failed to copy file "+f+" to "+targetFile);
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Static method to list licenses
	 * @param classpath classpath
	 * @return List of licenses
	 */
	private static List<File> findLicenses(String classpath) {
		
		Set<File> dirsToList = new HashSet<File>();
		String[] split = classpath.split(";");
		
		// Duplicate class path entries are dropped here, and dirsToList being a set means a folder
		// shared by several jars is listed once.
		Set<String> noDups = new HashSet<String>(Arrays.asList(split));
		for (String s : noDups) {
			File f = new File(s);
			if (f.exists() && f.isFile() && f.getParentFile() != null) {
				File parentDir = f.getParentFile();
				dirsToList.add(parentDir);
				String name = parentDir.getName();
				// Example: /app/lib/x.jar adds both /app/lib and /app.
				if ("lib".equalsIgnoreCase(name) && parentDir.getParentFile() != null) {
					dirsToList.add(parentDir.getParentFile());
				}
			}
		}
		
		List<File> files = new ArrayList<File>();
		for (File dir : dirsToList) {
			FileFilter fileFilter = new FileFilter() {
				@Override
				public boolean accept(File f) {
					for (String s : new String[] { "license", "lgpl", "readme", "notice", "release-notes", "copyright" }) {
						// Case-insensitive substring match, so LICENSE.txt and lgpl-2.1.txt both
						// qualify.
						if (f.getName().toLowerCase().contains(s)) return true;
					}
					return false;
				}
			};
			files.addAll(Arrays.asList(dir.listFiles(fileFilter)));
		}
		
		return files;
	}
	
}
