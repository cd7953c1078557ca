/*
 * Starts the Model Bank Tool and routes model files given to it into the main window. Except on
 * macOS, main first registers as the single running instance and exits if that fails. It then
 * builds a ModelBankTool on the Swing event thread. The constructor sets up authentication,
 * proxies and popups, shows a splash, and uses a SwingWorker to build the MainFrame before showing
 * it and acting on a file argument. handleOpenFile takes later requests from a second launch or
 * the desktop handler and either dispatches them on the event thread or stores them with setArg.
 * Any startup failure ends in reportStartupFailure, which exits.
 */
package no.zenriro.hvrc.create.modelbank;

import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.utils.gui.JSplash;
import no.zenriro.hvrc.utils.preferences.HostPlatform;
import no.zenriro.hvrc.utils.swing.UIUtils;
import no.zenriro.hvrc.utils.swingworker.SwingWorker;
import no.zenriro.hvrc.utils.util.ApplicationInstanceManager;
import no.zenriro.hvrc.utils.util.VersionCheck;

/**
 * CREATE Model Bank Tool.
 */
public final class ModelBankTool {


    /**
     * Passed with the class name and arguments to registerInstance in main, which decides whether
     * this launch is a duplicate.
     */
    public static final int SINGLE_INSTANCE_NETWORK_SOCKET = 37543;

    // The MainFrame of the application.
    private MainFrame frame;

    /**
     * One shared preferences object drives the authenticator, proxy settings, the first-run check
     * and the later version check.
     */
    private final UserPreferences prefs = UserPreferences.getPrefs();

    // The application's welcome screen...
    private JSplash splash = null;

    // CREATE Model Bank entry point.
    public ModelBankTool(final String[] args) {

        new VersionCheck(null, "17", "1.7", true);

        // Associate an Authenticator with PasswordAuthentications so
        // http requests can authenticate themselves...
        prefs.initAuthenticator();

        prefs.updateProxyProperties();

        // Tooltips and popup menus become heavyweight, shown as separate native windows instead of
        // being painted inside the frame's lightweight layer.
        ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);

        try {
            // Quick password check...
            if (!(prefs.useLocalFilesystem()) && !Server.loginCheck(Server.getHost(), "CREATEscripts", 4)) {
                // A failed login only prints a debug message; startup goes on, and the login state
                // is checked again when the frame is shown.
                if (CREATEVersion.DEBUG) {
                    System.out.println("Login failed.");
                }
            }

            // Show the splash screen if not first run...
            if (!prefs.isFirstRun()) {
                // No splash is created on a first run, so splash stays null and each later hide is
                // guarded by a null check.
                splash = new JSplash(
                        null,
                        "no/zenriro/hvrc/create/modelbank/images/splash.gif",
                        "4.2.2 " + ResourceBundle.getBundle(
                                "no/zenriro/hvrc/create/core/core")
                                .getString("COPYRIGHT_STRING"),
                        null,
                        5000);
                splash.setVisible(true);
            }

            // Start up the main Model Bank Tool window...
            (new SwingWorker() {
                @Override
                public Object construct() {
                    try {
                        // The frame field is set here and read in finished(), so finished() can
                        // tell a failed build by finding it null.
                        frame = new MainFrame();
                        File fileArg = getFileArg(args);
                        if (fileArg != null) {
                            frame.setArg(fileArg);
                        }
                        // setArg runs before initComponents, so the frame already holds any file
                        // argument while its components are built.
                        frame.initComponents();
                    } catch (Exception e) {
                        // A failure here drops the frame, so finished() reports it and exits.
                        e.printStackTrace();
                        frame = null;
                    }
                    return this;
                }

                @Override
                public void finished() {
                    // After a failed build the splash is hidden before the error dialog appears,
                    // and finished() returns before any frame method is called.
                    if (frame == null) {
                        if (splash != null) {
                            splash.setVisible(false);
                        }
                        reportStartupFailure();
                        return;
                    }
                    frame.addWindowListener(frame);
                    frame.pack();
                    frame.setVisible(true);

                    // Make sure that the MainFrame window does not prohibit access to the login dialog.
                    if (!(Server.isLoggedIn())) {
                        frame.toBack();
                    }

                    // Hide the splash screen...
                    if (splash != null) {
                        splash.setVisible(false);
                    }

                    // Import a file if requested...
                    File arg = frame.getArg();
                    // The stored argument can come from getFileArg or from an earlier
                    // handleOpenFile deferral, which also accepts kmz. Matching is done on the
                    // lower-cased name, so "Scene.WRL" becomes "scene.wrl" and goes to doOpen.
                    // Nothing is done with the file unless the user is logged in.
                    if (Server.isLoggedIn() && arg != null) {
                        String name = arg.getName().toLowerCase();
                        if (name.endsWith("wrl") || name.endsWith("wrz")) {
                            frame.doOpen(arg);
                        } else if (name.endsWith("dae") || (CREATEVersion.DEBUG && name.endsWith("x3dv"))) {
                            frame.importModel(arg);
                        } else if (name.endsWith("kmz")) {
                            frame.importModel(arg);
                        } else if (name.endsWith("mbp")) {
                            frame.installPackage(arg);
                        }
                    }

                    // See if the user is trying to run a second instance of the app...
                    ApplicationInstanceManager.setApplicationInstanceListener(newInstanceArgs -> {
                        if (newInstanceArgs.length > 0) {
                            // Import a file if requested...
                            handleOpenFile(frame, newInstanceArgs[0]);
                        }
                        frame.toFront();
                        return frame.isVisible();
                    });

                    // Runs last, once the frame is visible and the file argument has been handled.
                    prefs.regularVersionCheck(frame);
                }
            }).start();

        } catch (Exception e) {
            e.printStackTrace();
            // Errors thrown while the constructor itself runs, before the SwingWorker starts, end
            // here in the same dialog and exit as a failed frame build.
            reportStartupFailure();
        }
    }

    /** Tells that the tool could not start, then exits with status 1. */
    private static void reportStartupFailure() {
        {
            // The message joins three bundle strings with newlines. The dialog blocks until it is
            // dismissed, and only then does the process exit with status 1.
            JOptionPane.showMessageDialog(null,
                    ResourceBundle.getBundle(
                            "no/zenriro/hvrc/create/modelbank/modelbank").getString("Failed_to_initialise_the_Model_Bank_Tool.") + "\n"
                            + ResourceBundle.getBundle(
                            "no/zenriro/hvrc/create/modelbank/modelbank").getString("Please_check_that_this_software_and_your_Java_run-time") + "\n"
                            + ResourceBundle.getBundle(
                            "no/zenriro/hvrc/create/modelbank/modelbank").getString("environment_has_been_installed_correctly."),
                    ResourceBundle.getBundle(
                            "no/zenriro/hvrc/create/modelbank/modelbank").getString("Initialisation_Failed"),
                    JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
    }

    /**
     * @return
     * True if the operation has been successful.
     */
    public static boolean handleOpenFile(MainFrame frame, String filePath) {
        if (frame != null) {
            File file = new File(filePath);
            if (!(file.exists())) {
                System.err.println("handleOpenFile: File does not exist");
                return false;
            } else if (!(
                    file.getName().toLowerCase().endsWith("wrl")
                            || file.getName().toLowerCase().endsWith("wrz")
                            || (CREATEVersion.DEBUG && file.getName().toLowerCase().endsWith("x3dv"))
                            || file.getName().toLowerCase().endsWith("kmz")
                            || file.getName().toLowerCase().endsWith("mbp")
                            || file.getName().toLowerCase().endsWith("dae")
            )
            ) {
                if (CREATEVersion.DEBUG) {
                    System.out.println("handleOpenFile: Unrecognised file type");
                }
                return false;
            } else {
                // An iconified frame is brought to the front before the file is handled, so the
                // user can see the result.
                if (frame.isIconified()) {
                    frame.toFront();
                }
                // The file is only acted on right away when the frame is visible and the user is
                // logged in. Otherwise it is stored with setArg, which is where the startup path
                // in finished() reads it.
                if (frame.isVisible() && Server.isLoggedIn()) {
                    // The work is deferred to the event thread and checked again for a modal
                    // dialog there, so it never opens on top of a dialog that is waiting for the
                    // user.
                    SwingUtilities.invokeLater(() -> {
                                if (!UIUtils.isModalDialogShowing()) {
                                    if (file.getName().toLowerCase().endsWith("mbp")) {
                                        frame.installPackage(file);
                                    } else if (
                                            file.getName().toLowerCase().endsWith("dae")
                                                    || file.getName().toLowerCase().endsWith("kmz")
                                                    || (CREATEVersion.DEBUG && file.getName().toLowerCase().endsWith("x3dv"))) {
                                        // dae, kmz and debug-only x3dv go through doImportModel
                                        // here, while the startup path uses importModel. Every
                                        // other accepted name, which is wrl or wrz, falls to
                                        // doOpen.
                                        frame.doImportModel(file);
                                    } else {
                                        frame.doOpen(file);
                                    }
                                } else {
                                    if (CREATEVersion.DEBUG) {
                                        System.out.println("handleOpenFile: Request ignored (MainFrame is busy)");
                                    }
                                }
                            }
                    );
                } else {
                    frame.setArg(file);
                }
                return true;
            }           
        } else {
            throw new IllegalStateException("handleOpenFile: MainFrame instance detached from listener");
        }
    }

    /**
     * Entry point for the Model Bank Tool program.
     *
     * @param args see <code>getFileArg(String[] args)</code> for description.
     */
    public static void main(final String[] args) {
        // On macOS no single-instance registration is made, so several launches can run at once.
        if ((!HostPlatform.isMacOSX()) && !(ApplicationInstanceManager.registerInstance(SINGLE_INSTANCE_NETWORK_SOCKET, ModelBankTool.class.toString(), args))) {
            System.out.println("Another instance of this application is already running.  Exiting.");
            System.exit(0);
        }
        // Create and display this application...
        javax.swing.SwingUtilities.invokeLater(() -> new ModelBankTool(args));
    }

    /**
     * @param args
     * The first argument (if any) should be a .wrl, .wrz, .dae or .mbp file. If this file
     * exists then a java.io.File object pointing to it is returned. Otherwise
     * <code>null</code> will be returned.
     *
     * @return
     * A File object which points to an input model, or <code>null</code> if none can be found.
     */
    public static File getFileArg(String[] args) {
        // Only args[0] is checked. It must end in wrl, wrz, dae or mbp, or x3dv in debug builds,
        // and the file must exist. For example, ["a.kmz"] gives null, and ["b.dae"] gives null
        // when b.dae is absent. Null or empty arrays also give null.
        File result = null;
        if (args != null && args.length > 0) {
            String path = args[0];
            if (path != null && (path.toLowerCase().endsWith("wrl")
                    || path.toLowerCase().endsWith("wrz")
                    || (CREATEVersion.DEBUG && path.toLowerCase().endsWith("x3dv"))
                    || path.toLowerCase().endsWith("dae")
                    || path.toLowerCase().endsWith("mbp"))) {
                File file = new File(path);
                if (file.exists()) {
                    result = file;
                }
            }
        }
        return result;
    }
}
