package no.zenriro.hvrc.utils.preferences;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

import no.zenriro.hvrc.utils.logging.LoggingErrOutputStream;
import no.zenriro.hvrc.utils.logging.LoggingManager;
import no.zenriro.hvrc.utils.logging.LoggingOutOutputStream;
import no.zenriro.hvrc.utils.table.JPrintableColorTable;
import no.zenriro.hvrc.utils.text.UnitConverter;

/**
 * The global preferences manager (singleton).
 */
public final class UserPreferences {
  /**
   * the global instance.
   */
  private static UserPreferences prefs = null;
  /**
   * description of first run status.
   */
  private boolean isFirstRun = true;
  /**
   * key aspects of property handling.
   */
  private PropertyHandler propertyHandler = null;
  /**
   * leave the original locale intact.
   */
  private Locale defaultLocale = null;

  /**
   * One day in milliseconds.
   */
  public static final long ONE_DAY = 86_400_000L;
  /** Constant HostPlatform.OS constant for an unknown platform.  */
  public static final int UNKNOWN = 0;
  /** Constant HostPlatform.OS constant for a MS Windows platform. */
  public static final int WINDOWS = 1;
  /** Constant HostPlatform.OS constant for a mac platform.        */
  public static final int MACOSX = 2;
  /** Constant HostPlatform.OS constant for a Linux platform.      */
  public static final int LINUX = 3;

  /**
   * The location of the current logging file.
   */
  private File errorLog = null;

  /**
   * Constants for User Interface.
   */
  public static final int DEFAULT_MAX_WIDTH = 1280;
  public static final int DEFAULT_MAX_HEIGHT = 1024;

  /**
   * Primary application identifier.
   */
  private static String applicationName = "HVRC Tool";
  /**
   * Locational property identifier.
   */
  private static String propertyName = "haldenvr";
  /**
   * The logger of UserPreferences.
   */
  private static Logger log = null;

  /**
   * Constructor is hidden; singleton .
   */
  private UserPreferences() {

    // Captured before initLocale can change the JVM default, so that an empty hvrc.language can
    // restore the locale the program started with.
    this.defaultLocale = Locale.getDefault();

    // Load preferences from file immediately at start up
    this.propertyHandler = new PropertyHandler(this.propertyName);
    this.isFirstRun = this.propertyHandler.isNewPropertyFile();

    // This runs before any Swing setup because the macOS properties it sets are read when AWT
    // starts. initLook must precede initUIManager and isCrossPlatformLookAndFeel, which call
    // equalsIgnoreCase on hvrc.look and depend on initLook having stored a value.
    initPlatform();

    initLook();

    initLocale();

    initUIManager();

    // Apply the 3D rendering properties
    updateRenderingProperties();
  }

  /**
   * Return the name of the application.
   */
  public String getApplicationName() {
    return this.applicationName;
  }

  /**
   * Set the application name.
   */
  public void setApplicationName(String applicationName) {
    this.applicationName = applicationName;
  }

  /**
   * Set the property name passed to the PropertyHandler when the preferences are created.
   */
  public static void setPropertyName(String propertyName) {
    UserPreferences.propertyName = propertyName;
  }

  /**
   * Initialize Logging.
   */
  public void initLogging() {

    if (log == null)
      log = Logger.getLogger(UserPreferences.class.getName());

    // Get Logging Level from Preferences
    // Initialize Preferences Logging Level to INFO if there is no entry
    if (getProperty("hvrc.loglevel") == null)
      setProperty("hvrc.loglevel", Integer.toString(Level.INFO.intValue()));

    Level level = null;
    try {
      // Level.parse accepts a level name such as "INFO" or its integer value such as "800".
      // Integers are what this class writes back.
      level = Level.parse(getProperty("hvrc.loglevel"));
    } catch (NullPointerException | IllegalArgumentException e) {
      log.log(Level.WARNING, e.toString(), e);
    } finally {
      // Runs whether or not parsing failed. An unparseable entry falls back to WARNING and is
      // overwritten, while a missing entry was already defaulted to INFO above.
      if (level == null) {
        level = Level.WARNING;
        log.log(Level.INFO, "Using default log level {0}", level);
        setProperty("hvrc.loglevel", Integer.toString(level.intValue()));
      }
    }

    // Effectively final copy so the lambda below can use it.
    final Level level1 = level;

    // Levels finer than INFO get a timestamp, level and source. Otherwise only the message and
    // throwable are printed. The JDK reads this property once, when SimpleFormatter is first
    // loaded, so it has effect only if set before that.
    if (level.intValue() < Level.INFO.intValue()) {
      System.setProperty("java.util.logging.SimpleFormatter.format",
          "[%1$tH:%1$tM:%1$tS] %4$s %2$s: " + "%5$s%6$s %n");
    } else {
      System.setProperty("java.util.logging.SimpleFormatter.format", "%5$s%6$s%n");
    }

    // Handlers get the same level as the logger; otherwise a handler with a stricter level would
    // still drop the newly enabled messages. Only handlers attached directly to "no.zenriro.hvrc" are
    // changed.
    Arrays.stream(Logger.getLogger("no.zenriro.hvrc").getHandlers()).forEach(h -> h.setLevel(level1));

    Logger.getLogger("no.zenriro.hvrc").setLevel(level);
    log.log(Level.FINE, "Log level set to {0} for \"no.zenriro.hvrc\"", level1);

    // Runs last, after log has been created, because initErrorLog writes through it.
    initErrorLog();
  }

  /**
   * Starts logging to a temporary log file, with the error and output streams handed to the logging manager.
   */
  private void initErrorLog() {
    // Log to File only if Logging is on
    if (Logger.getLogger("no.zenriro.hvrc").getLevel().equals(Level.OFF))
      return;
    try {
      log.log(Level.FINE, "Initializing Log File");
      // Each call creates a new temp file with a distinct name.
      this.errorLog = File.createTempFile("hvrc_log", ".txt");
      LoggingManager lm = new LoggingManager(this.errorLog.getAbsolutePath(), true, Level.INFO,
          new LoggingErrOutputStream(Logger.getLogger("no.zenriro.hvrc")),
          new LoggingOutOutputStream(Logger.getLogger("no.zenriro.hvrc")));
      lm.setMimicStdOut(false);
      log.log(Level.FINE, "Logging started");
      if (!GraphicsEnvironment.isHeadless()) {
	log.log(Level.INFO, "Logging to {0}", this.errorLog);
      }
    } catch (IllegalArgumentException | IOException | SecurityException e) {
      log.log(Level.SEVERE, e.toString(), e);
      this.errorLog = null;
    } finally {
      // Reports failure whenever no log file is set after the attempt.
      if (this.errorLog == null) {
	log.log(Level.SEVERE, "Failed to initialize Error Log");
      }
    }
  }

  /**
   * Return the location of the internal error log file.
   *
   * @return URL of internal error log
   */
  public URL getErrorLog() {
    URL url = null;
    // Returns null when there is no file, when it was removed, or while nothing has been written
    // to it.
    if (this.errorLog != null && this.errorLog.exists()
        && this.errorLog.length() > 0) {
      try {
        url = this.errorLog.toURI().toURL();
      } catch (MalformedURLException e) {
        log.log(Level.SEVERE, "Failed to resolve URL for error log file");
        log.log(Level.SEVERE, e.toString(), e);
        url = null;
      }
    }
    return url;
  }

  /**
   * Singleton initialization.
   */
  private static synchronized void initPrefs() {
    // Rechecked under the lock so concurrent first calls construct only one instance.
    if (UserPreferences.prefs == null) {
      UserPreferences.prefs = new UserPreferences();
    }
  }

  /**
   * General accessor.
   */
  public static UserPreferences getPrefs() {
    if (UserPreferences.prefs == null) {
      initPrefs();
      // The wizard is considered only on the call that found no instance, and only when the
      // property file was new.
      if (UserPreferences.prefs.isFirstRun()) {
        Thread.yield();
        UserPreferences.prefs.showWizard();
      }
    }
    return UserPreferences.prefs;
  }

  /**
   * Set the application name and return the global preferences.
   */
  public static UserPreferences getPrefs(String applicationName) {
    // The static name is set before getPrefs, so on first creation initPlatform passes it to the
    // macOS application-name properties. Once the instance exists, this only changes the stored
    // name.
    UserPreferences.applicationName = applicationName;
    return getPrefs();
  }

  /**
   * Cloning prohibited.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    throw new CloneNotSupportedException();
  }

  // Configuration Access Methods

  /**
   * Returns the default host, which is always localhost.
   */
  public String getDefaultHost() {
    return "localhost";
  }

  /**
   * Set property to specified value.
   */
  public void setProperty(String key, String value) {
    // A null value is stored as "", so later "== null" default checks treat the key as present and
    // do not reapply their default.
    if (value == null) {
      this.propertyHandler.setProperty(key, "");
    } else {
      this.propertyHandler.setProperty(key, value);
    }
  }

  /**
   * Return String value of property.
   */
  public String getProperty(String key) {
    return this.propertyHandler.getProperty(key);
  }

  /**
   * Set boolean property to specified value.
   */
  public void setBooleanProperty(String key, boolean value) {
    setProperty(key, Boolean.toString(value));
  }

  /**
   * Return boolean value of property.
   */
  public boolean getBooleanProperty(String key) {
    // True only for "true" in any case. A null, empty or other value gives false.
    return Boolean.parseBoolean(getProperty(key));
  }

  /**
   * Stores the RGB values of the specified colour in the active configuration.
   *
   * @param key    the name of the configuration key to use to store the colour information.
   * @param colour the colour object to be used as source for the RGB values.
   */
  public void setColourProperty(String key, Color colour) {
    // Stored as "r,g,b", for example "231,237,246". Alpha is not kept.
    setProperty(key, colour.getRed() + "," + colour.getGreen() + ","
        + colour.getBlue());
  }

  /**
   * Loads a colour object from the specified key property in the configuration.
   *
   * @param key the name of the configuration key for the colour to be fetched
   * @return a new colour object made from the RGB values specified in the configuration. White is returned in the event
   * of the specified entry not existing, or there being some other problem parsing the entry.
   */
  public Color getColourProperty(String key) {
    return getColourProperty(key, Color.white);
  }

  public Color getColourProperty(String key, Color defaultColour) {
    int r;
    int g;
    int b;
    Color color1 = defaultColour;
    String property = getProperty(key);
    if (property != null) {
      try {
        // For "231,237,246" the first and last commas split this into 231, 237 and 246. With "1,2"
        // both commas are the same one, so the substring for green throws
        // IndexOutOfBoundsException and the default is used. Spaces such as "1, 2, 3" fail in
        // Integer.valueOf. Components outside 0-255 make the Color constructor throw
        // IllegalArgumentException, which is not caught here.
        String red = property.substring(0, property.indexOf(","));
        String green = property.substring(property.indexOf(",") + 1, property.lastIndexOf(","));
        String blue = property.substring(property.lastIndexOf(",") + 1);
        r = Integer.valueOf(red);
        g = Integer.valueOf(green);
        b = Integer.valueOf(blue);
        color1 = new Color(r, g, b);
      } catch (NumberFormatException | IndexOutOfBoundsException e) {
        System.err.println("PropertyHandler: getColour(): " + key + " is not a colour (" + property + ")");
        e.printStackTrace();
        color1 = defaultColour;
      }
    }
    return color1;
  }

  /**
   * Configure UI style. All plaf's can be set in preferences; the default depends on the platform (Windows XP gets
   * the JGoodies Windows look).<br> 1. Check and set preferences. <br> 2. Platform specific
   * getSystemLookAndFeelClassName().
   */
  protected void initLook() {

    // Use user defined look and feel if available
    if (getProperty("hvrc.look") == null) {
      // Precedence is saved preference, then the hvrc.look system property, then the platform
      // default. The chosen value is stored, so this branch runs only while the key is absent.
      if (System.getProperty("hvrc.look") != null) {
        setProperty("hvrc.look", System.getProperty("hvrc.look"));
      } else if (HostPlatform.isWindowsXP()) {
        setProperty("hvrc.look", "com.jgoodies.looks.windows.WindowsLookAndFeel");
      } else {
        setProperty("hvrc.look", UIManager.getSystemLookAndFeelClassName());
      }
    }

    // OS dependent settings
    int hostOS = HostPlatform.getHostOS();

    // Stripe colours are set only for a native look and feel. 2 and 1 are the values of MACOSX and
    // WINDOWS. In 0-255 terms the Mac stripe is about 244,246,250 and the Windows stripe
    // 242,242,242.
    if (!this.isCrossPlatformLookAndFeel()) {
      if (hostOS == 2) { // Mac OS X
        if (getProperty("hvrc.mb.background") == null) {
          setProperty("hvrc.mb.background", "231,237,246");
        }
        JPrintableColorTable.setStripeColor(new Color(0.957F, 0.965F, 0.98F));
      }
      if (hostOS == 1) { // Windows
        JPrintableColorTable.setStripeColor(new Color(0.95F, 0.95F, 0.95F));
      }
    }
  }

  /**
   * Local language and units configuration.
   */
  protected void initLocale() {

    String language = getProperty("hvrc.language");
    if ((language == null) || language.equalsIgnoreCase("")) {
      // Restore the original default Locale
      Locale.setDefault(this.defaultLocale);
    } else {
      String lang, loc;
      // "en_GB" gives language "en" and country "GB". The split is at the first underscore, so
      // "en_GB_x" gives country "GB_x".
      if (language.indexOf("_") != -1) {
        lang = language.substring(0, language.indexOf("_"));
        loc = language.substring(language.indexOf("_") + 1);
        Locale.setDefault(new Locale(lang,loc));
      } else {
        Locale.setDefault(new Locale(language));
      }
    }

    // Set Units
    String unitsString = getProperty("hvrc.units");
    if ((unitsString == null) || unitsString.equalsIgnoreCase("")) {
      UnitConverter.setUnit(UnitConverter.METRIC);
    } else {
      try {
        int u = Integer.parseInt(unitsString);
        UnitConverter.setUnit(u);
      } catch (NumberFormatException e) {
        System.err.println("UserPreferences: Illegal units value");
        UnitConverter.setUnit(UnitConverter.METRIC);
      }
    }
    // Writes back whatever unit UnitConverter now holds, so an empty or illegal entry is saved as
    // 0.
    setProperty("hvrc.units", Integer.toString(UnitConverter.getUnit()));
  }

  /**
   * Configure application properties for individual platforms.
   */
  private void initPlatform() {
    if (HostPlatform.getHostOS() == MACOSX) {
      System.setProperty("apple.laf.useScreenMenuBar", "true");
      System.setProperty("com.apple.mrj.application.apple.menu.about.name", applicationName);
      System.setProperty("apple.awt.application.name", applicationName);
      System.setProperty("apple.j3d.CheckForContextUpdateEachFrame", "true");
    }
  }

  /**
   * Configure the look and feel of the user interface.
   */
  public final void initUIManager() {
    try {
      // "system" is a keyword for the platform class rather than a class name.
      if (getProperty("hvrc.look").equalsIgnoreCase("system")) {
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      } else {
        try {
          UIManager.setLookAndFeel(getProperty("hvrc.look"));
        } catch (Exception e) {
          // If the configured look and feel does not work, use the cross platform one
          UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        }
      }
    } catch (Exception e) {
      System.err.println(e);
      e.printStackTrace();
      System.err.println("prefs: Failed to configure UIManager.");
    }
  }

  /**
   * Scheduled version check; the check itself is not implemented, only the time of the check is recorded.
   */
  public void regularVersionCheck(JFrame frame) {
    long nextime = 0;
    long currentTime = System.currentTimeMillis();

    // If we have run the application before and we are auto checking
    if (!this.isFirstRun
        && (getProperty("hvrc.version.autocheck") != null)
        && Boolean.valueOf(getProperty("hvrc.version.autocheck"))) {
      // Time of the last check
      long lasttime = 0;
      if (getProperty("hvrc.version.lasttime") != null) {
        lasttime = Long.valueOf(getProperty("hvrc.version.lasttime"));
        nextime = lasttime;
      }

      // Is it time for a check yet?
      if ((nextime == 0) || ((currentTime - nextime) > ONE_DAY)) {
        System.err.println("VERSION CHECK NOT IMPLEMENTED");
        setProperty("hvrc.version.lasttime", Long.toString(currentTime));
        savePreferencesFile();
      }
    }
  }

  /**
   * Configure Java3D Rendering Properties.
   */
  public void updateRenderingProperties() {
    try {
      String ia = getProperty("hvrc.implicitAntialiasing"); // Java 3D
      if (ia == null) {
        ia = "false";
        setProperty("hvrc.implicitAntialiasing", ia);
      }
      // Java 3D reads these system properties when it starts, so later changes apply only after a
      // restart.
      System.setProperty("j3d.implicitAntialiasing", ia);

      String mipmap = getProperty("hvrc.mipmap"); // VRML97Loader
      if (mipmap == null) {
        mipmap = "false";
        setProperty("hvrc.mipmap", mipmap);
      }
      System.setProperty("org.jdesktop.j3d.loaders.vrml97.mipmap", mipmap);

      // The debug flag is set only while the preference is absent, and it is never saved.
      if (getProperty("hvrc.debug.loader.vrml97") == null) {
        String debug = "false";
        System.setProperty("org.jdesktop.j3d.loaders.vrml97.debug", debug);
      }

      String stereo = getProperty("hvrc.stereo");
      if (stereo == null) {
        stereo = "false";
        setProperty("hvrc.stereo", stereo);
      }
      // Mirrored under the same name for code that reads system properties instead of preferences.
      System.setProperty("hvrc.stereo", stereo);

      String eyeDistance = getProperty("hvrc.stereo.eyeDistance");
      if (eyeDistance == null) {
        eyeDistance = "0.006";
        setProperty("hvrc.stereo.eyeDistance", eyeDistance);
      }
      System.setProperty("hvrc.stereo.eyeDistance", eyeDistance);

      String renderLock = getProperty("hvrc.renderLock");
      if (renderLock == null) {
        renderLock = "false";
        setProperty("hvrc.renderLock", renderLock);
      }
      System.setProperty("j3d.renderLock", renderLock);

      String optimizeForSpace = getProperty("hvrc.optimizeForSpace");
      if (optimizeForSpace == null) {
        optimizeForSpace = "true";
        setProperty("hvrc.optimizeForSpace", optimizeForSpace);
      }
      System.setProperty("j3d.optimizeForSpace", optimizeForSpace);

      // Only stored here; no system property is derived from it.
      if (getProperty("hvrc.clipPlaneRatio") == null)
        setProperty("hvrc.clipPlaneRatio", "1000");

      System.setProperty("org.jdesktop.j3d.loaders.vrml97.modulate", "true");

      // Always use the jogl renderer, overriding any saved value
      String renderer = "jogl";
      setProperty("j3d.rend", renderer);
      System.setProperty("j3d.rend", renderer);

    } catch (Exception e) {
      System.err.println("UserPreferences: Error updating 3D rendering properties");
      e.printStackTrace();
    }
  }

  public boolean savePreferencesFile() {
    boolean saved = false;
    if (this.propertyHandler != null) {
      saved = this.propertyHandler.savePropertiesFile();
    } else {
      saved = false;
    }
    return saved;
  }

  /**
   * Switch to the setup wizard.
   */
  public void showWizard() {
    System.out.println("UserPreferences: Show Wizard called (ignored)");
  }

  // Platform related Methods

  @Deprecated
  public int getHostOS() {
    return HostPlatform.getHostOS();
  }

  @Deprecated
  public boolean isMacOSX() {
    return HostPlatform.isMacOSX();
  }

  @Deprecated
  public boolean isWindows() {
    return HostPlatform.isWindows();
  }

  @Deprecated
  public boolean isLinux() {
    return HostPlatform.isLinux();
  }

  @Deprecated
  public boolean is64Bit() {
    return HostPlatform.is64Bit();
  }

  @Deprecated
  public boolean isCocoaAware() {
    return HostPlatform.isCocoaAware();
  }

  @Deprecated
  public boolean isWindowsVista() {
    return HostPlatform.isWindowsVista();
  }

  @Deprecated
  public boolean isWindowsXP() {
    return HostPlatform.isWindowsXP();
  }

  @Deprecated
  public KeyStroke getHelpKey(int keyCode) {
    return HostPlatform.getHelpKey(keyCode);
  }


  @Deprecated
  public void setFrameIcon(Frame frame, String fileLocation) {
    HostPlatform.setFrameIcon(frame,  fileLocation);
  }

  /**
   * Passing null makes the next getPrefs build a new instance and reload the property file.
   */
  public static void setPrefs(UserPreferences prefs) {
    UserPreferences.prefs = prefs;
  }

  public boolean isFirstRun() {
    return this.isFirstRun;
  }

  public void setFirstRun(boolean isFirstRun) {
    this.isFirstRun = isFirstRun;
  }

  public PropertyHandler getPropertyHandler() {
    return this.propertyHandler;
  }

  /**
   * Every property accessor except savePreferencesFile dereferences this handler, so it must not
   * be null.
   */
  public void setPropertyHandler(PropertyHandler propertyHandler) {
    this.propertyHandler = propertyHandler;
  }

  public Locale getDefaultLocale() {
    return this.defaultLocale;
  }

  public void setDefaultLocale(Locale defaultLocale) {
    this.defaultLocale = defaultLocale;
  }

  /**
   * Is the currently configured look and feel the cross platform one?
   *
   * @return true if using java cross platform look and feel
   */
  public boolean isCrossPlatformLookAndFeel() {
    // Requires hvrc.look to be set, as initLook does. The "system" keyword never matches here.
    return getProperty("hvrc.look").equalsIgnoreCase(UIManager.getCrossPlatformLookAndFeelClassName());
  }
}
