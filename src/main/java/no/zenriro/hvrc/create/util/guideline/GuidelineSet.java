package no.zenriro.hvrc.create.util.guideline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

import no.zenriro.hvrc.create.core.about.CREATEVersion;

/**
 * Contains the name of a set of guidelines and the guidelines
 */
public class GuidelineSet implements Serializable {
	
	/**
     * Serial Version UUID
     */
    private static final long serialVersionUID = 1L;

    /**
	 * No assessments
	 */
	public static final int NONE = 0;

	/**
	 * Design guidelines
	 */
	public static final int DESIGN = 1;

	/**
	 * Review guidelines
	 */
	public static final int REVIEW = 2;

	/**
	 * Full name of guideline set
	 */
	private String fullName = null;

	/**
	 * Name of guideline set
	 */
	private String name = null;

	/**
	 * Guideline type
	 */
	private int type = NONE;

	/**
	 * A guideline set contains a list of guidelines
	 */
	private ArrayList<Guideline> guidelines;

	/**
	 * Array of guideline status labels
	 */
	private String[] statusLabels = null;

	/**
	 * Boolean flag for indicating if guideline set is annotated
	 */
	private boolean annotated = false;

	/**
	 * Contains a description of numbers in guideline set and numbers in implemented manikin
	 */
	private String manikinConfig = "";

	/**
	 * Creates a new guideline set with the specified name and guidelines
	 * 
	 * @param fullName Name of guideline set
	 * @param name Short name of guideline set
	 * @param type Types of guideline set (NONE, DESIGN, REVIEW)
	 * @param guidelines Guidelines in the guideline set
	 * 
	 */
	public GuidelineSet(String fullName, String name, int type, ArrayList<Guideline> guidelines) {
		// The caller's list is stored as is, not copied, so changes made through either reference
		// are seen by both.
		this.fullName = fullName;
		this.name = name;
		this.type = type;
		this.guidelines = guidelines;
	}

	/**
	 * Create new guideline set with specified parameters
	 * 
	 * @param fullName
	 * @param name
	 * @param type
	 */
	public GuidelineSet(String fullName, String name, int type) {
		this.fullName = fullName;
		this.name = name;
		this.type = type;
		guidelines = new ArrayList<Guideline>();
	}

	/**
	 * Create new guideline set with no parameters
	 */
	public GuidelineSet() {
		fullName = null;
		name = null;
		type = NONE;
		guidelines = new ArrayList<Guideline>();
	}

	public String getFullName() {
		return this.fullName;
	}

	public String getFullNameWithType() {
		// fullName must be non-null, because a StringBuffer built from null throws
		// NullPointerException. An unknown type is logged and the bare full name is returned.
		StringBuffer b = new StringBuffer(fullName);
		switch (type) {
		case NONE:
			break;
		case DESIGN:
			b.append(" ");
			b.append(ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("(design)"));
			break;
		case REVIEW:
			b.append(" ");
			b.append(ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("(review)"));
			break;
		default:
			System.err.println("GuidelineDatabase: getFullNameWithType(): Found unexpected type " + type + " for " + fullName);
		}
		return b.toString();
	}

	public String getName() {
		return this.name;
	}

	public int getType() {
		return type;
	}

	public static String getTypeName(int type) {
		// Unknown types are logged and give null. These lowercase words are the type line that
		// getData writes into index.txt.
		String tmp = null;
		switch (type) {
		case NONE:
			tmp = "none";
			break;
		case DESIGN:
			tmp = "design";
			break;
		case REVIEW:
			tmp = "review";
			break;
		default:
			System.err.println("GuidelineDatabase: getType(): Unknown type (" + type + ")");
		}
		return tmp;
	}

	public String getTypeName() {
		return getTypeName(type);
	}

	/**
	 * This returns the live list, not a copy, and buildIndex adds guidelines through it.
	 */
	public ArrayList<Guideline> getGuidelines() {
		return guidelines;
	}

	public String[] getStatusLabels() {
		return statusLabels;
	}

	public static URL getGuidelineStatusIconURL(int status) {
		String iconName = "";
		// Status 0 is grey, 1 green and 2 red; 3 and any other value fall back to amber.
		switch (status) {
		case 0:
			iconName = "no/zenriro/hvrc/create/util/guideline/images/ball-grey.png";
			break;
		case 1:
			iconName = "no/zenriro/hvrc/create/util/guideline/images/ball-green.png";
			break;
		case 2:
			iconName = "no/zenriro/hvrc/create/util/guideline/images/ball-red.png";
			break;
		case 3:
			iconName = "no/zenriro/hvrc/create/util/guideline/images/ball-amber.png";
			break;
		default:
			iconName = "no/zenriro/hvrc/create/util/guideline/images/ball-amber.png";
		}
		// The image is looked up through the system class loader, so it must be on the application
		// class path.
		return ClassLoader.getSystemResource(iconName);
	}

	public static ImageIcon getGuidelineStatusIcon(int status) {
		return new ImageIcon(getGuidelineStatusIconURL(status));
	}

	/**
	 * Computes the share of guidelines having each status
	 * 
	 * @return Percentage of guidelines per status label
	 */
	public float[] getStatusStatistics() {
		// The result has one entry per status label, or is empty when no labels are set; it stays
		// all zeros unless the set is annotated.
		int size = 0;
		if (statusLabels != null) size = statusLabels.length;
		float[] tmp = new float[size];
		if (statusLabels != null && guidelines != null && annotated) {
			for (int i = 0; i < guidelines.size(); i++) {
				// Every guideline must be an AnnotatedGuideline and its status must be a valid
				// index into statusLabels, or this throws ClassCastException or
				// ArrayIndexOutOfBoundsException.
				tmp[((AnnotatedGuideline) guidelines.get(i)).getStatus()]++;
			}
			// Counts become percentages: four guidelines with statuses 0, 1, 1, 2 and three labels
			// give {25, 50, 25}. An annotated set with no guidelines gives NaN in every entry,
			// since 0f / 0 is NaN.
			for (int i = 0; i < tmp.length; i++) {
				tmp[i] = tmp[i] / guidelines.size();
				tmp[i] = tmp[i] * 100f;
			}
		}
		return tmp;
	}

	public void setFullName(String _fullName) {
		fullName = _fullName;
	}

	/**
	 * Sets the name of the guideline set
	 * 
	 * @param _name Name of guideline set
	 */
	public void setName(String _name) {
		name = _name;
	}

	/**
	 * Sets the guideline-set type
	 * 
	 * @param _type Guideline-set type
	 */
	public void setType(int _type) {
		type = _type;
	}

	public void setGuidelines(ArrayList<Guideline> _guidelines) {
		guidelines = _guidelines;
	}

	public void setStatusLabels(String[] _statusLabels) {
		// The array is copied, so later changes to the caller's array do not reach the set. A null
		// argument throws NullPointerException.
		statusLabels = _statusLabels.clone();
	}

	protected void setAnnotated(boolean _annotated) {
		annotated = _annotated;
	}

	public boolean isAnnotated() {
		return annotated;
	}

	public void setManikinConfig(String _manikinConfig) {
		manikinConfig = _manikinConfig;
	}

	public String getManikinConfig() {
		return manikinConfig;
	}

	/**
	 * Write guideline set to string
	 * 
	 * @return A string representation of the guideline set
	 */
	public String getData() {
		// The text is the name line, then the type-name line, then each guideline's own data,
		// appended with no separator added.
		StringBuffer lines = new StringBuffer();
		lines.append(getName());
		lines.append('\n');
		lines.append(getTypeName());
		lines.append('\n');
		for (int i = 0; i < guidelines.size(); i++) {
			lines.append(guidelines.get(i).getData());
		}
		return lines.toString();
	}

	/**
	 * Writes the guideline set, i.e. the links to the guidelines as HTML code, into a string
	 * 
	 * @param inclusHeaders Boolean set to true if headers should be included
	 * @return A string the html of the guideline set
	 */
	private String toHtmlIndex(boolean inclusHeaders) {
		StringBuffer content = new StringBuffer();
		content.append("<html>\n");
		content.append("<head>\n");
		// The declared charset is the same one saveHtmlIndex encodes the file with, so the two
		// must stay in step.
		content.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=");
		content.append(no.zenriro.hvrc.utils.util.TextUtils.getDefaultCharset());
		content.append("\">\n");
		content.append("<title>");
		content.append(no.zenriro.hvrc.utils.util.TextUtils.htmlEncode(getFullName()));
		content.append("</title>\n");
		content.append("</head>\n\n");
		content.append("<body>\n");
		content.append("<h1>");
		content.append(no.zenriro.hvrc.utils.util.TextUtils.htmlEncode(getFullName()));
		content.append("</h1>\n");
		for (int i = 0; i < guidelines.size(); i++) {
			Guideline guideline = guidelines.get(i);
			String tmp = guideline.toHtml(inclusHeaders);
			// Guidelines whose toHtml returns null are left out of the page.
			if (tmp != null) content.append(tmp);
		}
		content.append("</body>\n");
		content.append("</html>\n");
		return content.toString();
	}

	/**
	 * Write guideline set to disk
	 * 
	 * @param dir The location to which the guideline set is to be written
	 * @return True if the guideline set could be written to disk
	 */
	public boolean saveIndex(File dir) {
		boolean saved = false;
		FileOutputStream os = null;
		OutputStreamWriter out = null;
		try {
			// This overwrites index.txt in dir. Unlike saveHtmlIndex it does not create the
			// directory, so a missing directory ends in an IOException and a false result.
			os = new FileOutputStream(new File(dir.toURI().getPath() + "/index.txt"));
			out = new OutputStreamWriter(os, no.zenriro.hvrc.utils.util.TextUtils.getDefaultCharset());
			out.write(getData());
			out.flush();
			saved = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// Closing the writer flushes it and closes the underlying stream. The later close
				// of os then has no further effect.
				if (out != null) out.close();
				if (os != null) os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return saved;
	}

	/**
	 * Writes the guideline set, i.e. the links to the guidelines as a HTML file
	 * 
	 * @param dir The location to which the html file is written
	 * @return True if the HTML file could be written
	 */
	public boolean saveHtmlIndex(File dir) {
		return saveHtmlIndex(dir, false);
	}

	/**
	 * Writes the guideline set, i.e. the links to the guidelines as a HTML file
	 * 
	 * @param dir The location to which the html file is written
	 * @param inclusHeaders Boolean set to true if headers should be included
	 * @return True if the HTML file could be written
	 */
	public boolean saveHtmlIndex(File dir, boolean inclusHeaders) {
		boolean saved = false;
		FileOutputStream os = null;
		OutputStreamWriter out = null;
		try {
			File fl = new File(dir.toURI().getPath() + File.separator + "index.html");
			// mkdirs returns false both on failure and when the directory already exists, so the
			// existence check tells them apart and only a missing directory aborts.
			if (!fl.getParentFile().mkdirs()) {
				if (!fl.getParentFile().exists()) {
					System.err.println("Error: Write access failed to " + fl.getParentFile());
					return false;
				} else if (CREATEVersion.DEBUG) System.err.println("Warning: Directory exists " + fl.getParentFile());
			}
			os = new FileOutputStream(fl);
			out = new OutputStreamWriter(os, no.zenriro.hvrc.utils.util.TextUtils.getDefaultCharset());
			out.write(toHtmlIndex(inclusHeaders));
			out.flush();
			saved = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) out.close();
				if (os != null) os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return saved;
	}

	/**
	 * Writes the guideline set as XML
	 * 
	 * @return A string with the XML of the guideline set
	 */
	public String toXML() {
		StringBuffer content = new StringBuffer();
		content.append("<guidelineset>\n");
		content.append("<title>");
		content.append(no.zenriro.hvrc.utils.util.TextUtils.htmlEncode(getFullName()));
		content.append("</title>\n");
		content.append("<guidelines>\n");
		for (int i = 0; i < guidelines.size(); i++) {
			Guideline guideline = guidelines.get(i);
			if (guideline.isActive()) {
				content.append("<guideline id=\"");
				// The id is the position in the full list, so inactive guidelines leave gaps and
				// ids match indexes into getGuidelines().
				content.append(i);
				content.append("\"");
				if (guideline.isHeader()) content.append(" isheader=\"true\"");
				content.append(">");
				content.append(no.zenriro.hvrc.utils.util.TextUtils.htmlEncode(guideline.getFullName()));
				content.append("</guideline>\n");
			}
		}
		content.append("</guidelines>\n");
		// Annotated sets must have status labels set and hold only AnnotatedGuideline instances,
		// or the loops below fail.
		if (annotated) {
			String tags[] = getStatusLabels();
			content.append("<statuslabels>\n");
			for (int i = 0; i < tags.length; i++) {
				content.append("<status id=\"");
				content.append(i);
				content.append("\">");
				content.append(no.zenriro.hvrc.utils.util.TextUtils.htmlEncode(tags[i]));
				content.append("</status>\n");
			}
			content.append("</statuslabels>\n");
			content.append("<annotations>\n");
			for (int i = 0; i < guidelines.size(); i++) {
				AnnotatedGuideline guideline = (AnnotatedGuideline) guidelines.get(i);
				// Headers, inactive guidelines and guidelines with status 0 get no annotation
				// entry.
				if (guideline.isActive() && !guideline.isHeader() && guideline.getStatus() != 0) {
					content.append(guideline.toXML());
					content.append("\n");
				}
			}
			content.append("</annotations>\n");
		}
		content.append("</guidelineset>\n");
		return content.toString();
	}
}
