package no.zenriro.hvrc.utils.file;

/**
 * Filter for html files
 */
public class HtmlFileFilter extends CustomFilter {

	/**
	 * Constructs a <code>HtmlFileFilter</code> (handles .html and .htm files).
	 */
	public HtmlFileFilter() {
		// Accepts the two common spellings of the HTML extension.
		super("html");
		addExtensions("htm");
		setDescription("HTML Files");
	}
}
