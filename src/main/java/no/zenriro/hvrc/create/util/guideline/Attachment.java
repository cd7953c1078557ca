package no.zenriro.hvrc.create.util.guideline;

import java.io.Serializable;

import no.zenriro.hvrc.utils.util.TextUtils;

/**
 * A file attached to a guideline, such as a review snapshot or a report stylesheet.
 * The id locates the file (snapshot file name or stylesheet path, null for none).
 */
public class Attachment implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Attachment id. */
	private final String id;

	/** Attachment name. */
	private String name;

	/** Attachment description. */
	private String description;

	/**
	 * Class constructor.
	 *
	 * @param id location of the attached file
	 * @param name name shown for the attachment
	 * @param description description of the attachment
	 */
	public Attachment(final String id, final String name, final String description) {
		this.id = id;
		this.name = name;
		this.description = description;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	/**
	 * Get this attachment in XML format, as part of a review report.
	 *
	 * @return attachment as XML, or null for an attachment without a file
	 */
	public String toXML() {
		if (id == null) {
			return null;
		}
		return "<attachment id=\"" + TextUtils.htmlEncode(id) + "\" name=\"" + TextUtils.htmlEncode(name) + "\">"
				+ TextUtils.htmlEncode(description) + "</attachment>\n";
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return name + " (" + id + ")";
	}
}
