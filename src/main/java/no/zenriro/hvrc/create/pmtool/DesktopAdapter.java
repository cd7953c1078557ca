package no.zenriro.hvrc.create.pmtool;

import java.awt.Desktop;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;

/**
 * This class implements the Desktop specific application menu handlers.
 */
public final class DesktopAdapter implements QuitHandler {

	private static Desktop theApplication = Desktop.getDesktop(); 
	private static DesktopAdapter theAdapter;
	private MainFrame mainApp;

	private DesktopAdapter(MainFrame mainApp) {
		this.mainApp = mainApp;
	}

	public void handleQuitRequestWith(QuitEvent event, QuitResponse response) {
		if (mainApp != null) {
			mainApp.menuFileQuitActionPerformed(null);
			// the main frame decides itself whether and how to quit
			response.cancelQuit();
		} else {
			// Reached only if registration was given a null frame. Quitting then fails with an
			// exception instead of being cancelled.
			throw new IllegalStateException("handleQuit: MainFrame instance detached from listener");		
		}
	}

	// Attach the given MainFrame instance to the existing Desktop hooks,
	// provided the Desktop and the underlying OS support the quit handler.
	public static void registerDesktopApplication(final MainFrame frame) {

		if (theApplication == null)
			theApplication = Desktop.getDesktop(); 

		// Only the first registration creates the adapter. A later call with another frame keeps
		// the first frame as the quit target.
		if (theAdapter == null) {
			theAdapter = new DesktopAdapter(frame);
		}

		// Add Quit handler

		if (theApplication != null ) {
			if (Desktop.isDesktopSupported() && theApplication.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
				theApplication.setQuitHandler(theAdapter);
			}
		}
	}
}
