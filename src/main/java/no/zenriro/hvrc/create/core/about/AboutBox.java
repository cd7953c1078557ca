package no.zenriro.hvrc.create.core.about;

import java.awt.Color;
import java.awt.Frame;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.create.core.panel.HtmlPanel;
import no.zenriro.hvrc.utils.gui.AboutDialog;
import no.zenriro.hvrc.utils.gui.LogPanel;
import no.zenriro.hvrc.utils.preferences.HostPlatform;
import no.zenriro.hvrc.utils.swingworker.SwingWorker;
import no.zenriro.hvrc.utils.util.IOUtils;

/**
 * AboutBox provides the contents for a dialog for showing information about HVRC CREATE.
 * Licenses are shown for third-party libraries in use.
 */
public class AboutBox extends AboutDialog {

	/**
	 * Constructor for AboutBox.
	 * 
	 * @param parent parent frame of the about dialog
	 * @param name name of the about dialog
	 * @param version version string for this release
	 * @param logUrl URL handed to the log tab
	 */
	public AboutBox(Frame parent, String name, String version, URL logUrl) {
		super(parent, name, version, CREATEVersion.VERSION, false);
		
		// Every key looked up below must exist in the core bundle, or getString throws
		// MissingResourceException and the dialog is never built.
		ResourceBundle bundle = ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core");
		
		// Add tabs to the tabbed interface of the dialog
		addTab(bundle.getString("Server"), initServerInfoPanel()); // Server info tab
		// The system class loader returns null for a missing resource, so the path must stay in
		// step with where Credits.html is packaged.
		HtmlPanel credits = new HtmlPanel(ClassLoader.getSystemResource("no/zenriro/hvrc/create/core/html/Credits.html"));
		if (HostPlatform.isDarkLookAndFeel()) {
			// Under a dark look and feel the HTML tabs get a light grey background, as the license
			// tab does too.
			credits.getEditorPane().setBackground(Color.LIGHT_GRAY);
		}
		addTab(bundle.getString("Credits"), credits); // Credits tab
		addTab(bundle.getString("License"), initLicensePanel()); // License tab
		addTab(bundle.getString("Log"), new LogPanel(logUrl)); // Log tab
	}

	/**
	 * Initialise and prepare the tabbed pane for license info. Licenses are concatenated into
	 * one big HTML document for rendering with an HtmlPanel.
	 */
	private JPanel initLicensePanel() {
		// The panel starts without a URL because its text is built from two resources and set
		// directly.
		HtmlPanel license = new HtmlPanel((URL) null);
		try {
			String hvrcLicense = read("no/zenriro/hvrc/create/core/html/License.html");
			String libLicenses = read("no/zenriro/hvrc/create/core/html/3rdparty_licenses.html");
			// The ${3rdparty} placeholder is replaced as literal text. read returns an empty
			// string on failure, so a missing library file leaves an empty gap, and a missing
			// License.html leaves the whole tab blank.
			license.getEditorPane().setText(hvrcLicense.replace("${3rdparty}", libLicenses)); // insert libs license file
			// setText can leave the view scrolled away from the start, so the caret is reset to
			// open the license at its first line.
			license.getEditorPane().setCaretPosition(0); // move start of document to top
			if (HostPlatform.isDarkLookAndFeel()) {
				license.getEditorPane().setBackground(Color.LIGHT_GRAY);
			}
		}
		catch (Exception ex) {
			System.err.println("AboutBox: Failed to prepare license info.");
			if (CREATEVersion.DEBUG) ex.printStackTrace();
		}
		return license;
	}
	
	/**
	 * Read a UTF-8 text resource from the class path, or return an empty string on failure.
	 */
	private String read(String resource) {
		try {
		    // Only IOException is caught here; other runtime failures reach the caller's catch-all
		    // in initLicensePanel.
		    return new String(IOUtils.readFully(ClassLoader.getSystemResourceAsStream(resource)), StandardCharsets.UTF_8);
		}
		catch (IOException e) {
			System.err.println("AboutBox: Failed to read info file.");
			if (CREATEVersion.DEBUG) e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * Provide some useful information about the connected server, if it's an HVRC CREATE Server.
	 */
	private JPanel initServerInfoPanel() {
		JPanel panel = new JPanel();
		final JLabel infoText = new JLabel();
		// The server query runs in construct on the worker so that opening the dialog does not
		// wait for it. The label stays empty until finished sets the text.
		new SwingWorker() {
			String text = null;
			public Object construct() {
				// This interrogates the Server, which may be slow for remote servers.
				text = Server.getLicenseInfo();
				return this;
			}
			public void finished() {
				// Update this tab when the information is available from the Server.
				infoText.setText(text);
			}
		}.start();
		panel.add(new JLabel("<html><h1>HVRC CREATE Server</h1></html>"));
		panel.add(infoText);
		panel.setLayout(new BoxLayout(panel,BoxLayout.Y_AXIS));
		panel.setBorder(new EmptyBorder(11,11,11,11));
		panel.setOpaque(false);
		return panel;
	}

}
