package no.zenriro.hvrc.create.core.application;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.Desktop;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.desktop.AboutEvent;
import java.awt.desktop.AboutHandler;
import java.awt.desktop.PreferencesEvent;
import java.awt.desktop.PreferencesHandler;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;

import no.zenriro.hvrc.create.core.about.AboutBox;
import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.about.LatestVersionChecker;
import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.create.core.preferences.HostChangedListener;
import no.zenriro.hvrc.create.core.preferences.PreferencesFrame;
import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.utils.j3d.PluggableLoader;
import no.zenriro.hvrc.utils.notification.SystemNotification;
import no.zenriro.hvrc.utils.preferences.HostPlatform;
import no.zenriro.hvrc.utils.util.UrlUtils;

/**
 * ToolFrame is the abstract base class for a CREATE desktop application with a JFrame as container.
 */
public abstract class ToolFrame extends JFrame implements HostChangedListener,
        AboutHandler, PreferencesHandler {

    private static final Logger log = Logger.getLogger(ToolFrame.class.getName());

    // Shared identification of which tool this is
    protected int toolId = -1;
// Might be changed to be non-static in the future
    private static String toolName = null;

    // Location of the splash icon shown in the About dialog
    private String toolSplashLoc = null;

    // About Dialog
    private AboutBox aboutBoxDialog = null;

    // TODO: is preference reading done centrally in base frame,
    // or individually in each extended window class?
    // Currently a mix of both?
    protected UserPreferences prefs = null;

    // All ToolFrames may use the same centralised Preferences Window
    protected PreferencesFrame prefsWindow = null;

    // Menu Help Items
    protected JMenu menuHelp = new JMenu();
    protected JMenuItem menuHelpAboutCREATE = new JMenuItem();
    // Shown automatically on Mac
    protected JMenuItem menuHelpAbout = new JMenuItem();
    protected JMenuItem menuHelpCheckVersion = new JMenuItem();
    protected JMenuItem menuHelpOnlineHelp = new JMenuItem();



    // The ResourceBundle returned by getBundle()
    protected ResourceBundle bundle;

    protected Desktop theApplication = null;

    /**
     * The oldest Java version that is officially supported and supposed to work.  Other versions
     * may also work.
     */
    public static final String MIN_JAVA_VERSION = "17";

    public static final String MIN_J3D_VERSION = "1.7";

    @SuppressFBWarnings(value = "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD",
            justification = "Legacy design: toolName is shared across tool instances for framework configuration"
    )
    public ToolFrame(int id) {
        toolId = id;
        // toolName is static, so each new ToolFrame overwrites the name seen by every instance and
        // by the static initSystemNotifications.
        toolName = Server.Tool.getTool(toolId).getToolName();
        log.log(
                Level.INFO, "Running {0} {1} {2}",
                new Object[]{
                        toolName, CREATEVersion.VERSION, (CREATEVersion.DEBUG ? " [DEBUG]" : "")
                }
        );
        if (CREATEVersion.DEBUG) {
            postSystemNotification("Running in DEBUG mode");
        }
        if (Server.isLoggedIn()) {
            log.log(Level.INFO, "Connected to CREATE Server {0} - {1} (IP {2})", new Object[]{Server.getServerVersion(), Server.getHost(), Server.getHostIpAddress()});
        } else {
            if (Server.getHostIpAddress() != null) {
                log.log(Level.INFO, "Ready to connect to CREATE Server {0} (IP {1})", new Object[]{Server.getHost(), Server.getHostIpAddress()});
            } else {
                log.log(Level.INFO, "Configured to connect to inaccessible CREATE Server {0}", new Object[]{Server.getHost()});
            }
        }
        // TODO: Initialize handlers like this?
        if (Desktop.isDesktopSupported()) {
            // The About and Preferences handlers are registered only where the desktop supports
            // those actions. Elsewhere the Help and Edit menu items are the only way in.
            theApplication = Desktop.getDesktop();
            if (theApplication != null) {
                if (theApplication.isSupported(Desktop.Action.APP_ABOUT)) {
                    theApplication.setAboutHandler(this);
                }
                if (theApplication.isSupported(Desktop.Action.APP_PREFERENCES)) {
                    theApplication.setPreferencesHandler(this);
                }
            }
        }
    }

    /**
     * Initialize the Help menu
     *
     * @return JMenu Help
     */
    public synchronized JMenu initCommonHelpMenu() {

        // Prevent adding the menu items twice, if called twice
        if (menuHelp.getItemCount() > 0) {
            // Later calls return the same populated menu, so getHelpMenu can be called repeatedly
            // without adding duplicate items or listeners.
            return menuHelp;
        }

        // getBundle() must be set before this call, or getString is called on null.
        menuHelp.setText(getBundle().getString("Help"));
        menuHelp.add(menuHelpAboutCREATE);
        // On macOS the About entry is left out of the Help menu because the system application
        // menu reaches it through handleAbout.
        if (!HostPlatform.isMacOSX()) {
            menuHelp.add(menuHelpAbout);
        }
        menuHelp.add(new JSeparator());
        menuHelp.add(menuHelpCheckVersion);
        menuHelp.add(new JSeparator());
        menuHelp.add(menuHelpOnlineHelp);

        menuHelpAboutCREATE.setText(getBundle().getString("About_CREATE..."));
        // This label comes from the core bundle, not from getBundle(), so it does not depend on
        // the tool's own resources.
        menuHelpAbout.setText(ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("About") + " " + toolName);
        menuHelpCheckVersion.setText(getBundle().getString("Check_Version"));
        menuHelpOnlineHelp.setText(toolName + " " + getBundle().getString("Help"));

        // Set keyboard accelerator code
        int modMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

        // The online help accelerator is only set outside macOS.
        if (!HostPlatform.isMacOSX()) {
            menuHelpOnlineHelp.setAccelerator(HostPlatform.getHelpKey(modMask));
        }

        menuHelpAboutCREATE.addActionListener(this::menuHelpAboutCREATEActionPerformed);
        menuHelpAbout.addActionListener(this::menuHelpAboutActionPerformed);
        menuHelpCheckVersion.addActionListener(this::menuHelpCheckVersionActionPerformed);
        menuHelpOnlineHelp.addActionListener(this::menuHelpOnlineHelpActionPerformed);
        return menuHelp;
    }

    public JMenu getHelpMenu() {
        return initCommonHelpMenu();
    }

    /**
     * Show the CREATE "About CREATE" Dialog
     *
     * @param e When called from menu, ActionEvent should contain ActionEvent.Source as JMenuItem
     */
    private void menuHelpAboutCREATEActionPerformed(ActionEvent e) {
        JOptionPane.showMessageDialog(
                this,
                getBundle().getString("Control_Room_Engineering_Advanced_Toolkit_Environment") + "\n" + ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("COPYRIGHT_STRING"),
                getBundle().getString("About_CREATE"),
                JOptionPane.INFORMATION_MESSAGE
        );
    }

    /**
     * Show the tool-specific "About" dialog
     *
     * @param e When called from menu, the ActionEvent should contain ActionEvent.Source as JMenuItem
     */
    public void menuHelpAboutActionPerformed(ActionEvent e) {
        // If about box is already open, don't open again
        if (aboutBoxDialog != null) {
            return;
        }

        // prefs must already be set through setUserPreferences, since its error log is read here.
        // aboutBoxDialog is non-null only until setVisible returns, and the guard above relies on
        // that window.
        aboutBoxDialog = new AboutBox(this, toolSplashLoc, toolName, prefs.getErrorLog());
        aboutBoxDialog.setVisible(true);
        // Get rid of the window
        aboutBoxDialog.dispose();
        aboutBoxDialog = null;
    }

    /**
     * Check if  newer CREATE version is available on server
     *
     * @param e When called from menu, the ActionEvent should contain ActionEvent.Source as JMenuItem
     */
    private void menuHelpCheckVersionActionPerformed(ActionEvent e) {
        new LatestVersionChecker(this);
    }

    /**
     * Show "Online Help"
     *
     * @param e When called from menu, the ActionEvent should contain ActionEvent.Source as JMenuItem
     */
    private void menuHelpOnlineHelpActionPerformed(ActionEvent e) {
        try {
            // toURL can throw MalformedURLException, which is an IOException and is caught below.
            UrlUtils.openInExternalBrowser(new URI("http://help.example/vr/create4/documentation.html").toURL());
        } catch (IOException | URISyntaxException ex) {
            showError(ex.getLocalizedMessage() + " not accessible.", getBundle().getString("Error"));
        }
    }

    public void menuEditPreferencesActionPerformed(ActionEvent event) {
        // The preferences window is built once and then reused. Later calls refresh its fields
        // instead of rebuilding it. If building fails, an error is shown and nothing is made
        // visible.
        if (prefsWindow == null) {
            try {
                prefsWindow = new PreferencesFrame(prefs, toolId);
                if (getIconImages() != null) {
                    prefsWindow.setIconImages(getIconImages());
                }
                prefsWindow.addHostChangedListener(this);
                prefsWindow.setLocationRelativeTo(this);
            } catch (final Exception e) {
                showError(getBundle().getString("Failed_to_create_preferences_window"), getBundle().getString("Error"));
                return;
            }
        } else {
            prefsWindow.updateFields();
        }
        prefsWindow.setVisible(true);
    }

    /* Application Menu Listeners */
    @Override
    public void handlePreferences(final PreferencesEvent e) {
        log.log(Level.FINE, "Desktop PreferencesEvent {0}", new Object[]{e.toString()});
        // The action handler ignores its event, so passing null is enough.
        menuEditPreferencesActionPerformed(null);
    }

    @Override
    public void handleAbout(final AboutEvent e) {
        log.log(Level.FINE, "Desktop AboutEvent {0}", new Object[]{e.toString()});
        // menuHelpAboutActionPerformed does not read its event, so null is passed.
        menuHelpAboutActionPerformed(null);
    }

    @Override
    public abstract void hostChanged();

    /**
     * Typically used to warn about general conditions.
     *
     * @param message the message to show
     * @param title   the title of the dialog
     */
    public final void showWarning(String message, String title) {
        JOptionPane.showMessageDialog(this,
                message,
                title,
                JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Typically used when an exception was caught.
     *
     * @param message the message to show
     * @param title   the title of the dialog
     */
    public final void showError(String message, String title) {
        // Errors go both to the system notification and to a modal dialog.
        postSystemNotification(message);
        JOptionPane.showMessageDialog(this,
                message,
                title,
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Used to show an informational message.
     *
     * @param message the message to show.
     */
    public final void showMessageDialog(String message) {
        postSystemNotification(message);
        JOptionPane.showMessageDialog(this,
                message);
    }

    public final void showInformationDialog(final String message, final String title) {
        // Unlike showError, this uses either the notification or a dialog, never both.
        if (SystemNotification.isSystemNotificationSupported()) {
            postSystemNotification(message);
        } else {
            JOptionPane.showMessageDialog(this,
                    message,
                    title,
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }

    @SuppressFBWarnings(value = "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD",
            justification = "Legacy design: toolName is shared across tool instances for framework configuration"
    )
    public void setToolName(String toolName) {
        ToolFrame.toolName = toolName;
    }

    public void setToolSplashLoc(String toolSplashLoc) {
        this.toolSplashLoc = toolSplashLoc;
    }

    @Deprecated
    public void setToolHelpSetLoc(String toolHelpSetLoc) {
    }

    public void setUserPreferences(UserPreferences prefs) {
        this.prefs = prefs;
    }

    protected PreferencesFrame getPreferencesWindow() {
        return prefsWindow;
    }

    public ResourceBundle getBundle() {
        return bundle;
    }

    public void setBundle(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    /**
     * Initializes the system tray
     */
    public static void initSystemNotifications(String imageLocation) {
        // The tray uses the static toolName, so call this after a ToolFrame is constructed or
        // setToolName has run.
        Image icon = Toolkit.getDefaultToolkit().createImage(imageLocation);
        SystemNotification.initSystemTray(toolName, icon);
    }

    public static void postSystemNotification(String message) {
        log.log(Level.FINE, message);
        SystemNotification.postNotification(message);
    }

    @Override
    public void setTitle(String title) {
        if (CREATEVersion.DEBUG) {
            // Every title gets the suffix in DEBUG builds, including titles set by subclasses.
            title += " - DEBUG";
        }
        // TODO: Maybe in future add " [ONLINE]" or "[OFFLINE]" here when depending on mode
        super.setTitle(title);
    }

    // TODO: rename and refactor into only setting preference without immediate storing
    protected void setAndSaveProperty(String property, boolean newSetting) {
        this.prefs.setBooleanProperty(property, newSetting);
        // Each call writes the preferences file right away.
        this.prefs.savePreferencesFile();
    }

    /**
     * Registers supported model loaders
     */
    public static void registerModelLoaders() {

        // The following loaders are always enabled
        PluggableLoader.addLoader("no.zenriro.hvrc.utils.j3d.collada.SAXLoader", null, new String[]{"dae"});
        PluggableLoader.addLoader("no.zenriro.hvrc.utils.j3d.kmz.KmzLoader", null, new String[]{"kmz"});

        // The following loaders are only enabled if the Developer prefs allow experimental loaders
        if (UserPreferences.getPrefs().getBooleanProperty("create.enableExperimental3DLoaders")) {
            // Each extension is registered separately, even though both map to the same loader
            // class.
            PluggableLoader.addLoader("no.zenriro.hvrc.utils.j3d.gltf.GlTFLoader", null, new String[]{"glb"});
            PluggableLoader.addLoader("no.zenriro.hvrc.utils.j3d.gltf.GlTFLoader", null, new String[]{"gltf"});

            PluggableLoader.addLoader("org.jogamp.java3d.loaders.lw3d.Lw3dLoader", null, new String[]{"lwo"});

            PluggableLoader.addLoader("no.zenriro.hvrc.utils.j3d.obj.ObjLoader", null, new String[]{"obj"});

            PluggableLoader.addLoader("no.zenriro.hvrc.utils.j3d.ply.PlyLoader", null, new String[]{"ply"});

            PluggableLoader.addLoader("no.zenriro.hvrc.utils.j3d.ogreimport.OgreLoader", null, new String[]{"scene"});
        }

        PluggableLoader.addLoader("org.jdesktop.j3d.loaders.vrml97.VrmlLoader", null, new String[]{"wrl"});
    }
}
