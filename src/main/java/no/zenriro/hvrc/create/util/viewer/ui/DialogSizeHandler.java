package no.zenriro.hvrc.create.util.viewer.ui;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.utils.preferences.HostPlatform;

/**
 * This class is used to apply / save user preferences for a dialog size and location.
 *
 * Operational rules : <br/>
 * <ul>
 * <li>It constrains the dialog size to the default maximum size when no preferences exist</li>
 * <li>It resets to default location and size if the number of screens changes</li>
 * <li>It calls {@link DialogSizeHandler#save()} each time the dialog or its parent frame is closing</li>
 * </ul>
 *
 */

public class DialogSizeHandler {

	/**
	 * Sizes in pixels. setDefaultSize and setDefaultLocation change them per instance, which
	 * affects only later calls to applyUserPreferences and save.
	 */
	int DEFAULT_MAX_WIDTH = 300;
	int DEFAULT_MAX_HEIGHT = 600;

	int DEFAULT_MIN_WIDTH = 250;
	int DEFAULT_MIN_HEIGHT = 300;

	private final JDialog dialog;
	private final UserPreferences prefs;
	private boolean verbose = false;

	private final String WIDTH;
	private final String HEIGHT;
	private final String X_LOC;
	private final String Y_LOC;
	private final String NUM_SCREENS;

	/**
	 * MAX_VALUE means the location is unknown; save skips the location while either coordinate
	 * still holds it.
	 */
	private int lastKnownX = Integer.MAX_VALUE;
	private int lastKnownY = Integer.MAX_VALUE;


	int DEFAULT_X_LOC = 0;
	int DEFAULT_Y_LOC = 0;

	/**
	 * @param dialog the dialog which needs size and location saving
	 * @param prefs the prefs instance which will be used to read preferences
	 * @param tool the tool whose short name prefixes the preference keys
	 * @param extraTag a string added to the size and location preference keys
	 * @param parent A parent frame. When present, saves window size as soon as the parent frame is closed.
	 */
	public DialogSizeHandler(final JDialog dialog, final UserPreferences prefs, final Server.Tool tool, final String extraTag, final JFrame parent) {

		this.dialog = dialog;
		this.prefs = prefs;
		this.verbose = CREATEVersion.DEBUG;

		// Compute unique keys
		WIDTH = "create." + tool.getShort() + "." + extraTag + ".window.width"; // use extraTag here!!
		// For example, a tool short name "abc" with extraTag "log" gives the key
		// "create.abc.log.window.width".
		HEIGHT = "create." + tool.getShort() + "." + extraTag + ".window.height"; // use extraTag here!!
		X_LOC = "create." + tool.getShort() + "." + extraTag + ".window.xLocationOnScreen"; // use extraTag here!!
		Y_LOC = "create." + tool.getShort() + "." + extraTag + ".window.yLocationOnScreen"; // use extraTag here!!
		NUM_SCREENS = "create." + tool.getShort() + ".window.numScreens"; // Don't use extra tag here; assume the same tool will only show on 1 window at any given time - odd case if it's not.

    // Register auto save.
		this.dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing (final WindowEvent event) {
				save();
			}
		});

    this.dialog.addComponentListener(new ComponentAdapter() {
      // Keep the last known location up to date while the dialog is shown, so it is still available
      // when the dialog is no longer visible at save time.
      @Override 
      public void componentMoved(ComponentEvent event) {
        // getLocationOnScreen throws when the component is not showing, so hidden moves are
        // ignored.
        if (event.getComponent().isVisible()) {
          lastKnownX = event.getComponent().getLocationOnScreen().x;
          lastKnownY = event.getComponent().getLocationOnScreen().y;
        }
      }
    });

		// Also save when the parent frame is closing
		if ( parent != null ) {
			parent.addWindowListener( new WindowAdapter() {
				@Override
				public void windowClosing ( WindowEvent we ) {
					save();
				}
			});
		}
	}


	public void setDefaultLocation (final int xLoc, final int yLoc) {
		DEFAULT_X_LOC = xLoc;
		DEFAULT_Y_LOC = yLoc;
	}


	public void setDefaultSize  (final int maxW, final int maxH, final int minW, final int minH) {
		DEFAULT_MAX_WIDTH = maxW;
		DEFAULT_MAX_HEIGHT = maxH;
		DEFAULT_MIN_WIDTH = minW;
		DEFAULT_MIN_HEIGHT = minH;
	}

	
	/**
	 * Sets the frame size using user preferences.
	 * If the number of screens is not the one that was stored in the user preferences,
	 * it will reset dimensions to default.
	 */
	public void applyUserPreferences() {

		print("\n============");
		print(this.getClass().getSimpleName() + ".applyUserPreferences");

		final Dimension displaySize = Toolkit.getDefaultToolkit().getScreenSize();
		int width, height;

		// Get the number of screens and check if it matches the current number of screens
		boolean oldPrefs = false;
		// A missing or unparsable count stays -1, which never equals a real screen count, so it
		// counts as a change of screens.
		int nbScreenPrefs = -1;
		try {
			nbScreenPrefs = Integer.parseInt(prefs.getProperty(NUM_SCREENS));
		} catch (NumberFormatException e) {}
		boolean nBScreenChanges = (FrameSizeHandler.getNumberOfScreens() != nbScreenPrefs);

		// Get the preferences
		try {
			// If either value fails to parse, both fall back to the screen size. With the default
			// limits, a 1920x1080 screen then becomes 300x600 below.
			width = Integer.parseInt(prefs.getProperty(WIDTH));
			height = Integer.parseInt(prefs.getProperty(HEIGHT));
			oldPrefs = true;
		} catch (NumberFormatException e) {
			width = displaySize.width;
			height = displaySize.height;
		}

		// Use preferences size if they match the current number of screens,
		// else limited it to the default size
		if (!oldPrefs || nBScreenChanges) {
			// Only the maximum is enforced here; the minimum is set on the dialog below and is
			// checked again in save.
			if (width  > DEFAULT_MAX_WIDTH)  width  = DEFAULT_MAX_WIDTH;
			if (height > DEFAULT_MAX_HEIGHT) height = DEFAULT_MAX_HEIGHT;
		}

		// Apply the frame size
		dialog.setSize( new Dimension(width, height) );
		dialog.setPreferredSize( new Dimension(width, height) );
		dialog.setMinimumSize( new Dimension(DEFAULT_MIN_WIDTH, DEFAULT_MIN_HEIGHT) );
		dialog.setResizable( true );

		print(" Width = " + width + ", (actual: " + dialog.getContentPane().getWidth() + ")");
		print(" Height = " + height + ", (actual: " +dialog.getContentPane().getHeight() + ")");

		// == Apply frame location ==
		if (nBScreenChanges) {
			// A change in the number of screens discards the saved location.
			dialog.setLocation( new Point(DEFAULT_X_LOC, DEFAULT_Y_LOC) );
		} else {
			try {
				// Get the saved location
				int xLoc = Integer.parseInt(prefs.getProperty(X_LOC));
				int yLoc = Integer.parseInt(prefs.getProperty(Y_LOC));
				// On macOS the saved values must still parse, otherwise the catch applies, but the
				// default location is always used.
				if ( HostPlatform.isMacOSX() ) {
					xLoc = DEFAULT_X_LOC; // Ignore the saved location on MacOS
					yLoc = DEFAULT_Y_LOC;
				}
				dialog.setLocation( new Point(xLoc, yLoc) );

				print(" Location on Screen: " + xLoc + ", " + yLoc);

			} catch (NumberFormatException e) {
				// User preferences does not exists
				dialog.setLocation( new Point(DEFAULT_X_LOC, DEFAULT_Y_LOC) );
			}
		}

		print("============\n");

		// Seeds the last known location, because componentMoved may not fire when the dialog is
		// already showing.
		if ( dialog.isVisible() ) {
			lastKnownX = dialog.getLocationOnScreen().x;
			lastKnownY = dialog.getLocationOnScreen().y;
		}
	}


	/**
	 * Saves the current size and location.
	 */
	public void notifyIsClosing() {
		save();
	}


	/**
	 * Save the current frame size and location.
	 */
	private void save() {

		print("\n============");
		print(this.getClass().getSimpleName() + ".save");

		// Try to get the frame location: #getLocationOnScreen throw an exception if the frame is not currently showing
		Point loc = dialog.isVisible() ? dialog.getLocationOnScreen(): new Point( lastKnownX,lastKnownY );

		// Save location only if it is known
		if ( loc.x != Integer.MAX_VALUE && loc.y != Integer.MAX_VALUE ) {
			prefs.setProperty(X_LOC, Integer.toString(loc.x) );
			prefs.setProperty(Y_LOC, Integer.toString(loc.y) );

			print(" Location on Screen: (" + loc.x + ", " + loc.y + ")");
		}

		// == Saves frame size ==
		Dimension size = dialog.getSize();

		// The minimum compared here is the one set by applyUserPreferences. A smaller size is
		// replaced by the minimum defaults rather than being stored.
		if (size.getWidth() >= dialog.getMinimumSize().getWidth() &&
			size.getHeight() >= dialog.getMinimumSize().getHeight()) {

			prefs.setProperty(WIDTH, Integer.toString(size.width) );
			prefs.setProperty(HEIGHT, Integer.toString(size.height) );

			print(" Saving dimensions (" + size.width + ", " + size.height + ")");
		} else {

			print(" Dimensions below content pane minimum values (" + dialog.getMinimumSize().getWidth() + ", "+ dialog.getMinimumSize().getHeight() + ")");
			print(" Saving default values (" + DEFAULT_MIN_WIDTH + ", " + DEFAULT_MIN_HEIGHT + ")");
			prefs.setProperty(WIDTH, Integer.toString(DEFAULT_MIN_WIDTH) );
			prefs.setProperty(HEIGHT, Integer.toString(DEFAULT_MIN_HEIGHT) );
		}


		// Writes the file on every save, so each closing of the dialog or its parent writes it
		// once.
		prefs.savePreferencesFile();

		print("============\n");
	}

	private void print(final String text) {
		if (verbose) System.out.println(text);
	}

}
