package no.zenriro.hvrc.create.util.guideline;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

/**
 * Guideline metadata about one guideline.
 *
 */
public class Guideline implements Comparable, Serializable {

	private static final long serialVersionUID = 1L;

	/** Index number of this guideline in this set. */
    protected int idx;

    /** Full name of this guideline. */
    private String fullname = null;

    /** Filename of this guideline. */
    private String filename = null;

    /** Full URL of this guideline's HTML file. */
    private URL location = null;

    /** This guideline is active. */
    private boolean active = true;

    /** This guideline is a header. */
    private boolean header = false;

    /**
     * Class constructor for a guideline.
     *
     * @param idx guideline index
     * @param fullname full name of guideline
     * @param filename filename of guideline HTML page
     */
    public Guideline(final int idx, final String fullname, final String filename) {
        this.idx = idx;
        this.fullname = fullname;
        this.filename = filename;
    }

    /**
     * Set index of this guideline
     *
     * @param idx guideline index (position in guideline list)
     */
    protected void setIndex(final int idx) {
        this.idx = idx;
    }

    /**
     * Get index of this guideline
     *
     * @return guideline index (position in guideline list)
     */
    public int getIndex() {
        return this.idx;
    }

    /**
     * Get filename of this guideline
     *
     * @return guideline filename
     */
    public String getFilename() {
        return this.filename;
    }

    /**
     * Get full name of this guideline
     *
     * @return guideline full name
     */
    public String getFullName() {
        return this.fullname;
    }

    /**
     * Set URL of this guideline
     *
     * @param location guideline URL
     */
    public void setURL(final URL location) {
        this.location = location;
    }

    /**
     * Get URL of this guideline
     *
     * @return guideline URL
     */
    public URL getURL() {
    	return location;
    }
    
    /**
     * Get unique ID of this guideline
     *
     * @return guideline ID
     */
    public String getId() {
        // The ID is the filename up to ".htm"; for example, "g12.html" gives "g12". The filename
        // must contain ".htm", or substring throws.
        return this.filename.substring(0, this.filename.indexOf(".htm"));
    }

    /**
     * Get URL for the procedure text of this guideline.
     * 
     * @return procedure URL
     */
    public URL getProcedureURL() {
    	URL result = null;
    	// The URL must be set and contain ".htm"; for example, ".../g12.html" gives ".../g12.txt".
    	final String content = this.location.toString();
    	final String location = content.substring(0, content.indexOf(".htm")) + ".txt";
    	try {
    		result = URI.create(location).toURL();
    	} catch (MalformedURLException e) {
    		System.err.println(e);
    		e.printStackTrace();
    	}
    	return result;
    }
    
    /**
     * Set guideline to be active (a header should also always be active).
     *
     * @param active define if this guideline is active (true) or if the guideline
     * is available but not used (false)
     * @return active specified active value
     */
    public boolean setActive(final boolean active) {
        this.active = active;
        return active;
    }

    /**
     * Check if this guideline is active.
     *
     * Active guidelines are actually used in this study, they are not just "stored" in the
     * study directory. They should be displayed when the study is viewed, and the user
     * can retrieve guideline status information from the database about the study.
     *
     * @return guideline status (true = active, false = inactive)
     */
    public boolean isActive() {
        return this.active;
    }

    /**
     * Set this guideline to be a header (or subheader).
     *
     * @param isHeader is a header
     * @return header specified header value
     */
    public boolean setHeader(final boolean isHeader) {
        this.header = isHeader;
        return isHeader;
    }

    /**
     * Check if this guideline is a header (or subheader).
     *
     * @return guideline is a header
     */
    public boolean isHeader() {
        return this.header;
    }

    /**
     * Get guideline metadata in serialized text format.
     *
     * @return guideline metadata
     */
    public String getData() {
        // The five lines follow the order getGuidelines reads back: index, header, active, full
        // name, filename.
        final StringBuffer buffer = new StringBuffer();

        buffer.append(this.idx);
        buffer.append("\n");
        buffer.append(this.header);
        buffer.append("\n");
        buffer.append(this.active);
        buffer.append("\n");
        buffer.append(this.fullname);
        buffer.append("\n");
        buffer.append(this.filename);
        buffer.append("\n");

        return buffer.toString();
    }

    /**
     * Get guideline metadata in HTML format.
     *
     * @return guideline metadata
     */
    protected String toHtml() {
    	// The default is relative links that use the bare filename.
    	return toHtml(false);
    }

    /**
     * Get guideline metadata in HTML format.
     *
     * @param absolute flag to indicate if guideline path should be relative or absolute path to
     * the guideline file
     * @return guideline metadata in HTML format
     */
    protected String toHtml(final boolean absolute) {
        // Inactive guidelines render as null, so callers must skip null.
        if (!isActive()) {
            return null;
        }

        final StringBuffer buffer = new StringBuffer();

        if (isHeader()) {
            buffer.append("<br><strong>");
        } else {
            buffer.append("&nbsp; <a href=\"");
            if (absolute) {
	            buffer.append(getURL());
            } else {
	            buffer.append(getFilename());
            }
            buffer.append("\">");
        }
        buffer.append(getFullName());
        if (isHeader()) {
            buffer.append("</strong>");
        } else {
            buffer.append("</a>\n");
        }
        buffer.append("<br>\n");

        return buffer.toString();
    }

    /**
     * Get guideline number from start of guideline heading.
     * 
     * @return guideline number
     */
    private String getGuidelineNumber() {
    	String number = null;
		final int idx = this.fullname.indexOf(' ');
		// An idx below 1 covers both no space (-1) and a leading space (0); for example, "3.2.1
		// Title" gives "3.2.1".
		if (idx < 1) {
			// no number: use whole name
			number = this.fullname.trim();
		} else {
			number = this.fullname.substring(0, idx).trim();
		}
		return number;
    }
    
    /**
     * Compare function for guideline sorting.
     * 
     * @param object object to compare
     * @return 0, 1 or -1
     */
    @Override
    public int compareTo(final Object object) {
    	int result = 0;
    	// The object must be a Guideline, or the cast throws ClassCastException.
    	final Guideline guideline = (Guideline) object;
    	
    	final String a = getGuidelineNumber();
    	final String b = guideline.getGuidelineNumber();
    	
    	// both numbers are required for a comparison
    	if (a == null || a.length() == 0 || b == null || b.length() == 0) {
    		// An empty number compares equal to anything, so the ordering is not total.
    		return result;
    	}

    	// Splitting on non-digits compares numerically, so "3.10" sorts after "3.9". Empty or
    	// oversized parts, such as the "" in "A.1", count as 0.
    	final String[] tokensA = a.split("\\D");
    	final String[] tokensB = b.split("\\D");
    	
     	Integer itA = null;
    	Integer itB = null;
    	
    	for (int i = 0; i < Math.min(tokensA.length, tokensB.length); ++i) {
    		try {
    			itA = Integer.valueOf(tokensA[i]);
    		} catch (NumberFormatException e) {
    			itA = 0;
    		}
    		try {
    			itB = Integer.valueOf(tokensB[i]);
    		} catch (NumberFormatException e) {
    			itB = 0;
    		}

    		result = itA.compareTo(itB);
    		if (result != 0) {
    			break;
    		}
    	}
    	if (result == 0) {
    		// parts equal so far - evaluate number of parts
    		if (tokensA.length < tokensB.length) {
    			result = -1;
    		} else if (tokensA.length > tokensB.length) {
    			result = 1;
    		}
    	}

    	return result;
    }
    
}
