package no.zenriro.hvrc.create.core.about;

import java.util.ResourceBundle;

/**
 * Static global version information for HVRC CREATE releases.
 */
public final class CREATEVersion {
    /** Version numbering, major/minor/revision. */
    protected static final int major	= 4;
    /**
     * LatestVersionChecker compares these three fields one by one against the server's X.Y.Z
     * number, and SHORT_VERSION is built from them (here 4.2.2). Keep them in step with the
     * release.
     */
    protected static final int minor	= 2;
    protected static final int revision	= 2;

    /**
     * Short version string for this release.
     */
    public static final String SHORT_VERSION	= major + "." + minor + "." + revision;
    /**
     * Canonical long version string, including build number and build date.
     */
    public static final String VERSION 			= SHORT_VERSION + "-"
            + ResourceBundle.getBundle("no/zenriro/hvrc/create/core/build").getString("build")
    		+ " (" + ResourceBundle.getBundle("no/zenriro/hvrc/create/core/build").getString("date") + ")";
    /**
     * Debugging flag, read from the build resource bundle.
     */
	public static final boolean DEBUG	= Boolean.parseBoolean(
			ResourceBundle.getBundle("no/zenriro/hvrc/create/core/build").getString("debug"));
	
	/**
	 * CREATEVersion is static only and cannot be instantiated.
	 */
	private CREATEVersion() {}
}
