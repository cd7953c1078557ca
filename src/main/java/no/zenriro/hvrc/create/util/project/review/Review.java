package no.zenriro.hvrc.create.util.project.review;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

import no.zenriro.hvrc.create.util.guideline.GuidelineSet;
import no.zenriro.hvrc.create.util.project.Project;
import no.zenriro.hvrc.create.util.project.ProjectUser;
import no.zenriro.hvrc.create.util.project.layout.Layout;
import no.zenriro.hvrc.utils.util.TextUtils;

/**
 * Information about a guideline review for a single user
 *
 */
public final class Review implements Serializable {

	/**
	 * Reviews are serialized, so changing this value or the field layout stops previously stored
	 * reviews from deserializing.
	 */
	private static final long serialVersionUID = 1l;
	/**
	 * Reviewer of the publications in the <code>GuidelineSet</code>.
	 */
	private ProjectUser reviewer = null;
	/**
	 * Date this review was created.
	 */
	private long createdDate = 0l;
	/**
	 * Date this review was last modified.
	 */
	private long lastModifiedDate = 0l;
	/**
	 * Current copy of this review for this user on this layout
	 */
	private GuidelineSet review = null;
	/**
	 * true if report has been sent to publisher/project
	 */
	private boolean isPublished = false;

	/**
	 * Constructs a new empty report review object.
	 *
	 * @param reviewer the reviewer.
	 * @param review the set of guidelines reviewed.
	 * @deprecated.
	 */
	@Deprecated
	public Review(ProjectUser reviewer,
			GuidelineSet review) {
		// createdDate stays 0, so toXML and getInfoHtml report the epoch as the creation date.
		this.reviewer = reviewer;
		this.review = review;
	}

	/**
	 * Creates a new Review Object with the given creation date.
	 *
	 * @param reviewer User associated with this Review
	 * @param review Contents of the Review
	 * @param createdDate when this Review was created
	 */
	public Review(ProjectUser reviewer, GuidelineSet review,
			long createdDate) {
		this.reviewer = reviewer;
		this.review = review;
		this.createdDate = createdDate;
	}

	/**
	 * Null unless both reviewer and guideline set are present; otherwise "<reviewer id>/<set
	 * name>", for example "u1/Basic".
	 */
	public String getId() {
		String id = null;

		if ((reviewer != null) && (review != null)) {
			id = reviewer.getId() + "/" + review.getName();
		}
		return id;
	}

	// ------------------------ Getters/Setters ---------------------------

	/**
	 * Assigns a publication in a report.
	 *
	 * @param review the publications to be reviewed.
	 */
	public void setReview(GuidelineSet review) {
		this.review = review;
	}

	/**
	 * Gets the content of the report.
	 *
	 * @return the set of guidelines in the report.
	 */
	public GuidelineSet getReview() {
		return review;
	}

	/**
	 * Gets the id of reviewer.
	 *
	 * @return the id of the reviewer.
	 */
	public String getReviewerId() {
		// Throws a NullPointerException when no reviewer is set; toString depends on this too.
		return reviewer.getId();
	}

	/**
	 * Gets the report reviewer associated with this <code>Review</code> object.
	 *
	 * @return the reviewer associated with this Review.
	 */
	public ProjectUser getReviewer() {
		return reviewer;
	}

	/**
	 * Assigns a new reviewer to the review.
	 *
	 * @param reviewer the new reviewer.
	 */
	public void setReviewer(ProjectUser reviewer) {
		this.reviewer = reviewer;
	}

	/**
	 * Returns the id of the reviewer.
	 *
	 * @return id of the reviewer.
	 */
	@Override
	public String toString() {
		return getReviewerId();
	}

	/**
	 * Determines if this is a new review or if this user has something partially completed.
	 *
	 * @return True if there is nothing in this review object.
	 */
	public boolean isNewReview() {
		// A review counts as new until setLastModifiedDate is given a value of 1 or more; 0 and
		// negative values keep it new.
		return (lastModifiedDate < 1);
	}

	/**
	 * Mark report as posted (one way trip: cannot undo) If it's already published, that's as true as it gets
	 *
	 * @param b if true (will set isPublished to true), false does not unset.
	 * @return true if isPublished is true
	 */
	public boolean setPublished(boolean b) {
		// One-way: once true, setPublished(false) leaves it true and returns true.
		if (!isPublished) {
			isPublished = b;
		}
		return isPublished;
	}

	/**
	 * @return true if report has been posted
	 */
	public boolean isPublished() {
		// A new review always reports unpublished, even if setPublished(true) was called.
		if (isNewReview()) {
			return false;
		} else {
			return isPublished;
		}
	}

	/**
	 * @return date this Object was created
	 */
	public long getCreatedDate() {
		return createdDate;
	}

	/**
	 * @param createdDate when this Review was created
	 */
	public void setCreatedDate(long createdDate) {
		this.createdDate = createdDate;
	}

	/**
	 * @return date this Object was last modified.
	 */
	public long getLastModifiedDate() {
		return lastModifiedDate;
	}

	/**
	 * @param lastModifiedDate when this Review was last modified
	 */
	public void setLastModifiedDate(long lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}

	/**
	 * Returns XML representation of the report.
	 *
	 * @param p Project this review is for
	 * @param l Layout this review is for
	 * @return XML representation of the report.
	 */
	public String toXML(Project p, Layout l) {
		StringBuffer strbuff = new StringBuffer();

		// Needs review, reviewer, p and l to be non-null.
		strbuff.append("<?xml version=\"1.0\"?>" + "\n");
		strbuff.append("<!DOCTYPE report SYSTEM \"review.dtd\">" + "\n");

		strbuff.append("<review>" + "\n");
		appendReviewMetaData(strbuff, p, l);
		strbuff.append(review.toXML());
		strbuff.append("</review>" + "\n");
		return strbuff.toString();
	}

	/**
	 * Create header meta data for this Review object.
	 *
	 * @param buff Where to append meta data.
	 * @param p Project this review is for
	 * @param l Layout this review is for
	 * @return <code>buff</code> with the &lt;head&gt; element appended
	 */
	private StringBuffer appendReviewMetaData(StringBuffer buff, Project p,
			Layout l) {
		buff.append("<head>" + "\n"); // header tags
		buff.append("<meta name=\"project\" content=\"").append(TextUtils.htmlEncode(p.toString())).append("\" />" + "\n");
		buff.append("<meta name=\"layout\" content=\"").append(TextUtils.htmlEncode(l.toString())).append("\" />" + "\n");
		buff.append("<meta name=\"reviewer\" content=\"").append(TextUtils.htmlEncode(reviewer.getFullname())).append("\" />" + "\n");
		// Dates are written using Date.toString in the default time zone. They are not encoded,
		// unlike the other values.
		buff.append("<meta name=\"datecreated\" content=\"").append(new Date(createdDate)).append("\" />" + "\n");
		buff.append("<meta name=\"datemodified\" content=\"");
		if (isNewReview()) {
			buff.append("-");
		} else {
			buff.append(new Date(lastModifiedDate));
		}
		buff.append("\"/> " + "\n");
		buff.append("</head>" + "\n");
		return buff;
	}

	/**
	 * Get html representation of the review report
	 *
	 * @param project Project this review is for
	 * @param layout Layout this review is for
	 * @return html representation of the single review.
	 */
	public String getInfoHtml(Project project, Layout layout) {
		String html = null;
		try {
			String template = "no/zenriro/hvrc/create/util/project/review/reviewinfo_en.html";
			// The template is loaded from the system class path and exists only in English.
			java.net.URL templateURL = ClassLoader.getSystemResource(template);

			html = TextUtils.getTextContentFromURL(templateURL.openConnection());
		} catch (IOException ex) {
			System.err.println("Review: Project Info template not found (error)");
		}
		// Returns null when the template cannot be read. Only the first occurrence of each
		// placeholder is replaced.
		if (html != null) {
			html = html.replaceFirst("projectName", TextUtils.htmlEncode(project.toString()));
			html = html.replaceFirst("layoutName", TextUtils.htmlEncode(layout.toString()));
			html = html.replaceFirst("reviewName", TextUtils.htmlEncode(review.getFullName()));
			html = html.replaceFirst("reviewerName", TextUtils.htmlEncode(reviewer.getFullname()));
			html = html.replaceFirst("createdDate", new Date(createdDate).toString());
			html = html.replaceFirst("lastModifiedDate", (isNewReview() ? "-" : (new Date(lastModifiedDate)).toString()));
		}

		return html;
	}
}
