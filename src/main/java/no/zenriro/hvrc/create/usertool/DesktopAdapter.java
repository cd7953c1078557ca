package no.zenriro.hvrc.create.usertool;

import java.awt.Desktop;
import java.awt.desktop.PrintFilesEvent;
import java.awt.desktop.PrintFilesHandler;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;

/**
 * <p>
 * This class communicates between the User Tool and the desktop. It
 * provides handling of print and quit actions.
 * </p>
 *
 */
public final class DesktopAdapter implements PrintFilesHandler, QuitHandler {

    /**
     * Singleton instance.
     */
    private static DesktopAdapter theAdapter;
    /**
     * Singleton for Desktop.
     */
    private static Desktop theApplication = Desktop.getDesktop();
    /**
     * Frame that receives every print and quit request. It is set once, when the single adapter is
     * built.
     */
    private MainFrame mainApp;

    private DesktopAdapter(MainFrame mainApp) {
        this.mainApp = mainApp;
    }

    /**
     * Runs the frame's own print menu action with a null event. The files named in the event are
     * not passed on.
     */
    @Override
    public void printFiles(PrintFilesEvent event) {
        if (mainApp != null) {
            mainApp.menuFilePrintActionPerformed(null);
        } else {
            throw new IllegalStateException("handlePreferences: MainFrame" + " instance detached from listener");
        }
    }

    /**
     * Quit goes through the frame's File > Quit menu action, so a desktop quit follows the same
     * path as the menu.
     */
    @Override
    public void handleQuitRequestWith(QuitEvent event, QuitResponse response) {
        if (mainApp != null) {
            mainApp.menuFileQuitActionPerformed(null);
        } else {
            throw new IllegalStateException("handleQuit: MainFrame instance" + " detached from listener");
        }
    }

    /**
     * registerDesktopApplication
     * <p>
     * Attaches program listener to the Desktop.
     *
     * @param frame the main frame that receives print and quit requests
     */
    public static void registerDesktopApplication(MainFrame frame) {
        if (theApplication == null) {
            theApplication = Desktop.getDesktop();
        }

        // Only the first call builds the adapter. A frame passed on any later call is ignored.
        if (theAdapter == null) {
            theAdapter = new DesktopAdapter(frame);
        }

        if (theApplication != null) {
            if (Desktop.isDesktopSupported()) {
                // Each handler is installed only when the platform reports support for that
                // action. Otherwise that action is left as it was.
                if (theApplication.isSupported(Desktop.Action.APP_PRINT_FILE)) {
                    theApplication.setPrintFileHandler(theAdapter);
                }
                if (theApplication.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
                    theApplication.setQuitHandler(theAdapter);
                }
            }
        }
    }
}
