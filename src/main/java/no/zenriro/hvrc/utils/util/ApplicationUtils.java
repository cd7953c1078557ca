package no.zenriro.hvrc.utils.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.utils.preferences.HostPlatform;
import no.zenriro.hvrc.utils.preferences.UserPreferences;

/**
 * Various application utility methods.
 */
public class ApplicationUtils {
	
	
	
	/**
	 * Static info to turn on workarounds required for particular 
	 * platforms.
	 * 
	 * TODO: the turning on of offerInstalledLooks might be somewhere else 
	 */
	public static void initPlatform(UserPreferences prefs, boolean verbose) {
		
		// This might be better to be set by the property list file
		prefs.setProperty("hvrc.prefs.offerInstalledLooks", "false");
		
		// Turn off growbox for OSX
		if (HostPlatform.isMacOSX()) {
			// Read by the Mac AWT as a system property, so it applies to windows created after
			// this call.
			System.setProperty("apple.awt.showGrowBox", "false");
		}
		
		if (HostPlatform.isWindows()) {
			// Windows only; the method also checks the platform itself.
			applyFileChooserTweak(verbose);
		}
	}

	
	/**
	 * The Windows file chooser makes it slow to come up the first time... this is a workaround
	 * for Java versions before 1.6.0_10.
	 * 
	 * Only works for Windows, not other platforms
	 * @param verbose 
	 */
	public static void applyFileChooserTweak(boolean verbose)  {
		if (!HostPlatform.isWindows()) {
			return;
		}
		
		String version = System.getProperty("java.version");
		// This is a plain string comparison of the version text: "1.6.0_07" sorts below "1.6.0_10"
		// and the tweak runs, while "1.8.0_202" sorts above and the method returns.
		if (version != null && version.compareTo("1.6.0_10")>=0) {
			return;
		}
		
		try {
			if (verbose) {
				System.out.println("Unregistering zipfldr.dll to speed up program (don't worry, Windows will reset this)...");
			}
			String windowsDir = System.getenv("windir");
			// Runs regsvr32 silently (/s) to unregister (/u) the DLL; exec only starts the process
			// and does not wait for it, so "Success" means it was launched.
			Runtime.getRuntime().exec("regsvr32 /u /s "+windowsDir+"\\system32\\zipfldr.dll");
			if (verbose) {
				System.out.println("Success");
			}
		} catch (Exception e) {
			System.err.println("Failed to unregister zipfldr.dll");
			e.printStackTrace();
		} 
	}

	/**
	 * Prints a message to the screen about an error
	 * @param e error to display as {@link Exception}
	 */
	public static void showErrorMessageAndQuitBecauseOfException(Exception e) {
		
		// The trace goes to stderr as well as into the dialog.
		e.printStackTrace();
		final JScrollPane scrollPane = new JScrollPane(new JTextArea(getStackTrace(e)));
		scrollPane.setPreferredSize(new Dimension(400, 300));
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(scrollPane, BorderLayout.CENTER);
		panel.add(new JLabel("Failed to start:"), BorderLayout.NORTH);
		
		// The message dialog is modal, so the process exits with status 0 only after the user
		// closes it.
		JOptionPane.showMessageDialog(null, panel, "ERROR", JOptionPane.ERROR_MESSAGE);
		System.exit(0);
	}
	

	/**
	 * Shows a simple error message with an option to see the stack trace in a scrollpane.
	 * 
	 * Useful especially if running on a remote computer, so that you can debug by asking someone.
	 * 
	 * For example, use before you run any heavy duty init, i.e. after the GUI has been initialized but before
	 * other init methods run.
	 * 
	 * @param string the string to prefix with the exception
	 * @param title the title to put on the JOptionPane message box
	 * @param e the exception with a stack trace
	 */
	public static void showErrorMessageAndQuit(String string, String title, Exception e) {
		JPanel mainPanel = new JPanel(new BorderLayout());
		// The dialog is created before the content is filled in; the pack calls below size it to
		// the final content.
		JDialog dialog = new JOptionPane(mainPanel, JOptionPane.ERROR_MESSAGE).createDialog(title);
		// Replaces the BorderLayout passed to the constructor; hidemode 1 gives the hidden scroll
		// pane zero size until it is shown.
		mainPanel.setLayout(new MigLayout("hidemode 1"));
		mainPanel.add(new JLabel(string), "wrap");
		final JScrollPane scrollPane = new JScrollPane(new JTextArea(getStackTrace(e)));
		scrollPane.setVisible(false);
		scrollPane.setPreferredSize(new Dimension(400, 300));
		mainPanel.add(scrollPane, "wrap");
		final JButton moreInfoButton = new JButton("Show Details");
		moreInfoButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				scrollPane.setVisible(true);
				moreInfoButton.setVisible(false);
				mainPanel.revalidate();
				// Repacking grows the dialog to fit the revealed stack trace.
				dialog.pack();
			}
		});
		mainPanel.add(moreInfoButton, BorderLayout.SOUTH);
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		// The dialog is modal, so exit runs only after it is closed.
		dialog.setVisible(true);
		System.exit(0);
	}

	/**
	 * Helper function for converting
	 * {@link java.lang.Exception#printStackTrace()} to a {@link java.lang.String}
	 * 
 	 * @param e throwable to get the stack trace of
	 * @return the stack trace
	 */
	private static String getStackTrace(Throwable e) {
		StringWriter writer = new StringWriter();
		PrintWriter pwriter = new PrintWriter(writer);
		e.printStackTrace(pwriter);
		String string = writer.toString();
		return string;
	}

	/**
	 * Reads a directory path from the preferences
	 * @param prefs
	 * @param key
	 * @return the directory, or null if not set or not an existing directory
	 */
	public static File getExistingDirectoryFromPrefs(Preferences prefs, String key) {
		String dirName = prefs.get(key, null);
		if (dirName == null) return null;
		File dirFile = new File(dirName);
		// A stored path that no longer exists or names a plain file gives null.
		if (dirFile.isDirectory() && dirFile.exists()) {
			return dirFile;
		} else {
			return null;
		}
	}

}
