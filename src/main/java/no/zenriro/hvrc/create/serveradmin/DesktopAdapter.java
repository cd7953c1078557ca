package no.zenriro.hvrc.create.serveradmin;

import java.awt.Desktop;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;

/**
 * Singleton quit handler. Only the frame from the first registration receives system quit
 * requests; later calls reuse that adapter.
 */
public final class DesktopAdapter implements QuitHandler {
	private static DesktopAdapter theAdapter;
	private static Desktop theApplication = Desktop.getDesktop();

	private MainFrame mainApp;

	// This method responds to system quit events by passing the quit request
	// on to the main frame.
	@Override
	public void handleQuitRequestWith(QuitEvent event, QuitResponse response) {
		if(mainApp != null) {
			// The event is null here, so the quit path must not read it. The response is never
			// answered because the quit path ends in System.exit.
			mainApp.menuFileQuitActionPerformed(null);
		}
		else {
			// Reached only if registration was given a null frame.
			throw new IllegalStateException("handleQuit: MainFrame instance detached from listener");
		}
	}

	private DesktopAdapter(MainFrame mainApp) {
		this.mainApp = mainApp;
	}

	// Registers the adapter as quit handler where the desktop supports it.
	public static void registerDesktopApplication(MainFrame frame) {
		if(theApplication == null) {
			theApplication = Desktop.getDesktop();
		}
		// Later frames passed in are ignored once an adapter exists.
		if(theAdapter == null) {
			theAdapter = new DesktopAdapter(frame);
		}
		if(theApplication != null && Desktop.isDesktopSupported()) {
			if(theApplication.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
				theApplication.setQuitHandler(theAdapter);
			}
		}
	}
}
