/*
 * A file filter usable by both Swing choosers and java.io listings that accepts directories and
 * files whose extension is in its list. It can also build a readable description from those
 * extensions.
 */
package no.zenriro.hvrc.utils.file;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.filechooser.FileFilter;

public class CustomFilter extends FileFilter implements java.io.FileFilter
{
	private String description = null;
	ArrayList<String> extensions = new ArrayList<>();

	public CustomFilter (String extension) {
		addExtensions(extension);
	}

	public CustomFilter (Collection<String> allowedExtensions) {
		extensions = new ArrayList<>(allowedExtensions);
		extensions.sort(null);
	}

	public final void addExtensions (String extension) {
		if(!extensions.contains(extension)) extensions.add(extension);
	}

	@Override
	public boolean accept (File f) {
		// Directories always pass so the user can navigate; other files need an exact match in the
		// list.
		boolean res = f.isDirectory();
		if (!res) {
			String extension = FileUtils.getExtension(f);
			if (extension != null) {
				res = extensions.contains(extension);
			}
		}
		return res;
	}
	
	public void setDescription (String description) {
		this.description = description;
	}

	@Override
	public String getDescription () {
		// Built once and cached, so extensions added afterwards do not change it. For [jpg, png,
		// gif] the result is "JPG, PNG and GIF Files", and a single jpg gives "JPG Files".
		if (description == null) {
			StringBuffer buffer = new StringBuffer();
			
			for (int i = 0 ; i < extensions.size() ; i++) {
				buffer.append(extensions.get(i).toUpperCase());
				if (extensions.size() > 1 && i== extensions.size() -2) {
					buffer.append(" ");
					buffer.append("and");
					buffer.append(" ");
				} else if (i < extensions.size() - 2) {
					buffer.append(", ");
				}
			}
			buffer.append(" ");
			buffer.append("Files");
			
			description = buffer.toString();
		}
		return description;
	}

}
