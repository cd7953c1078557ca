/*
 * Passes the desktop's print-file and quit requests to one MainFrame through a single shared
 * adapter. registerDesktopApplication builds that adapter on its first call and installs it for
 * each action the platform supports. printFiles then triggers the frame's print action, and quit
 * requests trigger the frame's quit action.
 */
package no.zenriro.hvrc.create.vvtool;

import java.awt.Desktop;
import java.awt.desktop.PrintFilesEvent;
import java.awt.desktop.PrintFilesHandler;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;

public final class DesktopAdapter implements PrintFilesHandler, QuitHandler {
  /**
   * Built once by the first registerDesktopApplication call; later calls keep it, so a frame
   * passed to a later call is ignored.
   */
  private static DesktopAdapter theAdapter;

  private static Desktop theApplication = Desktop.getDesktop();

  private MainFrame mainApp;

  private DesktopAdapter(final MainFrame application) {
    mainApp = application;
  }

  @Override
  public void printFiles(final PrintFilesEvent event) {
    if (mainApp != null) {
      // Calls the frame's print menu handler directly, with a null event instead of a real menu
      // ActionEvent.
      mainApp.menuFilePrintActionPerformed(null);
    } else {
      throw new IllegalStateException("handlePreferences: MainFrame instance detached from listener");
    }
  }

  @Override
  public void handleQuitRequestWith(final QuitEvent event, final QuitResponse response) {
    if (mainApp != null) {
      mainApp.menuFileQuitActionPerformed(null);

      // the frame's own quit action handles shutdown, so the system quit is cancelled
      response.cancelQuit();
    } else {
      throw new IllegalStateException("handleQuit: MainFrame instance detached from listener");
    }
  }

  public static void registerDesktopApplication(final MainFrame application) {
    if (theApplication == null) {
      theApplication = Desktop.getDesktop();
    }
    if (theAdapter == null) {
      theAdapter = new DesktopAdapter(application);
    }

    // Handlers are set only when the desktop API and each individual action are supported; an
    // unsupported request is never routed here.
    if ((theApplication != null) && Desktop.isDesktopSupported()) {
      if (theApplication.isSupported(Desktop.Action.APP_PRINT_FILE)) {
        theApplication.setPrintFileHandler(theAdapter);
      }
      if (theApplication.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
        theApplication.setQuitHandler(theAdapter);
      }
    }
  }
}
