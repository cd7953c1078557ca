/*
 * Starts the User Tool: main exits early if another instance is registered (outside macOS), then
 * builds a UserTool on the Swing event thread. The constructor runs a VersionCheck, loads
 * preferences and applies the authenticator and proxy settings, attempts a server login and shows
 * a splash screen unless this is the first run. A SwingWorker then creates and initialises
 * MainFrame; its finished step shows the frame, hides the splash, runs the regular version check
 * and registers a listener that raises the frame when another launch is reported. A setup failure
 * shows an error dialog and exits with status 1.
 */
package no.zenriro.hvrc.create.usertool;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.utils.gui.JSplash;
import no.zenriro.hvrc.utils.preferences.HostPlatform;
import no.zenriro.hvrc.utils.swingworker.SwingWorker;
import no.zenriro.hvrc.utils.util.ApplicationInstanceManager;
import no.zenriro.hvrc.utils.util.VersionCheck;

/**
 * This class represents the main application and is invoked by the user to run
 * the program.
 *
 */
public final class UserTool {
    /**
     * Passed to ApplicationInstanceManager.registerInstance in main as the first argument of the
     * single-instance check.
     */
    public static final int SINGLE_INSTANCE_NETWORK_SOCKET = 37547;
    private UserPreferences prefs = null;
    /**
     * Written by the worker's construct and read in finished and in the instance listener; left
     * null when construction fails.
     */
    private MainFrame frame = null;
    private JSplash splash = null;

    /**
     * Creates a new instance of UserTool
     */
    @SuppressFBWarnings(value="DM_EXIT",
            justification="Exit point for this application.")
    public UserTool() {
        new VersionCheck(null, "17", null, true);
        prefs = UserPreferences.getPrefs();
        // The authenticator and proxy properties are applied before Server.loginCheck below.
        prefs.initAuthenticator();
        prefs.updateProxyProperties();

        try {
            // A failed login does not stop startup; it is printed only when DEBUG is set, and
            // finished later uses Server.isLoggedIn to decide whether to push the frame back.
            if (!Server.loginCheck(Server.getHost(), "CREATEscripts", 2)) {
                if (CREATEVersion.DEBUG) {
                    System.out.println("Login failed.");
                }
            }

            // On the first run splash stays null, and the null checks in finished skip hiding it.
            if (!prefs.isFirstRun()) {
                splash = new JSplash(null, "no/zenriro/hvrc/create/usertool/images/splash.gif",
                        "4.2.2 " + ResourceBundle.getBundle(
                        "no/zenriro/hvrc/create/core/core").getString("COPYRIGHT_STRING"),
                        null, 5000);
                splash.setVisible(true);
            }

            SwingWorker worker = new SwingWorker() {
                @Override
                public Object construct() {
                    try {
                        // Any exception from the constructor or initComponents is printed and
                        // leaves frame null, which finished treats as a startup failure.
                        frame = new MainFrame();
                        frame.initComponents();
                    } catch (Exception e) {
                        e.printStackTrace();
                        frame = null;
                    }
                    return this;
                }

                @Override
                public void finished() {
                    if (null == frame) {
                        if (null != splash) {
                            splash.setVisible(false);
                        }
                        // reportStartupFailure ends in System.exit(1), so the setVisible call
                        // below is never reached with a null frame.
                        reportStartupFailure();
                    }
                    frame.setVisible(true);

                    if (!Server.isLoggedIn() && !prefs.isFirstRun()) {
                        frame.toBack();
                    }

                    if (null != splash) {
                        splash.setVisible(false);
                    }

                    prefs.regularVersionCheck(frame);

                    ApplicationInstanceManager.setApplicationInstanceListener(
                            new ApplicationInstanceManager.ApplicationInstanceListener() {

                                @Override
                                public boolean newInstanceCreated(String[] args) {
                                    // Brings the existing window forward and answers the callback
                                    // with whether the frame is visible.
                                    frame.toFront();
                                    return frame.isVisible();
                                }
                            });
                }
            };

            worker.start();
        } catch (Exception e) {
            e.printStackTrace();
            // Catches failures from the login check, splash creation and worker start; failures
            // inside the worker are handled in finished instead.
            reportStartupFailure();
        }
    }

    /** Tells that the tool could not start, then exits with status 1. */
    private static void reportStartupFailure() {
        {
            // The message joins three bundle strings with newlines.
            JOptionPane.showMessageDialog(null,
                    ResourceBundle.getBundle("no/zenriro/hvrc/create/usertool/usertool").getString(
                    "Failed_to_initialise_the_User_Tool.") + "\n"
                    + ResourceBundle.getBundle("no/zenriro/hvrc/create/usertool/usertool").getString(
                    "Please_check_that_this_software_and_your_Java_run-time") + "\n"
                    + ResourceBundle.getBundle("no/zenriro/hvrc/create/usertool/usertool").getString(
                    "environment_has_been_installed_correctly."),
                    ResourceBundle.getBundle("no/zenriro/hvrc/create/usertool/usertool").getString(
                    "Initialisation_Failed"), JOptionPane.ERROR_MESSAGE);
            // Status 1 marks failure, unlike the status 0 used in main when another instance is
            // already running.
            System.exit(1);
        }
    }

    /**
     * Starts the application.
     *
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // On macOS the instance check is skipped entirely, so several copies may start.
        if (!HostPlatform.isMacOSX()) {
            if (!ApplicationInstanceManager.registerInstance(
                    SINGLE_INSTANCE_NETWORK_SOCKET,
                    UserTool.class.toString(), args)) {
                // a previous instance already exists
                System.out.println("Another instance of this application is "
                        + "already running.  Exiting.");
                // Status 0 because a running copy already exists and this launch simply steps
                // aside.
                System.exit(0);
            }
        }

        // UserTool is constructed on the event dispatch thread, so its splash and any startup
        // dialog are created there.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                new UserTool();
            }
        });
    }
}
