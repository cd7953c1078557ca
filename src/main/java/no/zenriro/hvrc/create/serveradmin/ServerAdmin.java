package no.zenriro.hvrc.create.serveradmin;

import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.utils.gui.JSplash;
import no.zenriro.hvrc.utils.preferences.HostPlatform;
import no.zenriro.hvrc.utils.swingworker.SwingWorker;
import no.zenriro.hvrc.utils.util.ApplicationInstanceManager;
import no.zenriro.hvrc.utils.util.VersionCheck;

/**
 * The main class for the Server Administration Tool.
 */

public final class ServerAdmin {
	private final UserPreferences prefs;
	private MainFrame frame = null;

	/**
	 * Port passed to registerInstance. Every copy of the tool must use the same value for a second
	 * launch to detect the first.
	 */
	public static final int SINGLE_INSTANCE_NETWORK_SOCKET = 37550;

	/**
	 * A reference to the splash window, if used.
	 * @see #ServerAdmin
	 */
	private JSplash splash = null;

	/**
	 * main runs this on the event dispatch thread through invokeLater.
	 */
	public ServerAdmin() {
		// Declare the supported server version.
		new VersionCheck(null, "17", null, true);
		prefs = UserPreferences.getPrefs();
		// Set up handling of HTTP authentication requests.
		prefs.initAuthenticator();
		try {
			// If this isn't the first time the application has run, we show the splash
			// screen. It is hidden once the frame is shown, or after 5 seconds.
			if(!prefs.isFirstRun()) {
				splash = new JSplash(null, "no/zenriro/hvrc/create/serveradmin/images/splash.gif", "4.2.2 "+ ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("COPYRIGHT_STRING"), null, 5000);
				splash.setVisible(true);
			}
			// Create the Swing Worker which builds the user interface and, once
			// finished, shows it and hides the splash screen.
			((SwingWorker) new SwingWorker() {
				@Override
				public Object construct() {
					try {
						frame = new MainFrame();
						frame.initComponents();
					}
					catch(Exception exception) {
						exception.printStackTrace();
						frame = null;
					}
					return(this);
				}

				@Override
				public void finished() {
					if(frame == null) {
						if(splash != null) {
							splash.setVisible(false);
						}
						reportStartupFailure();
						return;
					}
					frame.setVisible(true);
					if(!Server.isLoggedIn() && !prefs.isFirstRun()) {
						// We're not logged in, nor is this the first run, so bring this window to the back.
						frame.toBack();
					}
					if(splash != null) {
						splash.setVisible(false);
					}
					// This runs after the frame is visible, so the frame can serve as the parent
					// for anything the check shows.
					prefs.regularVersionCheck(frame);

					/* Set up and register something to handle events causing a new
					 * instance of the application to be created.
					 */
					ApplicationInstanceManager.setApplicationInstanceListener(new ApplicationInstanceManager.ApplicationInstanceListener() {

						@Override
						public boolean newInstanceCreated(final String[] args) {
							frame.toFront();
							return(frame.isVisible());
						}
					});
				}
			}).start();
		}
		catch(Exception e) {
			e.printStackTrace();
			reportStartupFailure();
		}
	}

	private static void reportStartupFailure() {
		{
			// Startup failure exits with status 1, unlike the status 0 used by normal and
			// duplicate-instance exits.
			String applicationFailed_title, applicationFailed_msg, failedToStart_err_msg, envWrong_err_msg;

			ResourceBundle serverAdminBundle = ResourceBundle.getBundle("no/zenriro/hvrc/create/serveradmin/serveradmin");
			failedToStart_err_msg = serverAdminBundle.getString("Failed_to_initialise_the_Server_Administration_Tool.");
			envWrong_err_msg = serverAdminBundle.getString("Please_check_that_this_software_and_your_Java_run-time");
			applicationFailed_msg = serverAdminBundle.getString("environment_has_been_installed_correctly.");
			applicationFailed_title = serverAdminBundle.getString("Initialisation_Failed");
			JOptionPane.showMessageDialog(null, failedToStart_err_msg+"\n"+envWrong_err_msg+"\n"+applicationFailed_msg, applicationFailed_title, JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
	}

	public static void main(String[] args) {

		/* If we are not on Mac OS X, we ensure that a second instance of the Server
		 * Admin Tool cannot be concurrently run.
		 */
		if(!HostPlatform.isMacOSX() && !ApplicationInstanceManager.registerInstance(SINGLE_INSTANCE_NETWORK_SOCKET, ServerAdmin.class.toString(), args)) {
			// Only one instance may be active at a time
			System.out.println("Another instance of this application is already running.  Exiting.");
			System.exit(0);
		}
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				new ServerAdmin();
			}
		});
	}
}
