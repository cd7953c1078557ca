/*
 * Starts the verification tool: main enforces a single running copy except on Mac OS X, then
 * creates VerificationTool on the Swing event thread. The constructor configures preferences,
 * shows a splash when this is not the first run, and starts a SwingWorker. Its construct() builds
 * and initialises the MainFrame, and its finished() packs and shows the frame, hides the splash,
 * runs the regular version check and registers a listener that brings the frame forward when a
 * second launch is attempted. Any initialisation failure leads to an error dialog and exit status
 * 1.
 */
package no.zenriro.hvrc.create.vvtool;

import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.utils.gui.JSplash;
import no.zenriro.hvrc.utils.preferences.HostPlatform;
import no.zenriro.hvrc.utils.swingworker.SwingWorker;
import no.zenriro.hvrc.utils.util.ApplicationInstanceManager;
import no.zenriro.hvrc.utils.util.VersionCheck;

public final class VerificationTool {

    /** Port number used to represent this application on the local computer. */
    
    public static final int SINGLE_INSTANCE_NETWORK_SOCKET = 37548;

    private final UserPreferences prefs;

    /**
     * Set by construct() and used by finished() and the instance listener; remains null when
     * construction throws.
     */
    private MainFrame frame;
    /**
     * Stays null on a first run, which is why finished() checks it before hiding it.
     */
    private JSplash splash;

    /**
     * Creates a new instance of VerificationTool
     */
    public VerificationTool() {

        new VersionCheck(null, "17", "1.7", true);

        prefs = UserPreferences.getPrefs();
        prefs.initAuthenticator();
        // Authenticator and proxy properties are set up before the worker starts, so they are in
        // effect during frame construction.
        prefs.updateProxyProperties();

        try {
            // Only splash if not first run
            if (!prefs.isFirstRun()) {
                splash = new JSplash(null, "no/zenriro/hvrc/create/vvtool/images/splash.gif", "4.2.2 "
                        + ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("COPYRIGHT_STRING"), null,
                        10000);

                splash.setVisible(true);
            }

            SwingWorker worker = new SwingWorker() {

                @Override
                public Object construct() {
                    try {
                        // Exceptions here are only printed. If construction or initialisation
                        // fails, frame is left null, so pack() in finished() throws and the error
                        // dialog and exit follow.
                        frame = new MainFrame();
                        frame.initComponents();
                    } catch (final Exception e) {
                        e.printStackTrace();
                        frame = null;
                    }
                    // The worker returns itself as its result; finished() relies on the frame
                    // field instead.
                    return this;
                }

                @Override
                public void finished() {
                    try {

                        frame.pack();
                        frame.setVisible(true);

                        if (splash != null) {
                            splash.setVisible(false);
                        }

                        // Runs only after the frame has been packed and shown, with that frame
                        // passed in.
                        prefs.regularVersionCheck(frame);

                        // Registered only after the frame is visible, so the listener always finds
                        // frame set.
                        ApplicationInstanceManager
                                .setApplicationInstanceListener(new ApplicationInstanceManager.ApplicationInstanceListener() {

                                    // A different instance has tried to launch
                                    // Bring focus to this one
                                    @Override
                                    public boolean newInstanceCreated(final String[] args) {
                                        frame.toFront();

                                        // The caller receives the frame's visibility after it has
                                        // been brought to the front.
                                        return frame.isVisible();
                                    }
                                });

                    } catch (final Exception e) {

                        System.err.println("VT: Initialisation error: " + e);
                        e.printStackTrace();

                        // When construction failed, frame is null and the dialog falls back to
                        // Swing's default parent.
                        JOptionPane.showMessageDialog(frame, ResourceBundle
                                .getBundle("no/zenriro/hvrc/create/vvtool/vvtool").getString(
                                        "Failed_to_initialise_the_Verification_Tool.")
                                + "\n"
                                + ResourceBundle.getBundle("no/zenriro/hvrc/create/vvtool/vvtool").getString(
                                        "Please_check_that_this_software_and_your_Java_run-time")
                                + "\n"
                                + ResourceBundle.getBundle("no/zenriro/hvrc/create/vvtool/vvtool").getString(
                                        "environment_has_been_installed_correctly."),
                                ResourceBundle.getBundle("no/zenriro/hvrc/create/vvtool/vvtool").getString(
                                        "Initialisation_Failed"), JOptionPane.ERROR_MESSAGE);
                        // Stops the process with status 1, because no usable main window exists.
                        System.exit(1);
                    }
                }
            };
            worker.start();
        } catch (final Exception e) {
            // Reached when something fails before the worker takes over, such as splash creation,
            // a resource lookup or worker.start(); the dialog has no parent frame.
            e.printStackTrace();
            JOptionPane
            .showMessageDialog(null, ResourceBundle.getBundle("no/zenriro/hvrc/create/vvtool/vvtool").getString(
                    "Failed_to_initialise_the_Verification_Tool.")
                    + "\n"
                    + ResourceBundle.getBundle("no/zenriro/hvrc/create/vvtool/vvtool").getString(
                            "Please_check_that_this_software_and_your_Java_run-time")
                            + "\n"
                            + ResourceBundle.getBundle("no/zenriro/hvrc/create/vvtool/vvtool").getString(
                            "environment_has_been_installed_correctly."),
                            ResourceBundle.getBundle("no/zenriro/hvrc/create/vvtool/vvtool").getString(
                            "Initialisation_Failed"), JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
    }

    /**
     * @param args
     *            the command line arguments
     */
    public static void main(final String[] args) {

        // Single-instance registration is skipped on Mac OS X
        if(!HostPlatform.isMacOSX() && !ApplicationInstanceManager.registerInstance(SINGLE_INSTANCE_NETWORK_SOCKET,
                VerificationTool.class.toString(), args)) {
            // registerInstance returning false is taken to mean another copy is running; this
            // process exits with status 0 instead of opening a second window.
            System.out.println("Another instance of this application is already running.  Exiting.");
            System.exit(0);
        }

        // Defers construction to the event dispatch thread, where the splash and worker are
        // created.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                new VerificationTool();
            }
        });
    }
}
