/*
 * Accepts a file for a file chooser when it is a directory or when the text after the last dot in
 * its trimmed name equals one of the given extensions, ignoring case; getDescription supplies the
 * label for the filter.
 */
package no.zenriro.hvrc.lodtool.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/** to filter files in JFileChooser
*
*/

public class ExtensionFileFilter extends FileFilter {
	private String extensions[];
	private String description;

	public ExtensionFileFilter(String extensions[], String description) {
		this.extensions = extensions;
		this.description = description;
	}

	public ExtensionFileFilter( String extension, String description ) {
		this.extensions = new String[1];
		this.extensions[0] = extension;
		this.description = description;
	}

	public boolean accept(File file) {
		if (file.isDirectory()) {
			return true;
		}

		String ext = "";
		String s = file.getName().trim();
		int i = s.lastIndexOf(".");
		// A leading dot (".wrl") or a trailing dot ("scene.") leaves ext empty, while "Scene.WRL"
		// gives "wrl".
		if (i > 0 && i < s.length() - 1) {
			ext = s.substring(i + 1).toLowerCase();
		}
		for (i = 0; i < extensions.length; i++) {
			if (ext.compareToIgnoreCase(extensions[i]) == 0) {
				return true;
			}
		}
		return false;
	}

	public String getDescription() {
		return description;
	}
}
