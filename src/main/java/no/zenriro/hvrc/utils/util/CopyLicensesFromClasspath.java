/*
 * Collects license texts for the jars on a classpath by matching each entry's file name against
 * the `lib` entries of a licenses XML document. Matched texts are appended to a plain-text output
 * and an HTML output, and the files named by each entry's `copy` elements can be copied into a
 * target directory. main reads named arguments and calls generateLicenseFromClasspath, which
 * builds a map keyed by file name, walks the classpath, writes both outputs and warns about
 * directories that hold unmatched jars. createLicencePanel separately loads two classpath
 * resources and shows one inside the other in an HTML panel.
 */
package no.zenriro.hvrc.utils.util;

import com.google.common.base.Charsets;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JLabel;

import no.zenriro.hvrc.utils.file.FileUtils;
import no.zenriro.hvrc.utils.gui.HTMLPanel;
import no.zenriro.hvrc.utils.xml.XMLElement;

public class CopyLicensesFromClasspath {
	public static void main(String[] args) {
		String classpath = MainArgs.getNamedArg(args, "-classpath");
		String toDir = MainArgs.getNamedArg(args, "-todir");
		String licensesXML = MainArgs.getNamedArg(args, "-licenses.xml");
		String licensesTXT = MainArgs.getNamedArg(args, "-licenses.txt");
		String licensesHTML = MainArgs.getNamedArg(args, "-licenses.html");	
		// Only the classpath and the XML path are required. Without them a usage line is printed
		// and main returns normally.
		if (classpath == null || licensesXML == null) {
			System.err.println("Usage: GenerateLicenseFromClasspath -classpath classpathAs;seperatedList  -licenses.xml pathToLicensesXml -todir optionalWhereToCopyResult -licenses.txt optionalPathToLicensesTxtOut -licenses.html optionalPathToLicensesHtmlOut");
		} else {
			generateLicenseFromClasspath(classpath, toDir, licensesXML, licensesTXT, licensesHTML);
		}
	}
	
	public static void generateLicenseFromClasspath(String classpath, String toDir, String licensesXML, String licensesTXT, String licensesHTML) {
		StringBuilder licensesTxtOut = new StringBuilder();
		StringBuilder licensesHtmlOut = new StringBuilder();
		Map<String, XMLElement> licenses = new HashMap<String, XMLElement>();
		
		System.out.println("CopyLicensesFromClasspath");
		System.out.println("  classpath=" + classpath);
		System.out.println("  todir=" + toDir);
		System.out.println("  licensesXmlPath=" + licensesXML);
		System.out.println("  licensesHtml=" + licensesHTML);
		
		try {
			XMLElement root = new XMLElement(new FileInputStream(licensesXML));
			// Keys are the text of each lib's `jar` child, so matching is by bare file name. A
			// later lib with the same jar text replaces an earlier one.
			for (XMLElement lib : root.getFirstChildWithName("libs").getChildrenWithName("lib")) {
				licenses.put(lib.getFirstChildWithName("jar").text, lib);
			}
			Set<String> jarsWithoutLicense = new HashSet<String>();
			Set<String> directoriesWithLicenseFound = new HashSet<>();
			// Wrapping the split entries in a HashSet drops duplicates, so a repeated entry adds
			// its text only once. Iteration, and so output order, does not follow classpath order.
			for (String path : new HashSet<String>(Arrays.asList(classpath.split(File.pathSeparator)))) {
				System.out.println("    path=" + path);
				// Keeps the text after the last '/' or '\\', e.g. "lib/ext/foo.jar" has its last
				// separator at index 7, so "foo.jar" is looked up. With no separator both indexes
				// are -1 and the whole entry is used.
				XMLElement lib = licenses.get(path.substring(1 + Math.max(path.lastIndexOf("/"), path.lastIndexOf("\\"))));
				if (lib != null) {
					// Recording the parent directory lets the final warning skip any directory
					// where at least one jar matched.
					directoriesWithLicenseFound.add(new File(path).getParent());
					String licenseText = lib.getFirstChildWithName("text").text;
					licensesTxtOut.append(licenseText).append("\n\n");
					licensesHtmlOut.append("<p>").append(licenseText).append("</p>\n");
					if (toDir != null) {
						for (XMLElement e : lib.getChildrenWithName("copy")) {
							System.out.println("    copy " + path + " " + toDir);
							copyFiles(e, path, toDir);
						}
					}					
				} else {
					// Only unmatched .jar entries count. Entries with no parent directory, or
					// whose parent is named "build" in any case, are ignored.
					if (path.toLowerCase().endsWith(".jar")) {
						File parentDirectory = new File(path).getParentFile();
						if (parentDirectory != null && !"build".equalsIgnoreCase(parentDirectory.getName())) {
							jarsWithoutLicense.add(parentDirectory.toString());
						}
					}
				}
			}
			// A null output path is skipped inside writeStringToFile. The text file is written as
			// US-ASCII, so characters outside ASCII are replaced by the encoder.
			writeStringToFile(licensesTxtOut.toString(), licensesTXT, Charsets.US_ASCII);
			writeStringToFile(licensesHtmlOut.toString(), licensesHTML, Charsets.UTF_8);
			// After this subtraction only directories in which no jar matched are left to warn
			// about.
			jarsWithoutLicense.removeAll(directoriesWithLicenseFound);
			jarsWithoutLicense.stream().forEach(jar -> {
				System.out.println("Warning: Licence information might be missing for jars in " + jar);
			});
		} catch (Exception e) {
			// Any failure while reading the XML or writing the outputs leaves this method as an
			// unchecked exception.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Creates missing parent directories and then overwrites the file in the given charset. A null
	 * path writes nothing.
	 */
	private static void writeStringToFile(String content, String licensesOutFname, Charset charset) throws IOException {
		if (licensesOutFname != null) {
			File parent = new File(licensesOutFname);
			File parentDir = parent.getParentFile();
			if (parentDir != null) {
				parentDir.mkdirs();
			}
			try (Writer out = new OutputStreamWriter(new FileOutputStream(parent), charset)) {
				out.write(content.toString());
				out.flush();
			}
		}
	}

	
	/**
	 * The destination is toDir plus the element's todir attribute, or else toDir plus
	 * FileUtils.getBaseName of the jar's directory. The element text is a glob relative to the
	 * jar's directory and may begin with ".." segments, which removeDotDot moves into the base
	 * path. Files.find then walks that base at unlimited depth and copies each match flat into the
	 * destination. Copy failures are printed and skipped.
	 */
	private static void copyFiles(XMLElement e, String libname, final String toDir) {
		File jarPath = new File(libname);
		String jarDir = jarPath.getParent();
		String libShortname = FileUtils.getBaseName(jarDir);
		String todirAttribute = e.attributeValue("todir");
		final File dir;
		if (todirAttribute != null) {
			dir = Paths.get(toDir, todirAttribute).toFile();
		} else {
			dir = Paths.get(toDir, libShortname).toFile();
		}
		dir.mkdirs();
		Pair<String, String> resolveDotDot = removeDotDot(jarDir, e.text);
		PathMatcher find = FileSystems.getDefault().getPathMatcher("glob:" + resolveDotDot.getSecond());
		Path p0 = Paths.get(resolveDotDot.getFirst());
		try {
			Files.find(p0, Integer.MAX_VALUE, (path, attr) -> {
				return find.matches(p0.relativize(path));
			}).forEach(source -> {
				try {
					// Only the file name is kept, so same-named files from different
					// subdirectories land on one target, and the later copy replaces the earlier
					// one.
					Path target = Paths.get(dir.getPath(), source.getFileName().toString());
					System.out.println("COPY " + source + " " + target);
					Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException copyException) {
					copyException.printStackTrace();
				}
			});
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	
	private static Pair<String, String> removeDotDot(String fileIn, String dir) {
		int numDotDot = getNumberOfLeadingParents(dir);
		String[] filePathWithDotDot = fileIn.split("[/\\\\]");
		String[] filePath = Arrays.copyOfRange(filePathWithDotDot, 0, filePathWithDotDot.length - numDotDot);
		String[] dirPathWithDotDot = dir.split("[/\\\\]");
		String[] copyDirPath = Arrays.copyOfRange(dirPathWithDotDot, numDotDot, dirPathWithDotDot.length);
		return new Pair<>(String.join("/", filePath), String.join("/", copyDirPath));
	}

	/**
	 * Counts only consecutive ".." segments at the start, so "../x/../y" gives 1.
	 */
	private static int getNumberOfLeadingParents(String dir) {
		int numDotDot = 0;
		String[] fixed = dir.split("[/\\\\]");
		for (String d : fixed) {
			if (d.equals("..")) {
				numDotDot++;
			} else {
				break;
			}
		}
		return numDotDot;
	}
	
	/**
	 * Each text is read through read, which returns "" on failure, so a missing resource yields
	 * empty text rather than an error. Setting the caret to 0 scrolls the panel to the top. Any
	 * other failure returns an empty JLabel.
	 */
	public static Component createLicencePanel(String licencePath, String thirdPartyPath) {
		try {
			// Load text resources
			String licences = read(licencePath);
			String thirdPartyLicenses = read(thirdPartyPath);
			// Create panel
			HTMLPanel licencePanel = new HTMLPanel((URL) null);
			licencePanel.setText(licences.replace("${3rdparty}", thirdPartyLicenses));
			licencePanel.getEditorPane().setCaretPosition(0);
			return licencePanel;
		} catch (Exception e) {
			e.printStackTrace();
			return new JLabel("");
		}
	}

	/**
	 * Uses the system class loader. A missing resource gives a null stream, readFully then throws,
	 * and the error is printed while "" is returned.
	 */
	private static String read(String resourcePath) {
		try {
			return new String(IOUtils.readFully(ClassLoader.getSystemResourceAsStream(resourcePath)), Charsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
