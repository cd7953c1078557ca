/*
 * Connects the platform's open-file, print-file and quit requests to the application's MainFrame
 * through one shared adapter. registerDesktopApplication creates that adapter for the first frame
 * it is given and installs it for each of these actions the platform supports. Opened files go to
 * ModelBankTool.handleOpenFile. Printing and quitting are passed to the frame.
 */
package no.zenriro.hvrc.create.modelbank;

import java.awt.Desktop;
import java.awt.desktop.OpenFilesEvent;
import java.awt.desktop.OpenFilesHandler;
import java.awt.desktop.PrintFilesEvent;
import java.awt.desktop.PrintFilesHandler;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;
import java.io.File;
import java.io.IOException;

public final class DesktopAdapter implements OpenFilesHandler, PrintFilesHandler, QuitHandler {
    /**
     * Created once by registerDesktopApplication; later calls keep it, so the first frame passed
     * stays the target.
     */
    private static DesktopAdapter theAdapter;
    private static Desktop theApplication = Desktop.getDesktop();
    private MainFrame mainApp;

    private DesktopAdapter(MainFrame mainApp) {
        this.mainApp = mainApp;
    }

    /**
     * Only the first file of the event is used; its canonical path lets handleOpenFile check that
     * it exists and has a known type.
     */
    @Override
    public void openFiles(OpenFilesEvent event) {
        try {
            File file = event.getFiles().get(0);
            String path = file.getCanonicalPath();
            ModelBankTool.handleOpenFile(mainApp, path);
        } catch (IOException ex) {
            System.err.println("Open file called but no file provided");
        }
    }

    @Override
    public void printFiles(PrintFilesEvent event) {
        if (mainApp != null) {
            mainApp.doPrint();
        } else {
            throw new IllegalStateException("handlePrintFile: MainFrame instance detached from listener");
        }
    }

    /**
     * Cancelling the platform's quit after doExit leaves the decision to end the program with the
     * frame's own exit handling.
     */
    @Override
    public void handleQuitRequestWith(QuitEvent event, QuitResponse response) {
        if (mainApp != null) {
            mainApp.doExit();
            response.cancelQuit();
        } else {
            throw new IllegalStateException("handleQuit: MainFrame instance detached from listener");
        }
    }

    public static void registerDesktopApplication(MainFrame frame) {
        if (theApplication == null) {
            theApplication = Desktop.getDesktop();
        }
        if (theAdapter == null) {
            theAdapter = new DesktopAdapter(frame);
        }
        // Each handler is installed only if the platform reports its action as supported, so
        // unsupported actions are skipped.
        if (theApplication != null && Desktop.isDesktopSupported()) {
            if (theApplication.isSupported(Desktop.Action.APP_OPEN_FILE)) {
                theApplication.setOpenFileHandler(theAdapter);
            }
            if (theApplication.isSupported(Desktop.Action.APP_PRINT_FILE)) {
                theApplication.setPrintFileHandler(theAdapter);
            }
            if (theApplication.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
                theApplication.setQuitHandler(theAdapter);
            }
        }
    }

}
