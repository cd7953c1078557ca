package no.zenriro.hvrc.create.core.preferences;

import com.formdev.flatlaf.FlatLightLaf;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.about.LatestVersionChecker;
import no.zenriro.hvrc.create.core.crypto.Crypto;
import no.zenriro.hvrc.create.core.net.HttpUtils;
import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.create.core.preferences.wizard.FinalPage;
import no.zenriro.hvrc.create.core.preferences.wizard.GraphicsPage;
import no.zenriro.hvrc.create.core.preferences.wizard.HostPage;
import no.zenriro.hvrc.create.core.preferences.wizard.ResultProducer;
import no.zenriro.hvrc.create.core.preferences.wizard.UpdatesPage;
import no.zenriro.hvrc.utils.logging.LoggingErrOutputStream;
import no.zenriro.hvrc.utils.logging.LoggingManager;
import no.zenriro.hvrc.utils.logging.LoggingOutOutputStream;
import no.zenriro.hvrc.utils.preferences.HostPlatform;
import no.zenriro.hvrc.utils.preferences.PropertyHandler;
import no.zenriro.hvrc.utils.table.JPrintableColorTable;
import no.zenriro.hvrc.utils.text.UnitConverter;
import no.zenriro.hvrc.utils.util.GetUser;

import org.netbeans.api.wizard.WizardDisplayer;
import org.netbeans.spi.wizard.WizardPage;

/**
 * Process-wide preferences singleton. Construction fills in defaults for missing keys and copies
 * many of them into Java system properties, Locale and Swing, so the order of initialisation
 * matters.
 */
public final class UserPreferences {

    private static final Logger log = Logger.getLogger(UserPreferences.class.getName());

    public static final String CREATE_LOG_LEVEL = "create.loglevel";
    public static final String CREATE_DEBUG = "create.debug";
    public static final String CREATE_OFFLINE = "create.offline";
    public static final String CREATE_DEBUG_LOADER_VRML97 = "create.debug.loader.vrml97";
    public static final String CREATE_DEBUG_REPORT_ENHANCED_REPORT_WINDOW = "create.debug.report.enhancedReportWindow";
    public static final String CREATE_PREFS_OFFER_INSTALLED_LOOKS = "create.prefs.offerInstalledLooks";
    public static final String CREATE_DATA_DIR = "create.data.dir";
    public static final String CREATE_VT_DEBUG_WORLD_OPEN_DIALOG = "create.vt.debug.worldOpenDialog";
    public static final String ENABLE_COLLADA_PUBLISHING = "create.enableColladaPublishing";
    public static final String CREATE_ENABLE_USD_EXPORT = "create.enableUSDExport";
    public static final String CREATE_ALLOW_HDPI_WINDOWS = "create.allowHiDPI";
    public static final String CREATE_CACHING = "create.caching";
    public static final String CREATE_MIPMAP = "create.mipmap";
    public static final String CREATE_IMPLICIT_ANTIALIASING = "create.implicitAntialiasing";
    public static final String CREATE_RENDERLOCK = "create.renderLock";
    public static final String CREATE_OPTIMIZE_FOR_SPACE = "create.optimizeForSpace";
    public static final String CREATE_STEREO = "create.stereo";
    public static final String CREATE_STEREO_EYE_DISTANCE = "create.stereo.eyeDistance";
    public static final String CREATE_CLIP_PLANE_RATIO = "create.clipPlaneRatio";
    public static final String CREATE_USE_CUSTOM_CLIP_PLANE = "create.useCustomClipPlane";
    public static final String CREATE_NEAR_CLIP_PLANE = "create.nearClipPlane";
    public static final String CREATE_FAR_CLIP_PLANE = "create.farClipPlane";
    public static final String CREATE_HOST = "create.host";
    public static final String CREATE_PROXY_SET = "create.proxySet";
    public static final String CREATE_PROXY_HOST = "create.proxyHost";
    public static final String CREATE_PROXY_PORT = "create.proxyPort";
    public static final String CREATE_PROXY_AUTH_SET = "create.proxyAuthSet";
    public static final String CREATE_PROXY_USER = "create.proxyUser";
    public static final String CREATE_PROXY_PASSWORD = "create.proxyPassword";
    public static final String CREATE_PROXY_RESPECT_SYSTEM_PROXY = "create.proxy.respectSystemProxy";
    public static final String CREATE_FOV = "create.fov";
    public static final String CREATE_TRAVEL_SPEED = "create.travelSpeed";
    public static final String CREATE_SHOW_NAME_OF_SELECTION = "create.showNameOfSelection";
    public static final String CREATE_SHOW_ANNOTATIONS = "create.showAnnotations";
    public static final String CREATE_SHOW_COMPASS = "create.showCompass";
    public static final String CREATE_SHOW_ORIGO = "create.showOrigo";
    public static final String CREATE_SHOW_SNAP_BOXES = "create.showSnapBoxes";
    public static final String CREATE_SHOW_GRID = "create.showGrid";
    public static final String CREATE_GRID_CELL_DISTANCE = "create.grid.cellDistance";
    public static final String CREATE_GRID_COLOR = "create.grid.color";
    public static final String CREATE_SHOW_BACKGROUND_PROPERTY = "create.showBackground";
    public static final String CREATE_BACKGROUND_PROPERTY = "create.background";
    public static final String CREATE_LOOK = "create.look";
    public static final String CREATE_LANGUAGE = "create.language";
    public static final String CREATE_UNITS = "create.units";
    public static final String CREATE_VERSION_AUTOCHECK = "create.version.autocheck";
    public static final String CREATE_SERVER_AUTOLOGIN = "create.server.autologin";
    public static final String CREATE_LIMIT_TEXTURE_DIMENSIONS = "create.limitTexDim";
    public static final String CREATE_MAX_TEXTURE_DIMENSION = "create.maxTexDim";
    public static final String CREATE_ENABLE_EXPERIMENTAL_3D_LOADERS = "create.enableExperimental3DLoaders";
    public static final String NO_PBUFFER_SUPPORT = "create.noPbufferSupport";
    public static final String CREATE_MBT_DETAILS = "create.mbt.details";
    public static final String CREATE_MBT_AUTOROTATE_PROPERTY = "create.mbt.autorotate";
    public static final String CREATE_MBT_GRID_PROPERTY = "create.mbt.grid";
    public static final String CREATE_MBT_SHOW_DIMENSIONS = "create.mbt.dimensions";
    public static final String CREATE_MBT_AXES_PROPERTY = "create.mbt.axes";
    public static final String CREATE_MBT_SMALL_ICONS_PROPERTY = "create.mbt.smallIcons";
    public static final String CREATE_MBT_ICON_TEXT_PROPERTY = "create.mbt.iconText";
    public static final String CREATE_MBT_ADJUSTMENT_SETTING_USER_PREFERENCES_PREFIX = "create.mbt.convert.";
    public static final String CREATE_LT_SHOW_DIMENSIONS = "create.lt.showDimension";
    public static final String CREATE_LT_UNDOCKED_EDITORS = "create.lt.undockedEditors";
    public static final String CREATE_LT_SMALL_ICONS = "create.lt.smallIcons";
    public static final String CREATE_LT_SHOW_ICON_TEXT = "create.lt.iconText";
    public static final String CREATE_LT_MB_PANEL_VISIBLE = "create.lt.mbpanel.visible";
    public static final String CREATE_LT_EDITOR_VISIBLE = "create.lt.editor.visible";
    public static final String CREATE_LT_CHANGE_HISTORY = "create.lt.change.history";
    public static final String CREATE_LT_SNAP_TO_GRID = "create.lt.snapToGrid";
    public static final String CREATE_LT_IGNORE_OBJECT_SNAP_INTERVAL = "create.lt.ignoreObjectSnapInterval";
    public static final String CREATE_LT_AUTO_SET_OBJECT_SNAP_INTERVAL = "create.lt.autoSetObjectSnapInterval";
    public static final String CREATE_LT_EXPORT_LIGHTS = "create.lt.export.lights";
    public static final String CREATE_LT_EXPORT_VIEWPOINTS = "create.lt.export.viewpoints";
    public static final String CREATE_LT_EXPORT_MANIKINS = "create.lt.export.manikins";
    public static final String CREATE_LT_EXPORT_SNAP_BOXES = "create.lt.export.snapBoxes";
    public static final String CREATE_LT_EXPORT_ONLY_SELECTION = "create.lt.export.onlySelection";
    public static final String CREATE_LT_EXPORT_CENTRE_ORIGIN_AT_BASE = "create.lt.export.centreOriginAtBase";
    public static final String CREATE_LT_EXPORT_OBJECT_ROTATION_AS_IDENTITY = "create.lt.export.objectRotationAsIdentity";
    public static final String CREATE_LT_EXPORT_PROFILE_MITSUBA = "create.lt.export.profile.mitsuba";
    public static final String CREATE_LT_MB_SHOW_ALL_MODELS_WHEN_STANDALONE = "create.lt.mb.showAllWhenStandalone";
    public static final String CREATE_VT_CLEAR_USER_MANIKINS = "create.vt.clearUserManikins";
    public static final String CREATE_VT_CLEAR_USER_MEASUREMENTS = "create.vt.clearUserMeasurements";
    public static final String CREATE_VT_LIMIT_IMAGE_DIMENSIONS = "create.vt.limitImageDimensions";
    public static final String CREATE_GUIDELINE_USE_LARGE_TEXT_AREA_FONT = "create.guideline.useLargeTextAreaFont";
    public static final String CREATE_VIEWER_SHOW_LICENSEE_WATERMARK = "create.viewer.showLicenseeWatermark";
    public static final String CREATE_RULES_GO_TO_SELECTION = "create.rules.goToSelection";
    public static final String CREATE_RULES_HIDE_ALL_VIS = "create.rules.hideAllVis";
    public static final String CREATE_RULES_ONLY_ERRORS = "create.rules.onlyErrors";
    public static final String CREATE_RULES_ONLY_ERRORS_IN_TREE = "create.rules.onlyErrorsInTree";
    public static final String CREATE_RULES_ANNOTATE = "create.rules.annotate";

    /**
     * Created lazily by initPrefs and replaceable through setPrefs.
     */
    private static UserPreferences prefs;

    private boolean isFirstRun = true;
    private PropertyHandler propertyHandler = null;
    private Locale defaultLocale = null;

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. This is computed in int, which it fits, and then
     * widened to long.
     */
    public static final long ONE_DAY = 1000 * 60 * 60 * 24;

    public final static int UNKNOWN = 0;
    public final static int WINDOWS = 1;
    public final static int MACOSX = 2;
    public final static int LINUX = 3;

    private GetUser authenticator = null;

    /**
     * If set to true, sensitive information stored in the preferences file,
     * such as passwords, will be encrypted. This setting may be turned off
     * by error handlers if encryption and decryption fails.
     */
    private boolean encryptPassword = true;

    private File errorLog = null;

    public static final int DEFAULT_MAX_WIDTH = 1680;
    public static final int DEFAULT_MAX_HEIGHT = 1050;
    public static final int DEFAULT_MIN_WIDTH = 800;
    public static final int DEFAULT_MIN_HEIGHT = 600;
    public static final int DEFAULT_MAX_TEXTURE_DIMENSION = 2048;

    public static final String SYSTEM_LAF_WINDOWS = "com.formdev.flatlaf.FlatLightLaf";

    /**
     * Static, so it holds the value from the most recent construction, not from a particular
     * instance.
     */
    private static boolean legacyDevelopMode = false;
    public static final String CREATE_DEVELOP_LEGACY = "create.developLegacy";

    /**
     * Set only by initProxies on macOS, and only when the startup HTTP proxy host and port were
     * usable.
     */
    private Proxy systemProxyAtStartupMacOSX_HTTP = null;
    private Proxy systemProxyAtStartupMacOSX_SOCKS = null;

    /**
     * The steps run in a fixed order. The property handler must exist before any getProperty call.
     * initLogging runs first so later CONFIG lines follow the stored level. initLook guarantees a
     * non-null CREATE_LOOK, which initPlatform and initUIManager dereference. initProxies captures
     * the macOS startup proxy before updateProxyProperties uses it. Defaults written here stay in
     * memory until savePreferencesFile is called.
     */
    private UserPreferences() {

        // Captured before initLocale changes Locale's default, so an empty CREATE_LANGUAGE can
        // restore the JVM's original locale.
        defaultLocale = Locale.getDefault();

        // These calls cause the default proxy selector to be set
        HttpUtils.getProxySelector();

        propertyHandler = new PropertyHandler("create4");
        // True when the handler reports a newly created file. getPrefs then shows the wizard, and
        // regularVersionCheck skips its check for this run.
        isFirstRun = propertyHandler.isNewPropertyFile();
        if (isFirstRun) {
            log.log(Level.INFO, "isFirstRun");
        }
        initLogging();
        initHost();
        initAutoLogin();
        initCaching();
        initLook();
        initPlatform();
        initLocale();
        initUIManager();
        initProxies();
        initVersionCheck();
        initRuleSettings();
        initMiscCreateSettings();

        updateProxyProperties();
        updateRenderingProperties();
    }

    /**
     * The level is stored as the integer from Level.intValue, for example INFO as "800".
     * Level.parse accepts that form as well as names. Any value that cannot be parsed is replaced
     * with INFO and written back.
     */
    private void initLogging() {
        if (getProperty(CREATE_LOG_LEVEL) == null) {
            setProperty(CREATE_LOG_LEVEL, Integer.toString(Level.INFO.intValue()));
        }
        Level logLevel = null;
        try {
            logLevel = Level.parse(getProperty(CREATE_LOG_LEVEL));
        } catch (NullPointerException | IllegalArgumentException e) {
            log.log(Level.WARNING, e.toString(), e);
        } finally {
            if (logLevel == null) {
                logLevel = Level.INFO;
                log.log(Level.INFO, "Using default log level {0}", logLevel);
                setProperty(CREATE_LOG_LEVEL, Integer.toString(logLevel.intValue()));
            }
        }
        final Level finalLevel = logLevel;
        // Levels below INFO (finer), or a debug build, get the timestamped format, for example
        // "[14:03:07] FINE some.Class method: text". Otherwise only the message and any exception
        // are printed.
        if (CREATEVersion.DEBUG || logLevel.intValue() < Level.INFO.intValue()) {
            System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tH:%1$tM:%1$tS] %4$s %2$s: %5$s%6$s %n");
        } else {
            // The format property is set before initErrorLog creates its handlers.
            System.setProperty("java.util.logging.SimpleFormatter.format", "%5$s%6$s%n");
        }

        // Set the log level of all application handlers
        Arrays.stream(Logger.getLogger("no.zenriro.hvrc").getHandlers()).forEach(handler -> handler.setLevel(finalLevel));

        // Set the log level of the application root logger
        Logger.getLogger("no.zenriro.hvrc").setLevel(logLevel);
        log.log(Level.FINE, "Log level set to {0} for \"no.zenriro.hvrc\"", finalLevel);

        initErrorLog();
    }

    /**
     * Initiate a Java error log if Java has been configured to log anything
     */
    private void initErrorLog() {
        // The temp file is only created when the application logger's level is not OFF.
        if (!Logger.getLogger("no.zenriro.hvrc").getLevel().equals(Level.OFF)) {
            try {
                log.log(Level.FINE, "Initializing Log File");
                errorLog = File.createTempFile("create_log", ".txt");
                LoggingManager logging = new LoggingManager(
                        errorLog.getAbsolutePath(), true, Level.INFO,
                        new LoggingErrOutputStream(Logger.getLogger("no.zenriro.hvrc")),
                        new LoggingOutOutputStream(Logger.getLogger("no.zenriro.hvrc")));
                logging.setMimicStdOut(false);
                log.log(Level.FINE, "Logging started");
                if (!GraphicsEnvironment.isHeadless()) {
                    log.log(Level.INFO, "Logging to {0}", errorLog);
                }
            } catch (IllegalArgumentException | IOException | SecurityException e) {
                log.log(Level.SEVERE, e.toString(), e);
                errorLog = null;
            } finally {
                // Runs after the catch as well, so every path that leaves no error log is reported
                // once.
                if (errorLog == null) {
                    log.log(Level.SEVERE, "Failed to initialize Error Log");
                }
            }
        }  // else we will have no error log. Not even a temp file.
    }

    public URL getErrorLog() {
        URL url = null;
        // Returns null when no log was created, the file is gone, or it is still empty (0 bytes).
        if (errorLog != null && errorLog.exists() && errorLog.length() > 0) {
            try {
                url = errorLog.toURI().toURL();
            } catch (MalformedURLException e) {
                log.log(Level.SEVERE, "Failed to resolve URL for error log file");
                log.log(Level.SEVERE, e.toString(), e);
                url = null;
            }
        }
        return url;
    }

    /**
     * Creates the singleton instance if it does not exist yet.
     */
    private static synchronized void initPrefs() {
        if (prefs == null) {
            prefs = new UserPreferences();
        }
    }
    /**
     * Returns the singleton instance and starts the wizard if this is the first run.
     *
     * @return An instance of <code>UserPreferences</code>.
     */

    public static UserPreferences getPrefs() {
        if (prefs == null) {
            initPrefs();
            if (prefs.isFirstRun()) {
                Thread.yield();
                prefs.showWizard();
            }
        }
        return prefs;
    }

    /**
     * Cloning always fails, so the singleton cannot be copied.
     */
    @SuppressWarnings("CloneDoesntCallSuperClone")
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Set a property to a specific value. If the specified value is null,
     * the property will be set to an empty String ({@code ""}).
     *
     * @param key property key
     * @param value the new property value, if this is {@code null},
     * the value will be set to an empty String ("")
     */
    @SuppressWarnings("StringEquality")
    public void setProperty(String key, String value) {
        // A null value is stored as "". getProperty then returns "" rather than null, and the null
        // checks in the init methods will not apply defaults for that key again.
        propertyHandler.setProperty(key, value != null ? value : "");
    }

    /**
     * Sets a property, and after any change has been made, saves the property file.
     *
     * @param key the key of the property to change.
     * @param value the value of the property to be set.
     */
    public void setPropertyAndSave(String key, String value) {
        setProperty(key, value);
        savePreferencesFile();
    }

    /**
     * Sets boolean property, and after any change has been made, saves the property file.
     *
     * @param key the boolean key to be set.
     * @param value value of the boolean property
     */
    public void setBooleanPropertyAndSave(String key, boolean value) {
        setBooleanProperty(key, value);
        savePreferencesFile();
    }

    /**
     * Gets the value of a property.
     *
     * @param key property key
     * @return property value or {@code null} if no such property exists.
     */
    public String getProperty(String key) {
        return propertyHandler.getProperty(key);
    }

    /**
     * Gets the value of a property. If property does not exist, {@code ""}
     * is returned. This saves the need for testing for a null value of the
     * String property.
     *
     * @param key property key
     * @return property value or {@code ""} if no such property exists.
     */
    public String getStringProperty(String key) {
        String property = propertyHandler.getProperty(key);
        return property != null ? property : "";
    }

    /**
     * Sets a boolean property.
     *
     * @param key property key
     * @param value value of the property
     */
    public void setBooleanProperty(String key, boolean value) {
        setProperty(key, Boolean.toString(value));
    }

    /**
     * Gets the value of a boolean property.
     *
     * @param key property key
     * @return property value
     */
    public boolean getBooleanProperty(String key) {
        // A missing key gives parseBoolean(null), which is false. Only "true", in any case, reads
        // as true.
        return Boolean.parseBoolean(getProperty(key));
    }

    /**
     * Sets the value of a Colour property.
     *
     * @param key property key
     * @param colour Colour
     */
    public void setColourProperty(String key, Color colour) {
        // Stored as "r,g,b". For example Color.GRAY becomes "128,128,128".
        setProperty(key, colour.getRed() + "," + colour.getGreen() + "," + colour.getBlue());
    }

    /**
     * Gets the value of a Colour property, or white if the property doesn't exist.
     *
     * @param key property key
     * @return property value, defaults to white.
     */
    public Color getColourProperty(String key) {
        return getColourProperty(key, Color.white);
    }

    /**
     * Gets the value of a Colour property, or the given default colour
     * if the property doesn't exist.
     *
     * @param key property key
     * @param defaultColor default colour if no such key was found.
     * @return property value, or defaultColor.
     */
    public Color getColourProperty(String key, Color defaultColor) {
        Color result = defaultColor;
        String property = getProperty(key);
        if (property != null) {
            // Splits at the first and last comma. For "128,64,0", red is "128", green is "64"
            // (between the two commas) and blue is "0".
            String red = property.substring(0, property.indexOf(','));
            String green = property.substring(property.indexOf(',') + 1,
                    property.lastIndexOf(','));
            String blue = property.substring(property.lastIndexOf(',') + 1);
            try {
                result = new Color(Integer.parseInt(red), Integer.parseInt(green),
                        Integer.parseInt(blue));
            } catch (NumberFormatException e) {
                log.log(Level.WARNING, "{0} is not a color ({1})", new Object[]{key, property});
                log.log(Level.WARNING, e.toString(), e);
                result = defaultColor;
            }
        }
        return result;
    }

    /**
     * Gets the value of a double property.
     *
     * @param key property key
     * @return property value or -1 if the property does not exist
     */
    public double getDoubleProperty(String key) {
        // -1 is returned both for a missing key and for a value that cannot be parsed. Callers
        // cannot tell these apart from a stored -1.
        double result = -1.0;
        String property = getProperty(key);
        if (property != null) {
            try {
                result = Double.parseDouble(property);
            } catch (NumberFormatException e) {
                log.log(Level.WARNING, "Could not parse value {0} for property {1}", new Object[]{property, key});
                log.log(Level.WARNING, e.toString(), e);
                result = -1;
            }
        }
        return result;
    }

    /**
     * Gets the value of an integer property.
     *
     * @param key property key
     * @return property value or -1 if the property does not exist
     */
    public int getIntegerProperty(String key) {
        // Same sentinel rule as getDoubleProperty: -1 for a missing or unparseable value.
        int result = -1;
        String property = getProperty(key);
        if (property != null) {
            try {
                result = Integer.parseInt(property);
            } catch (NumberFormatException e) {
                log.log(Level.WARNING, "Could not parse value {0} for property {1}", new Object[]{property, key});
                log.log(Level.WARNING, e.toString(), e);
                result = -1;
            }
        }
        return result;
    }

    /**
     * Initiate URL for the collaboration host to connect to if not already set
     * by default in the preferences file. Default is the default HTTP port
     * on localhost. This would be the first creation of the property file.
     */
    protected void initHost() {
        if (getProperty(CREATE_HOST) == null) {
            setProperty(CREATE_HOST, "http://127.0.0.1/");
        }
        logConfigValue(CREATE_HOST, getProperty(CREATE_HOST));
    }

    /**
     * Logs a configuration value.
     *
     * @param key configuration key
     * @param value configuration value
     */
    void logConfigValue(String key, Object value) {
        log.log(Level.CONFIG, "{0} = {1}", new Object[]{key, value});
    }

    /**
     * Initiate proxy-related properties. Also detects system proxy preferences
     * on MacOSX.
     */
    private void initProxies() {
        // Reads the JVM's proxy system properties as they are at startup. A missing or non-numeric
        // port leaves -1, because Integer.parseInt throws NumberFormatException for null as well.
        if (HostPlatform.isMacOSX()) {
            // get proxy which MacOSX thinks we should use at startup (may be null)
            String httpProxyHost = System.getProperty("http.proxyHost");
            String httpProxyPort = System.getProperty("http.proxyPort");
            String socksProxyHost = System.getProperty("socksProxyHost");
            String socksProxyPort = System.getProperty("socksProxyPort");
            int httpPort = -1;
            int socksPort = -1;
            try {
                httpPort = Integer.parseInt(httpProxyPort);
            } catch (NumberFormatException e) { }
            try {
                socksPort = Integer.parseInt(socksProxyPort);
            } catch (NumberFormatException e) { }
            // otherwise the configured/fixed setting is used instead
            if (httpProxyHost != null && !httpProxyHost.isEmpty() && isValidNetworkPort(httpPort)) {
                // The startup SOCKS proxy is captured with the HTTP one when its host and port are
                // usable, and updateProxyProperties registers those captured when system proxies
                // are respected.
                systemProxyAtStartupMacOSX_HTTP = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(httpProxyHost, httpPort));
                if (socksProxyHost != null && !socksProxyHost.isEmpty() && isValidNetworkPort(socksPort)) {
                    systemProxyAtStartupMacOSX_SOCKS= new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(socksProxyHost, socksPort));
                }
            }
        }

        // Explicit defaults here mean the proxy keys always exist in the file after the first
        // save.
        if (getProperty(CREATE_PROXY_RESPECT_SYSTEM_PROXY) == null) {
            setBooleanProperty(CREATE_PROXY_RESPECT_SYSTEM_PROXY, false);
        }
        if (getProperty(CREATE_PROXY_SET) == null) {
            setBooleanProperty(CREATE_PROXY_SET, false);
        }
        if (getProperty(CREATE_PROXY_HOST) == null) {
            setProperty(CREATE_PROXY_HOST, "");
        }
        if (getProperty(CREATE_PROXY_PORT) == null) {
            setProperty(CREATE_PROXY_PORT, "");
        }
        if (getProperty(CREATE_PROXY_AUTH_SET) == null) {
            setBooleanProperty(CREATE_PROXY_AUTH_SET, false);
        }
        if (getProperty(CREATE_PROXY_USER) == null) {
            setProperty(CREATE_PROXY_USER, "");
        }
        if (getProperty(CREATE_PROXY_PASSWORD) == null) {
            setProperty(CREATE_PROXY_PASSWORD, "");
        }
        logConfigValue(CREATE_PROXY_RESPECT_SYSTEM_PROXY, getProperty(CREATE_PROXY_RESPECT_SYSTEM_PROXY));
        logConfigValue(CREATE_PROXY_SET, getProperty(CREATE_PROXY_SET));
        logConfigValue(CREATE_PROXY_HOST, getProperty(CREATE_PROXY_HOST));
        logConfigValue(CREATE_PROXY_PORT, getProperty(CREATE_PROXY_PORT));
        logConfigValue(CREATE_PROXY_AUTH_SET, getProperty(CREATE_PROXY_AUTH_SET));
        logConfigValue(CREATE_PROXY_USER, getProperty(CREATE_PROXY_USER));
        logConfigValue(CREATE_PROXY_PASSWORD, ""); // don't write to log
    }

    /**
     * Initiate properties related to the preferred Look and Feel
     */
    protected void initLook() {
        // Skipped when headless. initUIManager later applies the configured Look and Feel on top
        // of this.
        if (! GraphicsEnvironment.isHeadless()) {
            FlatLightLaf.setup();
        }
        if (getProperty(CREATE_PREFS_OFFER_INSTALLED_LOOKS) == null) {
            if (HostPlatform.isMacOSX()) {
                setProperty(CREATE_PREFS_OFFER_INSTALLED_LOOKS, "false");   // For OS X it's system L&F or nothing
            } else {
                setProperty(CREATE_PREFS_OFFER_INSTALLED_LOOKS, "true");
            }
        }
        logConfigValue(CREATE_PREFS_OFFER_INSTALLED_LOOKS, getProperty(CREATE_PREFS_OFFER_INSTALLED_LOOKS));
        if (getProperty(CREATE_LT_UNDOCKED_EDITORS) == null) {
            setProperty(CREATE_LT_UNDOCKED_EDITORS, "false");
        }
        logConfigValue(CREATE_LT_UNDOCKED_EDITORS, getProperty(CREATE_LT_UNDOCKED_EDITORS));

        // Set L&F from property
        if (getProperty(CREATE_LOOK) == null) {
            if (System.getProperty(CREATE_LOOK) != null) {
                setProperty(CREATE_LOOK, System.getProperty(CREATE_LOOK));
            } else if (HostPlatform.isWindows()) {
                // This class name differs from UIManager's system class name on Windows, so
                // isSystemLookAndFeel is false for this default.
                setProperty(CREATE_LOOK, SYSTEM_LAF_WINDOWS);
            } else {
                setProperty(CREATE_LOOK, UIManager.getSystemLookAndFeelClassName());
            }
        }
        logConfigValue(CREATE_LOOK, getProperty(CREATE_LOOK));
    }

    /**
     * If the preferences file does not specify whether VRML objects from
     * external file servers should be cached, they are not cached by default.
     */
    protected void initCaching() {
        if (getProperty(CREATE_CACHING) == null) {
            setProperty(CREATE_CACHING, "false");
        }
        logConfigValue(CREATE_CACHING, getProperty(CREATE_CACHING));
    }

    /**
     * If the preferences file does not specify whether version check should be
     * done regularly, it is done by default.
     */
    protected void initVersionCheck() {
        if (getProperty(CREATE_VERSION_AUTOCHECK) == null) {
            setProperty(CREATE_VERSION_AUTOCHECK, "true");
        }
        logConfigValue(CREATE_VERSION_AUTOCHECK, getProperty(CREATE_VERSION_AUTOCHECK));
    }

    /**
     * Initiate locale-related properties
     */
    protected void initLocale() {

        // Request custom locale if configured
        String inputLocale = getProperty(CREATE_LANGUAGE);
        // The value is split at the first underscore. "de_AT" gives language "de" and country
        // "AT", while "en_US_POSIX" gives country "US_POSIX". Missing or empty restores the locale
        // captured in the constructor.
        if (inputLocale != null && !inputLocale.equalsIgnoreCase("")) {
            if (inputLocale.contains("_")) {
                String language = inputLocale.substring(0, inputLocale.indexOf('_'));
                String country = inputLocale.substring(inputLocale.indexOf('_') + 1);
                Locale.setDefault(new Locale(language, country));
                log.log(Level.CONFIG, "Language set to {0} ({1})", new Object[]{language, country});
            } else {
                Locale.setDefault(new Locale(inputLocale));
                log.log(Level.CONFIG, "Language set to {0}", inputLocale);
            }
        } else {
            Locale.setDefault(defaultLocale);
            log.log(Level.CONFIG, "Language set to default");
        }

        // Request custom units if configured
        String inputUnits = getProperty(CREATE_UNITS);
        if (inputUnits != null && !inputUnits.equalsIgnoreCase("")) {
            try {
                UnitConverter.setUnit(Integer.parseInt(inputUnits));
            } catch (NumberFormatException e) {
                log.log(Level.WARNING, "Illegal units value");
                log.log(Level.WARNING, e.toString(), e);
                // An invalid units value falls back to unit 0. The setProperty at the end of this
                // method then stores the normalised value.
                UnitConverter.setUnit(UnitConverter.METRIC);
            }
            log.log(Level.CONFIG, "Units set to {0}", inputUnits);
        }

        // Default to unit
        else { // inputUnits == null || inputUnits.equalsIgnoreCase("")
            UnitConverter.setUnit(UnitConverter.METRIC);
        }

        // Remember default unit
        setProperty(CREATE_UNITS, Integer.toString(UnitConverter.getUnit()));
        logConfigValue(CREATE_UNITS, getProperty(CREATE_UNITS));
    }

    /**
     * Configures platform-specific settings for MacOSX and Windows
     */
    private void initPlatform() {

        int hostOS = HostPlatform.getHostOS();

        // Reads CREATE_LOOK without a null check, so initLook must have run first.
        if(isSystemLookAndFeel()) {
            if (hostOS == MACOSX) {
                JPrintableColorTable.setStripeColor(new Color(0.957F, 0.965F, 0.98F));
            } else if (hostOS == WINDOWS) {
                JPrintableColorTable.setStripeColor(new Color(0.95F, 0.95F, 0.95F));
            }
        }
        
        // Set Java properties for MacOSX
        if (hostOS == MACOSX) {
            // Add the application menu to the MacOSX toolbar
            System.setProperty("apple.laf.useScreenMenuBar", "true");
            // Give the application menu an About CREATE item
            System.setProperty("com.apple.mrj.application.apple.menu.about.name", "CREATE");
            // Check for context updates at every frame
            System.setProperty("apple.j3d.CheckForContextUpdateEachFrame", "true");
        }

        // Set Java properties for Windows
        if (hostOS == WINDOWS) {
            // Only allow highresolution on Windows when explicitly configured
            if (getProperty(CREATE_ALLOW_HDPI_WINDOWS) == null) {
                // A missing key means false, so on Windows the UI scale is pinned to 1.0 unless
                // the user explicitly allows HiDPI.
                setProperty(CREATE_ALLOW_HDPI_WINDOWS, "false");
            }
            if (!getBooleanProperty(CREATE_ALLOW_HDPI_WINDOWS)) {
                // Disable Java scaling of hdpi desktops
                System.setProperty("sun.java2d.dpiaware", "false");
                System.setProperty("sun.java2d.uiScale", "1.0");
                System.setProperty("sun.java2d.win.uiScale", "1.0");
            }
        }
        log.log(Level.CONFIG, "Platform preferences configured for {0}",
                HostPlatform.getOsName(hostOS));
    }

    /**
     * Sets the Look And Feel.
     */
    private void initUIManager() {
        try {
            // Try to use the system LAF if configured
            if (getProperty(CREATE_LOOK).equalsIgnoreCase("system")) {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                logConfigValue(CREATE_LOOK, UIManager.getSystemLookAndFeelClassName());
            } else {
                try {
                    // Try to apply the configured L&F
                    UIManager.setLookAndFeel(getProperty(CREATE_LOOK));
                    logConfigValue(CREATE_LOOK, getProperty(CREATE_LOOK));
                } catch (ClassCastException | ClassNotFoundException | InstantiationException
                | IllegalAccessException | UnsupportedLookAndFeelException e) {
                    // Selected Look and Feel not available. Defaulting to Cross Platform L&F.
                    log.log(Level.SEVERE, e.toString(), e);
                    log.log(Level.SEVERE, "Defaulting to CrossPlatformLookAndFeel");
                    // If the cross-platform fallback also fails, the outer catch only logs the
                    // failure.
                    UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
                }
            }
        } catch (ClassCastException | ClassNotFoundException | InstantiationException
        | IllegalAccessException | UnsupportedLookAndFeelException e) {
            log.log(Level.SEVERE, "Failed to configure UIManager");
            log.log(Level.SEVERE, e.toString(), e);
        }
    }

    /**
     * Creates an authenticator object and sets it as the default authenticator
     * in Java. This object responds to any challenge to provide information to
     * the authenticator.
     */
    public void initAuthenticator() {
        // Not called by the constructor. Until it runs, the authenticator is null, and
        // updateAutoLogin and proxy credentials depend on it.
        try {
            if (Server.isDemoSession()) {
                // Demo sessions use a guest user
                setAuthenticator(new GetUser("guest", "guest"));
            } else {
                setAuthenticator(new GetUser());
            }
            Authenticator.setDefault(getAuthenticator());
        } catch (SecurityException e) {
            log.log(Level.SEVERE, "Failed to initialise authenticator");
            log.log(Level.SEVERE, e.toString(), e);
        }
    }

    /**
     * If the preferences file specifies that version checking should be
     * performed regularly, a {@code LatestVersionChecker} is started when
     * no check has been recorded or the last one is more than a day old.
     *
     * @param frame
     */
    public void regularVersionCheck(JFrame frame) {
        // Skipped on the first run. A run counts as first only when the property file was just
        // created, or after setFirstRun(true).
        if (!isFirstRun && getProperty(CREATE_VERSION_AUTOCHECK) != null) {
            boolean versionCheck = Boolean.valueOf(getProperty(CREATE_VERSION_AUTOCHECK));
            log.log(Level.FINE, "Version check settings found, autocheck = {0}", versionCheck);
            if (versionCheck) {
                log.log(Level.FINE, "Initiating regular version check");
                long lastVersionCheck = 0;
                long now = System.currentTimeMillis();
                if (getProperty("create.version.lasttime") != null) {
                    // The stored value is milliseconds since the epoch.
                    lastVersionCheck = Long.parseLong(getProperty("create.version.lasttime"));
                }
                long diff = now - lastVersionCheck;
                // Checks when no time is recorded or more than one day has passed. Example: last
                // 1,000,000 and now 87,400,001 gives a difference of 86,400,001, which is above
                // 86,400,000, so a check runs.
                if (lastVersionCheck == 0 || diff > ONE_DAY) {
                    new LatestVersionChecker(frame, false);
                    // The time is stored and saved as soon as the checker is started, whatever its
                    // outcome. A failed check is not retried until a day has passed.
                    setProperty("create.version.lasttime", Long.toString(now));
                    savePreferencesFile();
                }
            }
        }
    }

    /**
     * Each rendering preference gets a default when missing, and most are mirrored into the system
     * properties read by the 3D libraries. Clip planes, texture size, FOV and travel speed are
     * only stored. Values are copied as strings without validation. Any exception stops the
     * remaining steps and is logged.
     */
    public void updateRenderingProperties() {
        try {
            // j3d.rend is forced to jogl on every call, whatever is stored.
            System.setProperty("j3d.rend", "jogl");

            String ia = getProperty(CREATE_IMPLICIT_ANTIALIASING);
            if (ia == null) {
                ia = "true";
                setProperty(CREATE_IMPLICIT_ANTIALIASING, ia);
            }
            System.setProperty("j3d.implicitAntialiasing", ia);
            logConfigValue(CREATE_IMPLICIT_ANTIALIASING, ia);
            logConfigValue("j3d.implicitAntialiasing", ia);
            logConfigValue(CREATE_IMPLICIT_ANTIALIASING, getProperty(CREATE_IMPLICIT_ANTIALIASING));
            logConfigValue("j3d.implicitAntialiasing", System.getProperty("j3d.implicitAntialiasing"));
            String mipmap = getProperty(CREATE_MIPMAP);
            if (mipmap == null) {
                mipmap = "true";
                setProperty(CREATE_MIPMAP, mipmap);
            }
            System.setProperty("org.jdesktop.j3d.loaders.vrml97.mipmap", mipmap);
            logConfigValue(CREATE_MIPMAP, mipmap);
            logConfigValue("org.jdesktop.j3d.loaders.vrml97.mipmap", mipmap);
            String texDim = getProperty(CREATE_LIMIT_TEXTURE_DIMENSIONS);
            if (texDim == null) {
                texDim = "true";
                setProperty(CREATE_LIMIT_TEXTURE_DIMENSIONS, texDim);
            }
            System.setProperty("org.jdesktop.j3d.loaders.vrml97.limitTexDim", texDim);
            logConfigValue(CREATE_LIMIT_TEXTURE_DIMENSIONS, texDim);
            logConfigValue("org.jdesktop.j3d.loaders.vrml97.limitTexDim", texDim);
            String debug = getProperty(CREATE_DEBUG_LOADER_VRML97);
            if (debug == null) {
                debug = "false";
                setProperty(CREATE_DEBUG_LOADER_VRML97, debug);
            }
            System.setProperty("org.jdesktop.j3d.loaders.vrml97.debug", debug);
            logConfigValue(CREATE_DEBUG_LOADER_VRML97, debug);
            logConfigValue("org.jdesktop.j3d.loaders.vrml97.debug", debug);

            String enhancedReportWindow = getProperty(CREATE_DEBUG_REPORT_ENHANCED_REPORT_WINDOW);
            if (enhancedReportWindow == null) {
                enhancedReportWindow = "false";
                setProperty(CREATE_DEBUG_REPORT_ENHANCED_REPORT_WINDOW, enhancedReportWindow);
            }
            System.setProperty(CREATE_DEBUG_REPORT_ENHANCED_REPORT_WINDOW, enhancedReportWindow);
            logConfigValue(CREATE_DEBUG_REPORT_ENHANCED_REPORT_WINDOW, enhancedReportWindow);

            String stereo = getProperty(CREATE_STEREO);
            if (stereo == null) {
                stereo = "false";
                setProperty(CREATE_STEREO, stereo);
            }
            System.setProperty("hvrc.stereo", stereo);
            logConfigValue(CREATE_STEREO, stereo);
            logConfigValue("hvrc.stereo", stereo);
            String eyeDistance = getProperty(CREATE_STEREO_EYE_DISTANCE);
            if (eyeDistance == null) {
                eyeDistance = "0.006";
                setProperty(CREATE_STEREO_EYE_DISTANCE, eyeDistance);
            }
            System.setProperty("hvrc.stereo.eyeDistance", eyeDistance);
            logConfigValue(CREATE_STEREO_EYE_DISTANCE, eyeDistance);
            logConfigValue("hvrc.stereo.eyeDistance", eyeDistance);
            String renderLock = getProperty(CREATE_RENDERLOCK);
            if (renderLock == null) {
                renderLock = "false";
                setProperty(CREATE_RENDERLOCK, renderLock);
            }
            System.setProperty("j3d.renderLock", renderLock);
            logConfigValue(CREATE_RENDERLOCK, renderLock);
            logConfigValue("j3d.renderLock", renderLock);

            String optimizeForSpace = getProperty(CREATE_OPTIMIZE_FOR_SPACE);
            if (optimizeForSpace == null) {
                optimizeForSpace = "true";
                setProperty(CREATE_OPTIMIZE_FOR_SPACE, optimizeForSpace);
            }
            System.setProperty("j3d.optimizeForSpace", optimizeForSpace);
            logConfigValue(CREATE_OPTIMIZE_FOR_SPACE, optimizeForSpace);
            logConfigValue("j3d.optimizeForSpace", optimizeForSpace);

            String clipPlaneRatio = getProperty(CREATE_CLIP_PLANE_RATIO);
            if (clipPlaneRatio == null) {
                clipPlaneRatio = "500";
                setProperty(CREATE_CLIP_PLANE_RATIO, clipPlaneRatio);
            }
            logConfigValue(CREATE_CLIP_PLANE_RATIO, clipPlaneRatio);
            String useCustomClipPlane = getProperty(CREATE_USE_CUSTOM_CLIP_PLANE);
            if (useCustomClipPlane == null) {
                useCustomClipPlane = "false";
                setProperty(CREATE_USE_CUSTOM_CLIP_PLANE, useCustomClipPlane);
            }
            logConfigValue(CREATE_USE_CUSTOM_CLIP_PLANE, useCustomClipPlane);
            String cpNear = getProperty(CREATE_NEAR_CLIP_PLANE);
            if (cpNear == null) {
                cpNear = "0.1";
                setProperty(CREATE_NEAR_CLIP_PLANE, cpNear);
            }
            logConfigValue(CREATE_NEAR_CLIP_PLANE, cpNear);
            String cpFar = getProperty(CREATE_FAR_CLIP_PLANE);
            if (cpFar == null) {
                cpFar = "1000";
                setProperty(CREATE_FAR_CLIP_PLANE, cpFar);
            }
            logConfigValue(CREATE_FAR_CLIP_PLANE, cpFar);
            String maxDim = getProperty(CREATE_MAX_TEXTURE_DIMENSION);
            if (maxDim == null) {
                maxDim = Integer.toString(DEFAULT_MAX_TEXTURE_DIMENSION);
                setProperty(CREATE_MAX_TEXTURE_DIMENSION, maxDim);
            }
            logConfigValue(CREATE_MAX_TEXTURE_DIMENSION, maxDim);

            // Texture modulation is always on.
            System.setProperty("org.jdesktop.j3d.loaders.vrml97.modulate", "true");
            logConfigValue("org.jdesktop.j3d.loaders.vrml97.modulate", "true");

            // Default field of view and travel speed
            if (getProperty(CREATE_FOV) == null) {
                setProperty(CREATE_FOV, String.valueOf(60.0));
            }
            logConfigValue(CREATE_FOV, getProperty(CREATE_FOV));
            if (getProperty(CREATE_TRAVEL_SPEED) == null) {
                setProperty(CREATE_TRAVEL_SPEED, String.valueOf(7.0));
            }
            logConfigValue(CREATE_TRAVEL_SPEED, getProperty(CREATE_TRAVEL_SPEED));
        } catch (Exception e) {
            log.log(Level.SEVERE, "Error updating 3D rendering properties");
            log.log(Level.SEVERE, e.toString(), e);
        }
    }

    /**
     * Assigns values to Java system properties concerning autologin given by the
     * autologin related preferences.
     *
     * If the preferences specify that autologin should be used, and either the
     * stored username or password is missing, the attempt to autologin fails
     * and the autologin setting in the preferences is turned off.
     */
    private void initAutoLogin() {
        // When the key is missing, hvrc.server.autologin is left unset. When autologin is on but
        // the user or password is missing, both the system property and the preference are
        // switched off. That switch stays in memory until the file is saved.
        if (getProperty(CREATE_SERVER_AUTOLOGIN) != null) {
            boolean autoLogin = Boolean.valueOf(getProperty(CREATE_SERVER_AUTOLOGIN));
            System.setProperty("hvrc.server.autologin", Boolean.toString(autoLogin));
            logConfigValue(CREATE_SERVER_AUTOLOGIN, autoLogin);
            if (autoLogin) {
                String user = getProperty("create.server.user");
                String homeEncryptedPassword = getProperty("create.server.password");
                if (user == null || homeEncryptedPassword == null) {
                    System.setProperty("hvrc.server.autologin", "false");
                    setProperty(CREATE_SERVER_AUTOLOGIN, "false");
                    log.log(Level.WARNING, "Autologin on but missing login data. Turning of autologin.");
                } else {
                    System.setProperty("hvrc.server.user", user);
                    try {
                        // The stored password is decrypted with a key derived from the user name.
                        String decryptedPassword = new Crypto(user).decrypt(homeEncryptedPassword);
                        System.setProperty("hvrc.server.password", decryptedPassword);
                    } catch (SecurityException e) {
                        log.log(Level.SEVERE, "Failed");
                        log.log(Level.SEVERE, e.toString(), e);
                        // If encryption/decryption fails the password cannot be used. Do not
                        // encrypt new passwords when stored in the preferences file.
                        encryptPassword = false;
                        // After a decryption failure, the stored text is passed on unchanged as
                        // the password.
                        System.setProperty("hvrc.server.password", homeEncryptedPassword);
                    }
                }
            }
        }
    }

    /**
     * Initiate default settings for all the rules
     */
    private void initRuleSettings() {
        if (getProperty(CREATE_RULES_GO_TO_SELECTION) == null) {
            setProperty(CREATE_RULES_GO_TO_SELECTION, "true");
        }
        if (getProperty(CREATE_RULES_HIDE_ALL_VIS) == null) {
            setProperty(CREATE_RULES_HIDE_ALL_VIS, "false");
        }
        if (getProperty(CREATE_RULES_ONLY_ERRORS) == null) {
            setProperty(CREATE_RULES_ONLY_ERRORS, "true");
        }
        if (getProperty(CREATE_RULES_ONLY_ERRORS_IN_TREE) == null) {
            setProperty(CREATE_RULES_ONLY_ERRORS_IN_TREE, "false");
        }
        if (getProperty(CREATE_RULES_ANNOTATE) == null) {
            setProperty(CREATE_RULES_ANNOTATE, "true");
        }
        logConfigValue(CREATE_RULES_GO_TO_SELECTION, getProperty(CREATE_RULES_GO_TO_SELECTION));
        logConfigValue(CREATE_RULES_HIDE_ALL_VIS, getProperty(CREATE_RULES_HIDE_ALL_VIS));
        logConfigValue(CREATE_RULES_ONLY_ERRORS, getProperty(CREATE_RULES_ONLY_ERRORS));
        logConfigValue(CREATE_RULES_ONLY_ERRORS_IN_TREE, getProperty(CREATE_RULES_ONLY_ERRORS_IN_TREE));
        logConfigValue(CREATE_RULES_ANNOTATE, getProperty(CREATE_RULES_ANNOTATE));
    }

    /**
     * Init default values for various settings most of which define
     * observable properties, but some are interpreted upon application start
     * and/or prevent showing developer-only GUI elements.
     */
    private void initMiscCreateSettings() {
        if (getProperty(CREATE_VT_LIMIT_IMAGE_DIMENSIONS) == null) {
            setProperty(CREATE_VT_LIMIT_IMAGE_DIMENSIONS, "true");
        }
        if (getProperty(CREATE_SHOW_NAME_OF_SELECTION) == null) {
            setProperty(CREATE_SHOW_NAME_OF_SELECTION, "true");
        }
        if (getProperty(CREATE_SHOW_ANNOTATIONS) == null) {
            setProperty(CREATE_SHOW_ANNOTATIONS, "true");
        }
        if (getProperty(CREATE_SHOW_GRID) == null) {
            setProperty(CREATE_SHOW_GRID, "false");
        }
        if (getProperty(CREATE_GRID_CELL_DISTANCE) == null) {
            setProperty(CREATE_GRID_CELL_DISTANCE, "0.1");
        }
        if (getProperty(CREATE_GRID_COLOR) == null) {
            setColourProperty(CREATE_GRID_COLOR, Color.BLACK);
        }
        if (getProperty(CREATE_SHOW_COMPASS) == null) {
            setProperty(CREATE_SHOW_COMPASS, "false");
        }
        if (getProperty(CREATE_SHOW_ORIGO) == null) {
            setProperty(CREATE_SHOW_ORIGO, "true");
        }
        if (getProperty(CREATE_SHOW_SNAP_BOXES) == null) {
            setProperty(CREATE_SHOW_SNAP_BOXES, "false");
        }
        if (getProperty(CREATE_SHOW_BACKGROUND_PROPERTY) == null) {
            setProperty(CREATE_SHOW_BACKGROUND_PROPERTY, "true");
        }
        if (getProperty(CREATE_BACKGROUND_PROPERTY) == null) {
            setColourProperty(CREATE_BACKGROUND_PROPERTY, Color.GRAY);
        }
        if (getProperty(CREATE_VT_CLEAR_USER_MANIKINS) == null) {
            setProperty(CREATE_VT_CLEAR_USER_MANIKINS, "false");
        }
        if (getProperty(CREATE_VT_CLEAR_USER_MEASUREMENTS) == null) {
            setProperty(CREATE_VT_CLEAR_USER_MEASUREMENTS, "false");
        }
        if (getProperty(CREATE_LT_CHANGE_HISTORY) == null) {
            setProperty(CREATE_LT_CHANGE_HISTORY, "15");
        }
        if (getProperty(CREATE_LT_SHOW_ICON_TEXT) == null) {
            setProperty(CREATE_LT_SHOW_ICON_TEXT, "true");
        }
        
        if (getProperty(CREATE_LT_SMALL_ICONS) == null) {
            setProperty(CREATE_LT_SMALL_ICONS, "false");
        }
        if (getProperty(CREATE_LT_SHOW_DIMENSIONS) == null) {
            setProperty(CREATE_LT_SHOW_DIMENSIONS, "false");
        }
        if (getProperty(CREATE_LT_UNDOCKED_EDITORS) == null) {
            setProperty(CREATE_LT_UNDOCKED_EDITORS, "false");
        }
        if (getProperty(CREATE_LT_MB_PANEL_VISIBLE) == null) {
            setProperty(CREATE_LT_MB_PANEL_VISIBLE, "true");
        }
        if (getProperty(CREATE_LT_EDITOR_VISIBLE) == null) {
            setProperty(CREATE_LT_EDITOR_VISIBLE, "true");
        }
        if (getProperty(CREATE_LT_SNAP_TO_GRID) == null) {
            setProperty(CREATE_LT_SNAP_TO_GRID, "true");
        }
        if (getProperty(CREATE_LT_IGNORE_OBJECT_SNAP_INTERVAL) == null) {
            setProperty(CREATE_LT_IGNORE_OBJECT_SNAP_INTERVAL, "false");
        }
        if (getProperty(CREATE_LT_AUTO_SET_OBJECT_SNAP_INTERVAL) == null) {
            setProperty(CREATE_LT_AUTO_SET_OBJECT_SNAP_INTERVAL, "false");
        }
        if (getProperty(CREATE_LT_EXPORT_LIGHTS) == null) {
            setProperty(CREATE_LT_EXPORT_LIGHTS, "true");
        }
        if (getProperty(CREATE_LT_EXPORT_VIEWPOINTS) == null) {
            setProperty(CREATE_LT_EXPORT_VIEWPOINTS, "true");
        }
        if (getProperty(CREATE_LT_EXPORT_MANIKINS) == null) {
            setProperty(CREATE_LT_EXPORT_MANIKINS, "true");
        }
        if (getProperty(CREATE_LT_EXPORT_SNAP_BOXES) == null) {
            setProperty(CREATE_LT_EXPORT_SNAP_BOXES, "false");
        }
        if (getProperty(CREATE_LT_EXPORT_ONLY_SELECTION) == null) {
            setProperty(CREATE_LT_EXPORT_ONLY_SELECTION, "false");
        }
        if (getProperty(CREATE_LT_EXPORT_CENTRE_ORIGIN_AT_BASE) == null) {
            setProperty(CREATE_LT_EXPORT_CENTRE_ORIGIN_AT_BASE, "true");
        }
        if (getProperty(CREATE_LT_EXPORT_OBJECT_ROTATION_AS_IDENTITY) == null) {
            setProperty(CREATE_LT_EXPORT_OBJECT_ROTATION_AS_IDENTITY, "false");
        }
        if (getProperty(CREATE_LT_EXPORT_PROFILE_MITSUBA) == null) {
            setProperty(CREATE_LT_EXPORT_PROFILE_MITSUBA, "false");
        }

        if (getProperty(CREATE_MBT_DETAILS) == null) {
            setProperty(CREATE_MBT_DETAILS, "false");
        }
        if (getProperty(CREATE_MBT_AUTOROTATE_PROPERTY) == null) {
            setProperty(CREATE_MBT_AUTOROTATE_PROPERTY, "false");
        }
        if (getProperty(CREATE_MBT_GRID_PROPERTY) == null) {
            setProperty(CREATE_MBT_GRID_PROPERTY, "true");
        }
        if (getProperty(CREATE_MBT_GRID_PROPERTY) == null) {
            setProperty(CREATE_MBT_GRID_PROPERTY, "true");
        }
        if (getProperty(CREATE_MBT_ICON_TEXT_PROPERTY) == null) {
            setProperty(CREATE_MBT_ICON_TEXT_PROPERTY, "true");
        }
        
        if (getProperty(CREATE_ENABLE_EXPERIMENTAL_3D_LOADERS) == null) {
            setProperty(CREATE_ENABLE_EXPERIMENTAL_3D_LOADERS, "true");
        }
        // Mirrored under the same key as a system property, either from the stored value or from
        // the new default.
        if (getProperty(NO_PBUFFER_SUPPORT) == null) {
            setProperty(NO_PBUFFER_SUPPORT, "false");
            System.setProperty(NO_PBUFFER_SUPPORT, "false");
        } else {
            System.setProperty(NO_PBUFFER_SUPPORT, getProperty(NO_PBUFFER_SUPPORT));
        }

        if (getProperty(CREATE_ENABLE_USD_EXPORT) == null) {
            setProperty(CREATE_ENABLE_USD_EXPORT, "false");
        }
        if (getProperty(ENABLE_COLLADA_PUBLISHING) == null) {
            setProperty(ENABLE_COLLADA_PUBLISHING, "false");
        }

        logConfigValue(CREATE_VT_LIMIT_IMAGE_DIMENSIONS, getProperty(CREATE_VT_LIMIT_IMAGE_DIMENSIONS));
        logConfigValue(CREATE_SHOW_NAME_OF_SELECTION, getProperty(CREATE_SHOW_NAME_OF_SELECTION));
        logConfigValue(CREATE_SHOW_ANNOTATIONS, getProperty(CREATE_SHOW_ANNOTATIONS));
        logConfigValue(CREATE_SHOW_GRID, getProperty(CREATE_SHOW_GRID));
        logConfigValue(CREATE_GRID_CELL_DISTANCE, getProperty(CREATE_GRID_CELL_DISTANCE));
        logConfigValue(CREATE_SHOW_COMPASS, getProperty(CREATE_SHOW_COMPASS));
        logConfigValue(CREATE_SHOW_ORIGO, getProperty(CREATE_SHOW_ORIGO));
        logConfigValue(CREATE_VT_DEBUG_WORLD_OPEN_DIALOG, getProperty(CREATE_VT_DEBUG_WORLD_OPEN_DIALOG));
        logConfigValue(CREATE_VT_CLEAR_USER_MANIKINS, getProperty(CREATE_VT_CLEAR_USER_MANIKINS));
        logConfigValue(CREATE_VT_CLEAR_USER_MEASUREMENTS, getProperty(CREATE_VT_CLEAR_USER_MEASUREMENTS));
        logConfigValue(CREATE_LT_CHANGE_HISTORY, getProperty(CREATE_LT_CHANGE_HISTORY));

        // Requires both a debug build and the preference set to true. A missing preference counts
        // as false.
        legacyDevelopMode = CREATEVersion.DEBUG && getBooleanProperty(CREATE_DEVELOP_LEGACY);
        logConfigValue(CREATE_DEVELOP_LEGACY, legacyDevelopMode);
    }

    /**
     * Updates autologin Java properties according to the information provided
     * by the client's authenticator. This process is performed when the
     * autologin property is changed to make sure that the autologin property
     * correlates to whether or not the user is logged in correctly.<br><br>
     *
     * One exception is when autologin is turned from true to false. False
     * indicates that the user's information is not saved at all. This means
     * that the username and password are stored in the current authenticator
     * object, and it must be wiped before the authenticator stops saving the
     * information. If the authenticator is not wiped, the username and
     * password will be re-instated if autologin is subsequently set to true
     * again, without the user providing the information again.<br><br>
     *
     * If the password is to be stored in a manner that obfuscates it, it is
     * encrypted here.<br><br>
     *
     * If the login information is not available in an authenticator, the
     * preferences file must not be updated. In that case autologin should not
     * be turned on. When the method returns false, the preferences file does
     * not have to be updated.
     *
     * @return true if authenticator information was used to set properties,
     * false if the authenticator has no information available
     */
    public boolean updateAutoLogin() {

        // If not logged in, the request is ignored
        if (!Server.isLoggedIn()) {
            log.log(Level.FINE, "updateAutoLogin called but not logged in so ignoring request");
            return false;
        }

        // The autologin property may not be set and therefore null
        if (getProperty(CREATE_SERVER_AUTOLOGIN) != null) {
            // Extract the host name from the configured host URL
            String url = getProperty(CREATE_HOST);
            int hostStart = url.indexOf('/') + 2;
            int hostEnd = url.lastIndexOf('/');
            url = url.substring(hostStart, hostEnd >= hostStart ? hostEnd : url.length());
            if (url.contains(":")) {
                url = url.substring(0, url.indexOf(':'));
            }
            // authenticator is dereferenced here, so initAuthenticator or setAuthenticator must
            // have run before this point when autologin is set.
            String[] authData = authenticator.getUserData(url);
            boolean configuredAutoLogin = Boolean.valueOf(getProperty(CREATE_SERVER_AUTOLOGIN));
            if (authData == null || authData.length < 2
                    || authData[0] == null || authData[1] == null) {
                // If the authenticator has no user data, there is no data to be
                // saved when autologin is turned on.
                if (configuredAutoLogin) {
                    log.log(Level.WARNING, "Authenticator has no user data, ignoring autologin request");
                    return false;
                }
                /*
                 * If autologin is to be turned off, the authenticator must be reset.
                 * Specifically, the cached username and password must be wiped, so that
                 * when autologin is subsequently turned on, the use must manually
                 * re-enter username and password.
                 *
                 * If the authenticator has no user data, but autologin is not to be
                 * turned on anyway, the minimum requirement by these lines is
                 * satisfied: empty user data corresponds to autologin being set to
                 * false.
                 */
                System.setProperty("hvrc.server.autologin", getProperty(CREATE_SERVER_AUTOLOGIN));
                // Wiping here means that switching autologin back on later requires the user to
                // type the credentials again.
                getAuthenticator().resetAuthenticator();
                return true;
            }
            // We assume the autologin property is either on or off, not null.
            System.setProperty("hvrc.server.autologin", getProperty(CREATE_SERVER_AUTOLOGIN));
            if (!configuredAutoLogin) {
                getAuthenticator().resetAuthenticator();
            }
            // Assumes both the username and password are non-null
            setProperty("create.server.user", authData[0]);
            // encryptPassword is cleared by initAutoLogin when decryption fails. From then on,
            // passwords are stored as given.
            if (encryptPassword) {
                try {
                    // The encryption is keyed by the user name, matching the decryption in
                    // initAutoLogin. A renamed user therefore cannot decrypt a stored password.
                    setProperty("create.server.password", new Crypto(authData[0]).encrypt(authData[1]));
                } catch (SecurityException e) {
                    log.log(Level.SEVERE, "Failed");
                    log.log(Level.SEVERE, e.toString(), e);
                    setProperty("create.server.password", authData[1]);
                }
            } else {
                setProperty("create.server.password", authData[1]);
            }
        }
        return true;
    }

    /**
     * Rebuilds the proxy setup from scratch on each call. Three modes apply. A user-configured
     * proxy sends the same host:port as both HTTP and SOCKS. Otherwise, with system proxies not
     * respected, connections are direct. Otherwise the system proxies stay active, plus the
     * captured startup proxies on macOS.
     */
    public void updateProxyProperties() {
        try {
            // Configured by the user general proxy settings
            final boolean useUserSettings = getBooleanProperty(CREATE_PROXY_SET);

            // First clear to force re-reading of Java proxy settings
            HttpUtils.getProxySelector().removeAllRegisteredProxies();
            // Reset before choosing a mode, so that settings from a previous call do not carry
            // over.
            HttpUtils.getProxySelector().setSystemProxiesIgnored(false);

            // Credentials are cleared first so that turning off CREATE_PROXY_SET or
            // CREATE_PROXY_AUTH_SET drops them. This has no effect while no authenticator exists,
            // as during the constructor.
            setProxyAuthenticator(null);

            if (useUserSettings) { // Configured proxy wins over system settings

                String host = getStringProperty(CREATE_PROXY_HOST);
                String port = getStringProperty(CREATE_PROXY_PORT);
                int portInt = -1;
                try {
                    // An empty or non-numeric port leaves -1, which isValidNetworkPort rejects.
                    // The host is then not registered, and system proxies stay enabled.
                    portInt = Integer.parseInt(port);
                } catch (NumberFormatException e) { }

                // System proxies are ignored only when a usable host and port were given. A
                // half-filled form leaves them active.
                if (!host.isEmpty() && isValidNetworkPort(portInt)) {
                    HttpUtils.getProxySelector().setSystemProxiesIgnored(true);
                    final InetSocketAddress address = new InetSocketAddress(host, portInt);
                    HttpUtils.getProxySelector().addProxy(new Proxy(Proxy.Type.HTTP, address));
                    HttpUtils.getProxySelector().addProxy(new Proxy(Proxy.Type.SOCKS, address));
                }

                if (getBooleanProperty(CREATE_PROXY_AUTH_SET)) {
                    String user = getStringProperty(CREATE_PROXY_USER);
                    String password = getStringProperty(CREATE_PROXY_PASSWORD);
                    // Credentials need a non-empty user name. An empty password is accepted.
                    if (!user.isEmpty()) {
                        setProxyAuthenticator(new PasswordAuthentication(user, password.toCharArray()));
                    }
                }
            }else if (!getBooleanProperty(CREATE_PROXY_RESPECT_SYSTEM_PROXY)) {
                //Default behavior is direct connection
                HttpUtils.getProxySelector().addProxy(Proxy.NO_PROXY);
                // NO_PROXY together with ignoring system proxies forces direct connections. This
                // is the default, because CREATE_PROXY_RESPECT_SYSTEM_PROXY starts as false.
                HttpUtils.getProxySelector().setSystemProxiesIgnored(true);
            } else if (HostPlatform.isMacOSX() && systemProxyAtStartupMacOSX_HTTP != null) {
                HttpUtils.getProxySelector().addProxy(systemProxyAtStartupMacOSX_HTTP);
                if (systemProxyAtStartupMacOSX_SOCKS != null) {
                    HttpUtils.getProxySelector().addProxy(systemProxyAtStartupMacOSX_SOCKS);
                }
            }

            // Register proxy settings in singleton ProxySelector
            HttpUtils.getProxySelector().makeDefault();
        } catch (Exception e) {
            log.log(Level.SEVERE, "Could not update proxy properties");
            log.log(Level.SEVERE, e.toString(), e);
        }
    }

    /**
     * Assigns the field from its own getter, so the result is whatever setAuthenticator last
     * stored. Passing null removes the proxy credentials.
     */
    private void setProxyAuthenticator(PasswordAuthentication pa) {
        authenticator = getAuthenticator();
        if (authenticator != null) {
            authenticator.setProxyPasswordAuthentication(pa);
        }
    }

    /**
     * Accepts 0 to 65535 inclusive. The -1 left by a failed parse is rejected.
     */
    private static boolean isValidNetworkPort(int port) {
        return port >= 0 && port <= 65535;
    }

    /**
     * Saves CREATE's preferences file if a property handler is set.
     *
     * @return always false; the outcome of saving is not reported
     */
    public boolean savePreferencesFile() {
        boolean saved = false;
        if (propertyHandler != null) {
            saved = propertyHandler.savePropertiesFile();
        } else {
            saved = false;
        }
        return saved;
    }

    /**
     * Show the configuration wizard and set the results as property values.
     */
    public void showWizard() {
        log.log(Level.FINE, "Show Wizard");
        @SuppressWarnings("unchecked")
        Map<String, Object> settings = (Map<String, Object>) WizardDisplayer.showWizard(
                WizardPage.createWizard(new Class[]{HostPage.class,
                    GraphicsPage.class, UpdatesPage.class, FinalPage.class},
                new ResultProducer()));
        if (settings != null) {
            log.log(Level.FINE, "Wizard result: {0}", settings);
            String hostServerURL = null;
            if ((Boolean) settings.get("demoServer")) {
                hostServerURL = "http://demo-server.example/";
            } else if ((Boolean) settings.get("standaloneServer")) {
                hostServerURL = "http://localhost/";
            } else {
                hostServerURL = (String) settings.get("otherServerURL");
            }
            setProperty(CREATE_HOST, hostServerURL);
            setProperty(CREATE_SERVER_AUTOLOGIN, "false");
            if ((Boolean) settings.get("prioritiseVisualQuality")) {
                setProperty(CREATE_IMPLICIT_ANTIALIASING, "true");
                setProperty(CREATE_MIPMAP, "true");
                // Quality mode keeps DEFAULT_MAX_TEXTURE_DIMENSION (2048). Performance mode uses
                // 512.
                setProperty(CREATE_MAX_TEXTURE_DIMENSION, "2048");
                System.setProperty("org.jdesktop.j3d.loaders.vrml97.mipmap", "true");
            } else {
                setProperty(CREATE_IMPLICIT_ANTIALIASING, "false");
                setProperty(CREATE_MIPMAP, "false");
                setProperty(CREATE_MAX_TEXTURE_DIMENSION, "512");
                System.setProperty("org.jdesktop.j3d.loaders.vrml97.mipmap", "false");
            }
            if ((Boolean) settings.get("autoUpdateCheck")) {
                setProperty(CREATE_VERSION_AUTOCHECK, "true");
            } else {
                setProperty(CREATE_VERSION_AUTOCHECK, "false");
            }
            // Saved at once, so the choices survive even if the application stops before any other
            // save.
            savePreferencesFile();
        }
    }

    /**
     * Set the preferences property for testing purposes.
     *
     * @param prefs UserPreferences instance.
     */
    public static void setPrefs(UserPreferences prefs) {
        UserPreferences.prefs = prefs;
    }

    /**
     * Is this the first time CREATE is executed?
     *
     * @return true if this is the first time CREATE is executed
     */
    public boolean isFirstRun() {
        return isFirstRun;
    }

    /**
     * Set the isFirstRun field. This method could aid testing.
     *
     * @param isFirstRun true to make CREATE think it starts the first time
     */
    public void setFirstRun(boolean isFirstRun) {
        this.isFirstRun = isFirstRun;
    }

    /**
     * Get a PropertyHandler instance.
     *
     * @return a PropertyHandler instance
     */
    public PropertyHandler getPropertyHandler() {
        return propertyHandler;
    }

    /**
     * Set the PropertyHandler property for testing reasons.
     *
     * @param propertyHandler a PropertyHandler instance
     */
    public void setPropertyHandler(PropertyHandler propertyHandler) {
        this.propertyHandler = propertyHandler;
    }

    /**
     * Get a Locale instance.
     *
     * @return a Locale instance
     */
    public Locale getDefaultLocale() {
        return defaultLocale;
    }

    /**
     * Set the Locale property for testing reasons.
     *
     * @param defaultLocale a Locale instance
     */
    public void setDefaultLocale(Locale defaultLocale) {
        this.defaultLocale = defaultLocale;
    }

    /**
     * Returns the path to the storage folder of VRML models downloaded from the
     * Model Bank.
     *
     * @return Path to the folder where Model Bank models are stored.
     */
    public static String getModelBankCachePath() {
        // Calls getPrefs, which may construct the instance and show the wizard on a first run.
        return UserPreferences.getPrefs().getPropertyHandler().
                getDirectory().getAbsolutePath() + File.separator + "modelbank";
    }

    /**
     * Gets the authenticator attached with these preferences.
     *
     * @return authenticator.
     */
    public GetUser getAuthenticator() {
        return authenticator;
    }

    /**
     * Sets the authenticator that is attached with these preferences.
     *
     * @param authenticator
     */
    public void setAuthenticator(GetUser authenticator) {
        this.authenticator = authenticator;
    }

    /**
     * If the user wants to connect only to the local filesystem use of HRV
     * Collaboration should be changed to false
     *
     * @return true if scenes should only be loaded from the local filesystem,
     * false if the user wants to connect to an HVRC host
     */
    public boolean useLocalFilesystem() {
        // On first read, the false default is written in memory but not saved.
        String create_use_localfilesystem = getProperty(CREATE_OFFLINE);
        if (create_use_localfilesystem == null) {
            create_use_localfilesystem = "false";
            setProperty(CREATE_OFFLINE, create_use_localfilesystem);
        }
        return Boolean.valueOf(create_use_localfilesystem);
    }

    private boolean isSystemLookAndFeel() {
        // Compared case-insensitively with UIManager's system class name. The literal "system"
        // accepted by initUIManager does not match here.
        return getProperty(CREATE_LOOK).equalsIgnoreCase(UIManager.getSystemLookAndFeelClassName());
    }

    /**
     * Checks if CREATE is set to run in experimental develop mode.
     *
     * @return True if the develop mode is enabled
     */
    public boolean isLegacyDevelopMode() {
        return legacyDevelopMode;
    }
}
