package no.zenriro.hvrc.create.guidelinetool;

import java.awt.Desktop;
import java.awt.desktop.PrintFilesEvent;
import java.awt.desktop.PrintFilesHandler;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;

/**
 * Routes the platform's Print and Quit requests to the single MainFrame it holds, so they run the
 * same code as the matching File menu items.
 */
public final class DesktopAdapter implements PrintFilesHandler, QuitHandler {

    /**
     * Instance of the adapter to be installed.
     */
    private static DesktopAdapter theAdapter = null;

    /**
     * Instance of the MainWindow object that this is attached to.
     */
    private MainFrame mainApp;

    /**
     * Private constructor prevents instantiation.
     *
     * @param theApp the MainFrame associated with allocation of this adapter.
     */
    private DesktopAdapter(final MainFrame theApp) {

        mainApp = theApp;
    }

    private static Desktop theApplication = Desktop.getDesktop();


    /**
     * Respond to Print... menu event.
     *
     * @param event object passed by the PrintFilesHandler interface.
     */
    @Override
    public void printFiles(final PrintFilesEvent event) {

        if (mainApp != null) {

            // The menu handler is called with a null ActionEvent here, so it must not depend on
            // its event argument.
            mainApp.menuFilePrintActionPerformed(null);

        } else {

            throw new IllegalStateException("handlePreferences: MainFrame "
                                            + "instance detached from "
                                            + "listener");
        }
    }

    /**
     * Respond to Quit menu event.
     *
     * @param event object passed by the QuitHandler interface.
     * @param response the QuitResponse associated with the event.
     */
    @Override
    public void handleQuitRequestWith(final QuitEvent event,
                                      final QuitResponse response) {

        if (mainApp != null) {

            mainApp.menuFileQuitActionPerformed(null);

        } else {

            throw new IllegalStateException("handleQuit: MainFrame instance "
                                            + "detached from listener");
        }
    }

    /**
     * Registers an instance of the DeskTopAdapter class as the handler for
     * print and quit events where the desktop supports them.
     *
     * @param mainApp the main application window to which this class should
     * be atatched
     */
    public static void registerDesktopApplication(final MainFrame mainApp) {

        if (theApplication == null) {

            theApplication = Desktop.getDesktop();
        }

        // Only the first call creates the adapter; later calls keep the MainFrame given first and
        // ignore their own argument.
        if (theAdapter == null) {

            theAdapter = new DesktopAdapter(mainApp);
        }

        if (theApplication != null && Desktop.isDesktopSupported()) {

            // Each handler is installed only when the platform reports that action as supported.
            if (theApplication.isSupported(Desktop.Action.APP_PRINT_FILE)) {

                theApplication.setPrintFileHandler(theAdapter);
            }

            if (theApplication.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {

                theApplication.setQuitHandler(theAdapter);
            }
        }

    }
}
