package no.zenriro.hvrc.create.core.about;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.utils.notification.SystemNotification;
import no.zenriro.hvrc.utils.swingworker.SwingWorker;
import no.zenriro.hvrc.utils.util.TextUtils;

/**
 * Download the version number of the latest release and compare it with
 * this release. This is formatted according to the following specification:
 * X.Y.Z
 * Where	X is the major release version
 *			Y is the minor release version, an integer starting from 0
 * 			Z is the revision number, an integer starting from 0 (optional)
 * 
 * This class can report a message through optional dialog windows if a new version
 * is available, or is being used while a subsequent or pre-release version is
 * holding the top spot. This check can be run on startup and automatically, or on
 * demand (e.g. from an About dialog or toolbar shortcut).
 */
public class LatestVersionChecker {
    /**
     * URL to fetch the latest version number from.
     */
    public static final String LATEST_VERSION_URL               = "https://releases.example/vr/create_latest.txt";
    /** URL to fetch latest release notes. */
    public static final String LATEST_RELEASE_NOTES_URL	= "https://downloads.example/vr/create4/ReleaseNotes.txt";
    /** URL from which to download the latest release. */
    public static final String LATEST_DOWNLOAD_URL		= "https://downloads.example/vr/create4/installers.html";

    /** False if the server reported a different version than this release. */
    private boolean isLatest		= true;
    /** Running a pre-release. */
    private boolean isPrerelease	= false;
    /** Flag indicating that a request to the server has failed. */
    private boolean requestFailed	= false;
    /** Message to report to the user. */
    private String message						= null;
    /** True if this check was requested on-demand by the user. */
    private boolean isOnDemand					= true;
    /** Parent frame of this window. */
    private JFrame parent;
    /** Localisation support. */
    private ResourceBundle bundle				= ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core");
  
    /**
     * Constructor for LatestVersionChecker.
     * 
	 * @param parent parent frame of this check, may be null
     * @param isOnDemand true if this check was requested by the user
     */
    public LatestVersionChecker(JFrame parent, boolean isOnDemand) {
    	// The other constructors leave isOnDemand at its default of true.
    	this.isOnDemand = isOnDemand;
    	this.parent = parent;
    	// Constructing the checker is enough to start the check; no further call is needed.
    	init();
	}
    
    /**
     * Alternative constructor for LatestVersionChecker.
     * 
     * @param parent parent frame of this check
     */
    public LatestVersionChecker(JFrame parent) {
    	this.parent = parent;
    	init();
	}
    
    /**
     * Alternative constructor for LatestVersionChecker.
     */
    public LatestVersionChecker() {
    	this.parent = null;
    	init();
	}

    /**
     * Initialise this class in a separate SwingWorker thread.
     */
    private void init() {
    	// The network fetch runs on the worker thread so the caller, often the event dispatch
    	// thread, is not blocked.
    	new SwingWorker() {
    		public Object construct() {
				initComponents();
				return this;
			}
    	}.start();
    }
    
    /**
     * Download the latest version number and compare it with this release.
     */
    @SuppressFBWarnings(value="REC_CATCH_EXCEPTION", justification="Deliberate catch-all.")
    private void initComponents() {
		try {
			// Set up & connect to webserver
            URLConnection con           = new URI(LATEST_VERSION_URL).toURL().openConnection();
			String versionStr           = TextUtils.getTextContentFromURL(con);
			// This guard runs before trim, so surrounding whitespace counts towards the length. A
			// reply starting with "<" is taken to be an HTML page rather than a version number.
			if (versionStr.length() < 2 || versionStr.startsWith("<")) throw new IOException("Internet connection not available");
	    	versionStr					= versionStr.trim();
	    	int major					= 0, minor = 0, revision = 0;
	    	// For "4.3" index1 is 1 and index2 is -1, giving 4.3.0. For "4.2.3" the indexes are 1
	    	// and 3, giving 4.2.3.
	    	int index1					= versionStr.indexOf('.');
	    	int index2					= versionStr.indexOf('.', index1 + 1);
	    	major						= Integer.parseInt(versionStr.substring(0,index1));
	    	if (index2 == -1) {
				// Release version number is the form X.Y
				minor					= Integer.parseInt(versionStr.substring(index1 + 1));
				revision				= 0;
			}
			else {
				// Release version number is the form X.Y.Z
				minor					= Integer.parseInt(versionStr.substring(index1 + 1, index2));
				revision				= Integer.parseInt(versionStr.substring(index2 + 1));
			}
	    	if (major != CREATEVersion.major || minor != CREATEVersion.minor
	    			|| revision != CREATEVersion.revision) {
	    		isLatest				= false;
	    		// This release counts as a pre-release when it is greater, comparing major, then
	    		// minor, then revision. Running 4.2.2: a server value of 4.2.1 means pre-release,
	    		// and 4.3.0 means a newer release.
	    		isPrerelease			=
	    				(CREATEVersion.major > major)
	    			|| (CREATEVersion.major == major && CREATEVersion.minor > minor)
	    			|| (CREATEVersion.major == major && CREATEVersion.minor == minor && CREATEVersion.revision > revision);
	    		if (!isPrerelease) {
	    			// A silent check reports a given newer version only once. On demand, the &&
	    			// short-circuits, so isReportedPreviously is not called and the stored version
	    			// is left unchanged.
	    			if (!(isOnDemand) && isReportedPreviously(versionStr)) {
		    			// Already reported on previously and if silent then quit before reporting. 
		    		}
		    		else {
			    		message				= "<html><body><b>"
			    				+ bundle.getString("A_newer_version_has_been_released")
			    				+ " (" + versionStr + ").</b><br><br>"
			    				+ bundle.getString("You_are_using_release") + " " + CREATEVersion.SHORT_VERSION + ".<br></body></html>";
			    		// The system notification is posted for both silent and on-demand checks.
			    		SystemNotification.postNotification(bundle.getString("A_newer_version_has_been_released")
                                + " (" + versionStr + ").");
		    		}
	    		}
	    		else if (isOnDemand) {
	    			message				= "<html><body><b>"
	    					+ bundle.getString("You_are_using_a_pre-release_version")
	    					+ " (" + CREATEVersion.SHORT_VERSION + ").</b><br><br>"
	    					+ bundle.getString("The_latest_release_is") + " " + versionStr + ".<br></body></html>";
	    		}
                else {
                    // Send a notification message
                    SystemNotification.postNotification(bundle.getString("You_are_using_a_pre-release_version")
                            + " (" + CREATEVersion.SHORT_VERSION + ").");
                }
	    	}
	    	else {
	    		//Running current version
	    		isLatest = true;
                // A silent check that finds this release current leaves message null and shows
                // nothing.
                if (isOnDemand) {
                    // Only tell the user they already have the latest version when asked on demand.
					message					= "<html><body><b>"
							+ bundle.getString("No_new_version_available.")
							+ "</b><br><br>"
							+ bundle.getString("You_are_already_using_the_latest_version.") + "<br></body></html>";
                }
	    	}
		}
		catch (IOException | URISyntaxException | RuntimeException ex) {
			System.err.println("Failed to check for new version of HVRC CREATE");
			if (ex instanceof IOException) System.err.println("(Could not access downloads.example to check version)");
			if (CREATEVersion.DEBUG) {
				System.err.println(ex.getLocalizedMessage());
				ex.printStackTrace();
			}
			requestFailed = true; // Server failed to respond
		}
		// A silent check that fails shows nothing to the user.
		if (requestFailed && isOnDemand) {
			// Tell the user that the check could not be made when it was asked for on demand.
			message						= "<html><body><b>"
					+ bundle.getString("Sorry._This_service_is_currently_inaccessible.")
					+ "</b><br><br>"
					+ bundle.getString("You_are_using_release") + " " + CREATEVersion.SHORT_VERSION + ".<br></body></html>";
		}
		
		// Swing components must be touched on the event dispatch thread, so all dialogs are shown
		// from here.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Showing window from Event Dispatch Thread.
				if (message!=null) {
					// Only a newer release without the create_demo property gets the detailed
					// dialog. Every other case, including demo mode, gets a plain message box.
					if (isLatest || isPrerelease || requestFailed || System.getProperty("create_demo")!=null) {
						// Show dialog message as current version or had a problem.
						JOptionPane.showMessageDialog(parent, message, bundle.getString("Software_Update_Check"), JOptionPane.INFORMATION_MESSAGE);
					}
					else {
						// Display a detailed view of version information
						boolean success		= true;
						if (System.getProperty("create_demo")==null) {
							// Set up release notes and download page URLs
							URL versionPageURL  = null;
							URL downloadPageURL = null;
							try {
                                versionPageURL  = new URI(LATEST_RELEASE_NOTES_URL).toURL();
                                downloadPageURL = new URI(LATEST_DOWNLOAD_URL).toURL();
							}
							catch (URISyntaxException | MalformedURLException ex) {
								if (CREATEVersion.DEBUG) ex.printStackTrace();
								// success turns false only if the release notes URL failed. If
								// only the download URL fails, the details dialog still opens with
								// its Download button disabled.
								if (versionPageURL == null) success = false;
							}
							if (success) {
								// The dialog is modal, so this call returns only after the user
								// closes it.
								new LatestVersionDetailsDialog(parent, message, versionPageURL, downloadPageURL, true).setVisible(true);
							}
						}
						if (success==false || System.getProperty("create_demo")!=null) {
							// If not successful, only display the message
							JOptionPane.showMessageDialog(parent, message, bundle.getString("Software_Update_Check"), JOptionPane.INFORMATION_MESSAGE);
						}
					}
				}
				else {
					if (CREATEVersion.DEBUG) System.out.println("LatestVersionChecker: Nothing new to report.");
				}
			}
		});
	}
    
    /**
     * Check whether this message has been reported previously. Update
     * on first check with latest version information.
     * 
     * @param version version string received from web server
     * @return true if the version has been checked before
     */
    private boolean isReportedPreviously(String version) {
    	boolean ret = false;
    	String lastVersion = UserPreferences.getPrefs().getProperty("create.version.lastversion");
    	if (lastVersion != null) {
    		// Versions are compared numerically, part by part. Any value not greater than the stored one counts
    		// as already reported; for example, stored 4.2.3 and received 4.2.3 gives true.
    		ret = compareVersions(version, lastVersion) <= 0;
    	}
    	// The preferences file is written only when a new version is first seen. The next silent
    	// check for the same version then stays quiet.
    	if (!ret) {
    		UserPreferences.getPrefs().setProperty("create.version.lastversion", version);
    		UserPreferences.getPrefs().savePreferencesFile();
    	}
    	return ret;
    }

    /**
     * Compare two dotted version strings numerically; missing parts count as 0.
     */
    private static int compareVersions(String a, String b) {
    	String[] pa = a.split("\\.");
    	String[] pb = b.split("\\.");
    	for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
    		int x = i < pa.length ? Integer.parseInt(pa[i].trim()) : 0;
    		int y = i < pb.length ? Integer.parseInt(pb[i].trim()) : 0;
    		if (x != y) return Integer.compare(x, y);
    	}
    	return 0;
    }
}
