package no.zenriro.hvrc.create.guidelinetool;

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
 * GuidelineTool
 *
 * This is the main class for the Guideline Tool application.
 * It is responsible for initialising and launching the MainFrame class, along
 * with a JSplash panel if required.
 *
 */
public final class GuidelineTool {

    /**
     * The network socket which is opened by the single
     * instance manager.
     */
    public static final int SINGLE_INSTANCE_NETWORK_SOCKET = 37545;

    /**
     * Reference to the user preferences object
     */
    private final UserPreferences prefs = UserPreferences.getPrefs();

    /**
     * Reference to the MainFrame GUI object
     */
    private MainFrame frame;

    /**
     * Reference to the JSplash splash screen. May be null if splash
     * screen is not required.
     */
    private JSplash splash = null;

    /**
     * Constructor initialises the preferences, checks the server connection,
     * shows the splash screen and builds the main frame.
     *
     */
    public GuidelineTool() {

        // The following line will initialise the version checker
        //
        new VersionCheck(null,
                "17",
                null,
                true);

        // Initialise HTTP authenticator, using saved credentials,
        // if available.
        //
        prefs.initAuthenticator();

        // Initialise HTTP proxy parameters
        //
        prefs.updateProxyProperties();

        try {

            // Test server connection
            //
            if (!prefs.useLocalFilesystem()) {

                // The result is only printed in debug builds; startup continues whether or not the
                // login succeeds, and Server.isLoggedIn() later decides where the frame is placed.
                boolean loginOK = Server.loginCheck(
                        Server.getHost(),
                        "CREATEscripts",
                        3);

                if (!loginOK && CREATEVersion.DEBUG) {

                    System.out.println("Login failed.");
                }
            }

            // Construct a splash screen unless this is the first run
            //
            if (!prefs.isFirstRun()) {

                // Construct a splash screen
                //
                String splashImagePath = new String(
                        "no/zenriro/hvrc/create/guidelinetool/images/splash.gif");

                // The version on the splash is written here as a literal, so it is not taken from
                // CREATEVersion and must be kept in step by hand.
                String splashVersion = "4.2.2 "
                        + ResourceBundle.getBundle(
                        "no/zenriro/hvrc/create/core/core").getString("COPYRIGHT_STRING");

                // Splash screen visible for 5 seconds
                //
                splash = new JSplash(null, splashImagePath, splashVersion, null, 5000);
                // The splash is shown before the worker starts so that it covers frame
                // construction; it is hidden in finished() only after the frame is visible.
                splash.setVisible(true);
            }

            SwingWorker worker = new SwingWorker() {

                @Override
                public Object construct() {

                    // Exceptions thrown while building the frame are printed here and never reach
                    // the outer catch; frame is left null so finished() raises the
                    // initialisation-failure dialog.
                    try {

                    frame = new MainFrame();
                        frame.initComponents();
                    }catch (Exception exception)
                    {
                        exception.printStackTrace();
                        frame = null;
                    }

                    return this;
                }

                @Override
                public void finished() {

                    if (frame == null) {

                        if (splash != null) {

                            splash.setVisible(false);
                        }
                        reportStartupFailure();
                        return;
                    }

                    frame.pack();
                    frame.setVisible(true);
                    // When not logged in, the frame is sent behind other windows right after being
                    // shown.
                    if (!Server.isLoggedIn()) {
                        frame.toBack();
                    }

                    if (splash != null) {

                        splash.setVisible(false);
                    }

                    // The version check runs only once the frame exists and is visible, with the
                    // frame as its parent.
                    prefs.regularVersionCheck(frame);

                    // Registered last, after frame is set, because the listener calls
                    // frame.toFront(); a later launch brings this window forward and reports
                    // whether it is visible.
                    ApplicationInstanceManager.setApplicationInstanceListener(new ApplicationInstanceManager.ApplicationInstanceListener() {

                        @Override
                        public boolean newInstanceCreated(String[] args) {

                            frame.toFront();
                            return frame.isVisible();
                        }
                    });
                }
            };

            // The catch below covers only failures before and while starting the worker, such as a
            // missing resource bundle key.
            worker.start();
        } catch (Exception e) {

            e.printStackTrace();
            reportStartupFailure();
        }
    }

    /** Tells that the tool could not start, then exits with status 1. */
    private static void reportStartupFailure() {
        {
            JOptionPane.showMessageDialog(null,
                    ResourceBundle.getBundle(
                    "no/zenriro/hvrc/create/guidelinetool/guidelinetool").getString("Failed_to_initialise_the_Guideline_Tool.")
                    + "\n"
                    + ResourceBundle.getBundle(
                    "no/zenriro/hvrc/create/guidelinetool/guidelinetool").getString("Please_check_that_this_software_and_your_Java_run-time")
                    + "\n"
                    + ResourceBundle.getBundle(
                    "no/zenriro/hvrc/create/guidelinetool/guidelinetool").getString("environment_has_been_installed_correctly."),
                    ResourceBundle.getBundle(
                    "no/zenriro/hvrc/create/guidelinetool/guidelinetool").getString("Initialisation_Failed"),
                    JOptionPane.ERROR_MESSAGE);
            // showMessageDialog is modal, so the exit with status 1 happens only after the user
            // dismisses the error.
            System.exit(1);
        }
    }

    /**
     * This is the main entry point for the GuidelineTool, which starts off
     * the necessary GUI initialisation processes.
     *
     * @param args program arguments
     */
    public static void main(final String[] args) {

        // Only allow one instance of this class.
        //
        if (!HostPlatform.isMacOSX() && !ApplicationInstanceManager.registerInstance(
                SINGLE_INSTANCE_NETWORK_SOCKET,
                GuidelineTool.class.toString(),
                args)) {
            // Reached only off Mac OS X, when registerInstance reports that the instance port is
            // already taken; on Mac OS X every launch continues.
            System.out.println("Another instance of this application is "
                    + "already running.  Exiting.");
            // A second launch is not treated as an error, so the exit status is 0.
            System.exit(0);
        }

        // The GuidelineTool is built on the event dispatch thread because its constructor creates
        // Swing components such as the splash screen and error dialogs.
        javax.swing.SwingUtilities.invokeLater(
                new Runnable() {

                    /**
                     * Creates a new instance of GuidelineTool
                     */
                    @Override
                    public void run() {

                        new GuidelineTool();
                    }
                });
    }
}
