package no.zenriro.hvrc.create.util.viewer.ui;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;

import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.create.core.preferences.UserPreferences;

/**
 * This class takes care of storing and applying user preferences for window dimensions.
 * Values are stored per tool.
 */
public class FrameSizeHandler {
    private static final Logger log = Logger.getLogger(FrameSizeHandler.class.getName());
    private final JFrame frame;
    private final UserPreferences prefs;
    /**
     * Keys are prefixed with the tool's short name, so each tool keeps its own window geometry,
     * e.g. "create.<short>.window.width".
     */
    private final String WIDTH;
    private final String HEIGHT;
    private final String X_LOC;
    private final String Y_LOC;
    private final String MAXIMIZED;
    private final String NUM_SCREENS;
    /**
     * Stay at 0,0 until the frame is moved while showing; these are written if the frame is saved
     * while minimized.
     */
    private int lastGoodX = 0, lastGoodY = 0;
    private boolean isMinimized = false,
            isMaximized = false;

    /**
     * Creates a new handler that attaches listeners to the frame.
     *
     * @param frame the frame to handle window dimensions for
     * @param prefs the user preferences associated with the frame
     * @param tool the tool associated with the frame
     */
    public FrameSizeHandler(JFrame frame, UserPreferences prefs, Server.Tool tool) {
        this.frame = frame;
        this.prefs = prefs;

        this.WIDTH = "create." + tool.getShort() + ".window.width";
        this.HEIGHT = "create." + tool.getShort() + ".window.height";
        this.X_LOC = "create." + tool.getShort() + ".window.xLocationOnScreen";
        this.Y_LOC = "create." + tool.getShort() + ".window.yLocationOnScreen";
        this.MAXIMIZED = "create." + tool.getShort() + ".window.maximized";
        this.NUM_SCREENS = "create." + tool.getShort() + ".window.numScreens";


        // detect window close
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                save();
            }

            @Override
            public void windowIconified(WindowEvent event) {
                isMinimized = true;
            }

            @Override
            public void windowDeiconified(WindowEvent event) {
                isMinimized = false;
            }
        });

        // window state to handle maximization
        frame.addWindowStateListener((WindowEvent e) -> {
            // if window is probably being restored, don't set isMaximized to false
            if (!isMinimized) isMaximized = frame.getExtendedState() == Frame.MAXIMIZED_BOTH;
        });

        // Moves are tracked continuously so a usable position exists even if the frame is later
        // minimized when saved.
        frame.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent event) {
                // The stored maximized state is applied whenever the frame becomes shown, not in
                // applyUserPreferences.
                maximize();
            }

            @Override
            public void componentMoved(ComponentEvent event) {
                storeLastGoodPos();
            }
        });
    }

    /**
     * Applies the window size from the user preferences. The last position is not restored
     * if there has been a change in the number of screens since last launch (NB: This does not cover
     * changing resolution of the screen).
     */
    public void applyUserPreferences() {
        // Defaults to the full primary screen size, capped below if nothing was stored.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int width = screenSize.width,
                height = screenSize.height,
                x = 0, y = 0;
        boolean userPrefsExist = false;
        // determine number of screens
        int lastNumScreens = -1,
                curNumScreens;
        // lastNumScreens stays -1 when the stored count is missing or unparsable, so it never
        // matches and the position is not restored.
        try {
            String lastNumScreensString = prefs.getProperty(this.NUM_SCREENS);
            if (lastNumScreensString != null) lastNumScreens = Integer.parseInt(lastNumScreensString);
        } catch (NumberFormatException nfe) {
            log.log(Level.SEVERE, nfe.toString(), nfe);
        }
        curNumScreens = getNumberOfScreens();
        boolean sameNumScreens = curNumScreens == lastNumScreens;

        // dimension
        try {
            String w = prefs.getProperty(this.WIDTH);
            if (w != null) width = Integer.parseInt(w);

            String h = prefs.getProperty(this.HEIGHT);
            if (h != null) height = Integer.parseInt(h);

            // True if either value is stored. If parsing fails, this stays false and the
            // screen-size defaults are capped.
            userPrefsExist = !((w == null) && (h == null));

        } catch (NumberFormatException nfe) {
            log.log(Level.SEVERE, nfe.toString(), nfe);
            width = screenSize.width;
            height = screenSize.height;
        }

        // cap the default dimensions when no stored dimensions are available
        if (!userPrefsExist) {
            // A 2560x1440 screen gives 1680x1050 by default; smaller screens keep their own size.
            if (width > 1680) width = 1680;
            if (height > 1050) height = 1050;
        }

        // Sizes apply to the content pane, not the frame, matching the content pane size that
        // save() stores.
        frame.getContentPane().setSize(new Dimension(width, height));
        frame.getContentPane().setPreferredSize(new Dimension(width, height));
        // 800x600 is also the threshold save() uses before storing a size.
        frame.getContentPane().setMinimumSize(new Dimension(800, 600));
        frame.setResizable(true);

        // location
        if (sameNumScreens) {
            // The position is restored only if the screen count is unchanged; otherwise the frame
            // goes to 0,0.
            try {
                String xString = prefs.getProperty(this.X_LOC);
                if (xString != null) x = Integer.parseInt(xString);

                String yString = prefs.getProperty(this.Y_LOC);
                if (yString != null) y = Integer.parseInt(yString);

            } catch (NumberFormatException nfe) {
                log.log(Level.SEVERE, nfe.toString(), nfe);
                x = y = 0;
            }
        } else {
            x = y = 0;
        }

        // Apply location
        frame.setLocation(new Point(x, y));

        // debug
        log.log(Level.CONFIG, "Apply last used window dimensions.\nWidth = {0}, (actual = {1})\nHeight = {2}, (actual = {3}\nLocation on Screen = [{4}, {5}]\nIs Maximized = {6}",
                new Object[]{width, frame.getContentPane().getWidth(), height,
                        frame.getContentPane().getHeight(), x, y, prefs.getBooleanProperty(this.MAXIMIZED)});
    }

    /**
     * Saves the current window size to the user preferences. Should be called by any tool
     * that closes the frame, before disposing it.
     */
    public void notifyIsClosing() {
        save();
    }

    /**
     * @return the number of screen devices in the local graphics environment
     */
    public static int getNumberOfScreens() {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gs = ge.getScreenDevices();
        return gs.length;
    }

    /**
     * Every value is written to prefs first, then the file is written once at the end.
     */
    private void save() {
        log.log(Level.FINE, "Saving current window dimensions");

        // save number of screens
        int num = getNumberOfScreens();
        prefs.setProperty(this.NUM_SCREENS, Integer.toString(num));
        log.log(Level.FINE, "Number of Screens: {0}", num);

        // debug next
        log.log(Level.FINE, "Extended state: {0}", frame.getExtendedState());
        log.log(Level.FINE, "Is Minimized: {0}", isMinimized);
        log.log(Level.FINE, "Is Maximized: {0}", isMaximized);

        // save maximize state
        prefs.setProperty(this.MAXIMIZED, Boolean.toString(isMaximized));

        // save location, except when hidden early on startup
        if (frame.isShowing()) {
            // Uses the last position recorded by componentMoved instead of the minimized frame's
            // location.
            if (isMinimized) {
                // write last known good position instead
                prefs.setProperty(this.X_LOC, Integer.toString(lastGoodX));
                prefs.setProperty(this.Y_LOC, Integer.toString(lastGoodY));
                log.log(Level.FINE, "Frame is minimized, use last known good location = [{0}, {1}]", new Object[]{lastGoodX, lastGoodY});
            } else {
                // getLocationOnScreen throws IllegalComponentStateException unless the frame is
                // showing, hence the isShowing guard.
                Point pt = frame.getLocationOnScreen();
                prefs.setProperty(this.X_LOC, Integer.toString(pt.x));
                prefs.setProperty(this.Y_LOC, Integer.toString(pt.y));
                log.log(Level.FINE, "Location on Screen = [{0}, {1}]", new Object[]{pt.x, pt.y});
            }
        }

        // save dimension, but not if maximized or when window is hidden early on startup
        if (!isMaximized && frame.isShowing()) {
            // The size is skipped while maximized, so the stored non-maximized size survives for
            // the next restore.
            Dimension dim = frame.getContentPane().getSize();
            // A content pane smaller than its minimum in either direction is stored as 800x600
            // instead.
            if ((dim.getWidth() >= frame.getContentPane().getMinimumSize().getWidth()) &&
                    (dim.getHeight() >= frame.getContentPane().getMinimumSize().getHeight())) {
                prefs.setProperty(this.WIDTH, Integer.toString(dim.width));
                prefs.setProperty(this.HEIGHT, Integer.toString(dim.height));

                log.log(Level.FINE, "Saving Dimensions = [{0}, {1}]", new Object[]{dim.width, dim.height});
            } else {
                log.log(Level.FINE, "Dimensions are below minimum content pane values ([{0}, {1}]), using default values [{2}, {3}]",
                        new Object[]{frame.getContentPane().getMinimumSize().getWidth(),
                                frame.getContentPane().getMinimumSize().getHeight(), 800, 600});

                prefs.setProperty(this.WIDTH, Integer.toString(800));
                prefs.setProperty(this.HEIGHT, Integer.toString(600));
            }
        }

        prefs.savePreferencesFile();
    }

    private void maximize() {
        // Maximizes only if the stored flag is true and the platform supports MAXIMIZED_BOTH.
        if (prefs.getBooleanProperty(this.MAXIMIZED) &&
                Toolkit.getDefaultToolkit().isFrameStateSupported(Frame.MAXIMIZED_BOTH)) {
            frame.setExtendedState(Frame.MAXIMIZED_BOTH);
        }
    }

    // remembers the last on-screen position, used when saving while minimized
    private void storeLastGoodPos() {
        // getLocationOnScreen throws when the frame is not showing.
        if (frame.isShowing()) {
            Point pt = frame.getLocationOnScreen();
            lastGoodX = pt.x;
            lastGoodY = pt.y;
        }
    }
}
