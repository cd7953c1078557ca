package no.zenriro.hvrc.create.layouttool;

import java.awt.Desktop;
import java.awt.desktop.OpenFilesEvent;
import java.awt.desktop.OpenFilesHandler;
import java.awt.desktop.PrintFilesEvent;
import java.awt.desktop.PrintFilesHandler;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;
import java.io.IOException;

/**
 * This class is used to perform callback up to the Main application for various
 * components. Permits logical separation of classes from the desktop toolkit.
 */
public final class DesktopAdapter implements OpenFilesHandler, PrintFilesHandler, QuitHandler
{
	/**
	 * Single shared adapter, created by the first registration and reused after it. Later calls
	 * with another frame keep the first frame.
	 */
	private static DesktopAdapter theAdapter = null;
	private static Desktop theApplication = Desktop.getDesktop();

	private MainFrame mainApp;

	/**
	 * Construct an instance of this class for the given main frame.
	 */
	private DesktopAdapter(MainFrame mainApp)
	{
		this.mainApp = mainApp;
	}

	/**
	 * OpenFilesHandler implementation. Passes the first file to the current main application
	 * instance to be opened.
	 */
	public void openFiles(OpenFilesEvent event)
	{
		try
		{
			// Only the first file of the event is opened. Resolving the canonical path can throw
			// IOException; the open is then dropped with a message on stderr.
			String filePath = event.getFiles().get(0).getCanonicalPath();
			LayoutTool.handleOpenFile(this.mainApp, filePath);
		}
		catch (IOException cnfe)
		{
			System.err.println("Open file called but no file provided");
		}
	}

	/**
	 * PrintFilesHandler implementation
	 */
	public void printFiles(PrintFilesEvent event)
	{
		if (this.mainApp != null)
		{
			this.mainApp.doPrint();
		}
		else
		{
			throw new IllegalStateException(
					"handlePrintFile: MainFrame instance detached from listener");
		}
	}

	/**
	 * QuitHandler implementation. Lets the main frame handle quitting and cancels the
	 * system quit request.
	 */
	public void handleQuitRequestWith(QuitEvent event, QuitResponse response)
	{
		if (this.mainApp != null)
		{
			this.mainApp.doQuit();
			// The system quit is cancelled so that the toolkit does not end the process itself.
			// Ending the application is left to doQuit on the main frame.
			response.cancelQuit();
		}
		else
		{
			throw new IllegalStateException("handleQuit: MainFrame instance detached from listener");
		}
	}

	/**
	 * Register DesktopAdapter to handle open file, print file and quit events.
	 *
	 * @param frame the main application frame
	 */
	public static void registerDesktopApplication(MainFrame frame)
	{
		// The static field normally holds the desktop already; it is fetched again here only if it
		// is null.
		if (DesktopAdapter.theApplication == null)
		{
			DesktopAdapter.theApplication = Desktop.getDesktop();
		}

		if (DesktopAdapter.theAdapter == null)
		{
			DesktopAdapter.theAdapter = new DesktopAdapter(frame);
		}

		// register desktop if supported
		if (DesktopAdapter.theApplication != null && Desktop.isDesktopSupported())
		{
			// Each handler is set only when the platform reports its action as supported, because
			// setting an unsupported handler throws UnsupportedOperationException.
			if (DesktopAdapter.theApplication.isSupported(Desktop.Action.APP_OPEN_FILE))
			{
				DesktopAdapter.theApplication.setOpenFileHandler(DesktopAdapter.theAdapter);
			}

			if (DesktopAdapter.theApplication.isSupported(Desktop.Action.APP_PRINT_FILE))
			{
				DesktopAdapter.theApplication.setPrintFileHandler(DesktopAdapter.theAdapter);
			}

			if (DesktopAdapter.theApplication.isSupported(Desktop.Action.APP_QUIT_HANDLER))
			{
				DesktopAdapter.theApplication.setQuitHandler(DesktopAdapter.theAdapter);
			}
		}

	}
}
