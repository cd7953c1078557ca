package no.zenriro.hvrc.create.util.guideline;

import java.util.ArrayList;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.utils.util.TextUtils;

/**
 * Guideline with status and notes.
 * 
 */
public class AnnotatedGuideline extends Guideline {

	private static final long serialVersionUID = 1L;

	/** Guideline status. */
	private int status = 0;

	/** Guideline notes. */
	private String notes = "";

	/** Guideline attachments. */
	private ArrayList<Attachment> attachments = new ArrayList<Attachment>(); 

	
	/**
	 * Class constructor.
	 * 
     * @param idx guideline index
     * @param fullname full name of guideline
     * @param filename filename of guideline HTML page
	 */
	public AnnotatedGuideline(final int idx, final String fullname, final String filename) {
		super(idx, fullname, filename);
	}

	/**
	 * Set status of this annotated guideline.
	 * 
	 * @param status guideline status
	 */
	public void setStatus(final int status) {
		this.status = status;
	}

	/**
	 * Get status of this annotated guideline.
	 * 
	 * @return status
	 */
	public int getStatus() {
		return status;
	}
	
	/**
	 * Set notes of this annotated guideline.
	 * 
	 * @param notes guideline notes
	 */
	public void setNotes(final String notes) {
		this.notes = notes;
	}
	
	/**
	 * Get notes of this annotated guideline.
	 * 
	 * @return notes
	 */
	public String getNotes() {
		return this.notes;
	}
	
	/**
	 * Set attachments of this annotated guideline.
	 * 
	 * @param attachments list of guideline attachments
	 */
	public void setAttachments(final ArrayList<Attachment> attachments) {
		this.attachments = attachments;
	}
	
	/**
	 * Get attachments of this annotated guideline.
	 * 
	 * @return attachments list of guideline attachments
	 */
	public ArrayList<Attachment> getAttachments() {
		return attachments;
	}

	/** {@inheritDoc} */
	@Override
	protected String toHtml(final boolean absolute) {
		if (CREATEVersion.DEBUG && !absolute) {
			System.out.println("Warning: relative paths not supported for annotated guidelines.");
		}
		// The absolute flag is ignored: links always come from getURL(), so both overloads produce
		// the same HTML, and the flag only triggers a debug warning.
		return toHtml();
	}

	/** {@inheritDoc} */
	@Override
	protected String toHtml() {
		// Inactive guidelines render as null, so callers must skip null when joining the output.
		if (!isActive()) {
			return null;
		}

		final StringBuffer buffer = new StringBuffer();

		if (isHeader()) {
			buffer.append("<br><strong>");
			buffer.append(getFullName());
			buffer.append("</strong>");
			buffer.append("<br>\n");
		} else {
			buffer.append("<table border=\"0\" cellpadding=\"2\">");
			buffer.append("<tr>");
			
			// space column
			buffer.append("<td width=\"22\">&nbsp;</td>");
			
			// status image column
			buffer.append("<td width=\"22\"><img src=\"");
			// The status number is passed straight to GuidelineSet to choose the icon shown in the
			// second column.
			buffer.append(GuidelineSet.getGuidelineStatusIconURL(this.status));
			buffer.append("\">");
			buffer.append("</td>");
			
			// text column
			buffer.append("<td>");
			buffer.append("<a href=\"");
			buffer.append(getURL());
			buffer.append("\">");
			buffer.append(getFullName());
			buffer.append("</a>\n");
			buffer.append("</td>");
			buffer.append("</tr>");
			buffer.append("</table>");
		}
		return buffer.toString();
	}

	/**
	 * Get this annotation in XML format.
	 * 
	 * @return annotation as XML
	 */
	public String toXML() {
		final StringBuffer buffer = new StringBuffer();
		
		buffer.append("<annotation guideline=\"");
		buffer.append(getIndex());
		buffer.append("\" status=\"");
		buffer.append(this.status);
		buffer.append("\">\n");
		buffer.append("<notes>");
		buffer.append(TextUtils.htmlEncode(this.notes));
		buffer.append("</notes>\n");
		// The attachments element is written only for a non-empty list, and attachments whose XML
		// is null are left out. The list must not be null, since isEmpty() is called on it.
		if (!this.attachments.isEmpty()) {
			buffer.append("<attachments>\n");
			for (int i = 0; i < this.attachments.size(); ++i) {
				final String data = attachments.get(i).toXML();
				if (data != null) {
					buffer.append(data);
				}
			}
			buffer.append("</attachments>\n");
		}
		buffer.append("</annotation>");
		return buffer.toString();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// This delegates to getId(), so the filename must contain ".htm".
		return getId();
	}

}
