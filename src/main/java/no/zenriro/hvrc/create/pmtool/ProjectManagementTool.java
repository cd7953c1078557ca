package no.zenriro.hvrc.create.pmtool;

import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.utils.gui.JSplash;
import no.zenriro.hvrc.utils.preferences.HostPlatform;
import no.zenriro.hvrc.utils.swingworker.SwingWorker;
import no.zenriro.hvrc.utils.util.ApplicationInstanceManager;
import no.zenriro.hvrc.utils.util.VersionCheck;

/**
 * This is the main class for the Project Management Tool 
 *
 */
public final class ProjectManagementTool {

	// This is for the purpose of obtaining a network port to use
	// as a lock for only running one instance of the PM tool
	public static final int SINGLE_INSTANCE_NETWORK_SOCKET = 37546;

	
	private MainFrame frame;
	private final UserPreferences prefs;
    private JSplash splash = null;

    /**
	 * Create and start the Project Management Tool
	 */
	public ProjectManagementTool() {
		// if necessary, check version
    	new VersionCheck(null, "17", null, true);
		prefs = UserPreferences.getPrefs();
		prefs.initAuthenticator();
		prefs.updateProxyProperties();

		// This catch covers only the splash and starting the worker. Failures inside construct()
		// happen later and never reach it.
		try {
	        // display splash screen
			if (!prefs.isFirstRun()) {
				// The splash is skipped on the first run.
				splash = new JSplash(null, "no/zenriro/hvrc/create/pmtool/images/splash.gif", 
						"4.2.2 " + ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("COPYRIGHT_STRING"), 
						null, 5000);
				splash.setVisible(true);	
			}

	        // create new frame in a different thread
			SwingWorker worker = new SwingWorker() {
				// Exceptions are printed here and reported in finished(), because the outer catch
				// has already finished once worker.start() returns, so it cannot report them.
				public Object construct() {
					try {
						// create a new frame
						frame = new MainFrame();
						frame.initComponents();
					} 
					catch (Exception e) {
						e.printStackTrace();
						frame = null;
					}

					return this;
				}

				// Runs after construct() has returned. The frame is shown before the splash is
				// hidden, so there is always a window on screen.
				public void finished() {
					if (frame == null) {
						if (splash != null)
							splash.setVisible(false);
						reportStartupFailure();
						return;
					}
					frame.setVisible(true);
					
					// hide splash screen
					if (splash != null)
						splash.setVisible(false);
					
			    	// if necessary, check version
			    	prefs.regularVersionCheck(frame);

					// install listener for further instances being started
					ApplicationInstanceManager.setApplicationInstanceListener(new ApplicationInstanceManager.ApplicationInstanceListener() {
						// called when another instance is started: bring this frame to the front
						public boolean newInstanceCreated(String[] arguments) {
							// This is the running instance's response to a later launch. The
							// launch itself exits in main().
							frame.toFront();

							return true;
						}
					});

				}
			};

			worker.start();
		} 
		catch (Exception e) {
			e.printStackTrace();
			reportStartupFailure();
		}
	}

	/** Tells that the tool could not start, then exits with status 1. */
	private static void reportStartupFailure() {
		{
			JOptionPane.showMessageDialog(null, 
					ResourceBundle.getBundle("no/zenriro/hvrc/create/pmtool/pmtool").getString("Failed_to_initialise_the_Project_Management_Tool.") + "\n" + 
							ResourceBundle.getBundle("no/zenriro/hvrc/create/pmtool/pmtool").getString("Please_check_that_this_software_and_your_Java_run-time") + "\n" + 
							ResourceBundle.getBundle("no/zenriro/hvrc/create/pmtool/pmtool").getString("environment_has_been_installed_correctly."),
							ResourceBundle.getBundle("no/zenriro/hvrc/create/pmtool/pmtool").getString("Initialisation_Failed"), JOptionPane.ERROR_MESSAGE);

			// Non-zero status, because initialisation failed and the user has been told.
			System.exit(1);
		}
	}
	
	public static void main(String[] args) {
		// on platforms other than MacOS, allow only a single running instance
		if (!HostPlatform.isMacOSX() && 
				!ApplicationInstanceManager.registerInstance(SINGLE_INSTANCE_NETWORK_SOCKET, ProjectManagementTool.class.toString(), args)) {
			// Exit status 0, because a second launch is not treated as an error.
			System.out.println("Another instance of this application is already running.  Exiting.");
			System.exit(0);
		}

		// The tool is constructed on the event dispatch thread, so the splash and dialogs are
		// created there.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new ProjectManagementTool();
			}
		});
	}
}
