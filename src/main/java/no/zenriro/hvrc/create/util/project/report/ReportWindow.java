package no.zenriro.hvrc.create.util.project.report;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.panel.HtmlPanel;
import no.zenriro.hvrc.utils.imageutil.ImageUtil;
import no.zenriro.hvrc.utils.progress.WaitDialog;
import no.zenriro.hvrc.utils.swingworker.SwingWorker;
import no.zenriro.hvrc.utils.util.TextUtils;

/**
 * Window to view Report in HTML. This window also includes a button to save
 * the report to disk.
 */
public class ReportWindow extends JDialog {
	private HtmlPanel report = null; // HTML based report
	/** Location of report */
	private java.net.URL reportLocation = null;
	/**	Filename of saved report*/
	private String filename = null;
	/**	Directory to save report file*/
	private String directory = null;
	/**	Progress window */
	private JDialog saving = null;
	/**
	 * Main Window Panel
	 */
	private JPanel mainPanel = new JPanel();
	/**
	 * Report Panel
	 */
	private JPanel reportPanel = new JPanel();
	/**
	 * Buttons Panel
	 */
	private JPanel buttonsPanel = new JPanel();
	/**
	 * Save button
	 */
	private JButton saveButton = new JButton();
	/**
	 * Button to Close this window
	 */
	private JButton dismissButton = new JButton();
	/**
	 * Self-reference to use in methods requiring 'this', especially event handling
	 */
	protected final JDialog selfRef;
	/** Key to get messages related to CREATE. */
	private ResourceBundle bundle = ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core");

	/**
	 * Creates new form ReportWindow
	 * @param parent Container to display window
	 * @param l location of report
	 */
	public ReportWindow(Frame parent, java.net.URL l) {
		// Passes false so the dialog is not modal and the parent window stays usable while the
		// report is open.
		super(parent, false);
		selfRef = this;
		reportLocation = l;
	}

	/**
	 * Initialise all Swing components.
	 * Report Window is dependent upon panel information it is to represent.
	 * @throws Exception if component cannot be initialized
	 */
	public void initComponents() throws Exception {

		mainPanel.setPreferredSize(new Dimension(680, 680));
		mainPanel.setVisible(true);
		mainPanel.setMinimumSize(new Dimension(680, 180));
		mainPanel.add(reportPanel);
		// Without a report location there is nothing to save, so neither the buttons panel nor the
		// save button is shown.
		if (reportLocation != null) {
			mainPanel.add(buttonsPanel);
		}
		
		reportPanel.setPreferredSize(new Dimension(640, 600));
		reportPanel.setVisible(true);
		reportPanel.setMinimumSize(new Dimension(640, 100));

		buttonsPanel.setMaximumSize(new Dimension(400, 40));
		buttonsPanel.setPreferredSize(new Dimension(400, 40));
		buttonsPanel.setVisible(true);
		if (reportLocation != null) {
			buttonsPanel.add(saveButton);
		}
		buttonsPanel.add(dismissButton);

		if (reportLocation != null) {
			saveButton.setText(bundle.getString("Save..."));
			saveButton.setVisible(true);
			saveButton.setAlignmentY(0);
			saveButton.setHorizontalTextPosition(SwingConstants.RIGHT);

			dismissButton.setText(bundle.getString("Dismiss"));
			dismissButton.setVisible(true);
			dismissButton.setAlignmentY(0);
			dismissButton.setHorizontalTextPosition(SwingConstants.RIGHT);
		}

		setLocation(new Point(20, 20));
		setTitle("");
		getContentPane().setLayout(new GridLayout(1, 0, 0, 0));
		setSize(new Dimension(700, 670));
		getContentPane().add(mainPanel);

		// EVENT LISTENERS
		saveButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				saveButtonActionPerformed(evt);
			}
		});
		dismissButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				dismissButtonActionPerformed(e);
			}
		});

		this.addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent evt) {
				thisWindowClosing(evt);
			}
		});

		reportPanel.setLayout(new BoxLayout(reportPanel, BoxLayout.Y_AXIS));
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

		// Always uses the location given to the constructor, so initComponents must run before
		// getReportPanel or isOK return anything other than null or fail.
		report = new HtmlPanel(reportLocation);
		report.setSize(new Dimension(640, 600));
		report.getEditorPane().setBorder(new EmptyBorder(0, 0, 0, 0));
		reportPanel.add(report);

		// set button as default button for enter/return
		getRootPane().setDefaultButton(dismissButton);

	}

	/**
	 * Gets html panel inside this window
	 * @return Report
	 */
	public HtmlPanel getReportPanel() {
		return report;
	}

	/**
	 * Closes Window
	 */
	void thisWindowClosing(WindowEvent evt) {
		setVisible(false);
		dispose();
	}

	/**
	 * Closes Window
	 */
	public void dismissButtonActionPerformed(ActionEvent e) {
		setVisible(false);
		dispose();
	}

	/**
	 * Asks for a file name and writes the HTML report, together with its
	 * images, to disk.
	 */
	public void saveButtonActionPerformed(ActionEvent evt) {
		JFileChooser chooser = new JFileChooser();
		chooser.setSelectedFile(new File(bundle.getString("UntitledReport.html")));

		int option = chooser.showSaveDialog(this);
		if (option == JFileChooser.APPROVE_OPTION) {
			// The save target is split into the selected file's folder and its bare name; both
			// are kept in fields because the worker below reads them later.
			directory = chooser.getSelectedFile().getAbsoluteFile().getParent();
			filename = chooser.getSelectedFile().getName();

			// Set up appropriate file extension
			if (filename.isEmpty()) {
				filename = bundle.getString("UntitledReport.html");
			} else if ((!filename.endsWith(".htm")) && (!filename.endsWith(".html"))) {
				// The extension check is case-sensitive: "report" becomes "report.html", "a.htm"
				// is kept, and "a.HTML" becomes "a.HTML.html".
				filename = filename + ".html";
			}

			saving = new WaitDialog(this, bundle.getString("Saving_Report") + "...");
			// construct builds the rewritten HTML and hands it to finished through htmlFile;
			// finished writes the file and hides the wait dialog.
			SwingWorker performTask = new SwingWorker() {

				private String htmlFile = null;

				@Override
				public Object construct() {
					// If the report cannot be read, nothing is written and finished reports the
					// error.
					String str = "";
					try {
						str = TextUtils.getTextContentFromURL(reportLocation.openConnection());
					} catch (java.io.IOException ioe) {
						ioe.printStackTrace();
						return null;
					}

					htmlFile = replaceImages(str, directory + File.separator, filename);

					return htmlFile;
				}

				@Override
				public void finished() {
					if (htmlFile == null) {
						if (saving != null) {
							saving.setVisible(false);
						}
						JOptionPane.showMessageDialog(selfRef, bundle.getString("An_error_occured_when_attempting_to_save_the_report"),
								bundle.getString("Save_Report_Error"), JOptionPane.ERROR_MESSAGE);
						return;
					}
					FileOutputStream fos = null;
					try {
						File f = new File(directory + File.separator + filename);
						fos = new FileOutputStream(f);
						// Written with TextUtils.getDefaultCharset rather than the platform
						// default.
						fos.write(htmlFile.getBytes(TextUtils.getDefaultCharset()));
						fos.flush();
					} catch (java.io.IOException ex) {
						JOptionPane.showMessageDialog(selfRef, bundle.getString("An_error_occured_when_attempting_to_save_the_report") + "(" +
								ex.getMessage() + ")", bundle.getString("Save_Report_Error"), JOptionPane.ERROR_MESSAGE);
					} finally {
						if (fos != null) {
							try {
								fos.close();
							} catch (IOException ioe) {
								ioe.printStackTrace();
							}
						}
					}
					if (saving != null) {
						saving.setVisible(false);
					}
				}
			};
			performTask.start();
			// Shown after the worker is started; finished is what hides it again.
			saving.setVisible(true);
		}
	}

	/**
	 * Checks whether the report panel has text.
	 *
	 * @return true if the text of the report panel is not null
	 */
	public boolean isOK() {
		// Requires initComponents to have run first, since report is null until then.
		if (report.getText() == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Replace absolute or relative path in HTML with filename of image.
	 * @param str report as text
	 * @param directory directory to save report file
	 * @param filename name of the report file
	 * @return <code>str</code> string with embedded image filenames instead of URLs
	 */
	private String replaceImages(String str, String directory, String filename) {
		// Delimiters are returned as tokens, so "<" and ">" pass through unchanged and the text
		// inside each tag arrives as a single token. Only tags that start with lower-case "img"
		// are rewritten.
		StringTokenizer strtok = new StringTokenizer(str, ("<>"), true);
		String token = null;
		StringTokenizer imgAttrtok = null;
		String path = "";
		String imageName = "";
		String savedPath = "";
		String filenameWITHOUTEXT = "";
		StringBuffer strbuff = new StringBuffer(8192);
		String s = null;
		boolean errorShown = false;
		String temporaryStorageAreaName = "";

		// Forward slashes are used throughout, so directory2 also serves as a prefix for the
		// relative image names.
		String directory2 = directory.replace('\\', '/');

		// get rid of html file extension
		for (int j = 0; j < filename.length(); j++) {
			// Keeps everything before the first dot: "my.report.html" gives "my", and the images
			// go into "my_files".
			if (filename.charAt(j) != '.') {
				filenameWITHOUTEXT = filenameWITHOUTEXT + filename.charAt(j);
			} else {
				break;
			}
		}
		// create file storage area for the images
		temporaryStorageAreaName = filenameWITHOUTEXT + "_files";

		// create directory to save images
		File f = new File(directory2 + temporaryStorageAreaName);
		if (!f.exists()) {
			// A failed mkdir is only logged; saving carries on, and each image save will then fail
			// on its own.
			if (!f.mkdir()) {
				System.err.println("ReportWindow: Failed to create temporary storage area");
			}
		}

		// initialise hashtable to keep track of the images already saved to disk.
		Hashtable<URL, String> h = new Hashtable<URL, String>(32);
		Image i = null;
		URL url = null;
		while (strtok.hasMoreTokens()) {
			token = strtok.nextToken();
			if (token.startsWith("img")) {
				// Whitespace is returned as tokens so the spacing between attributes is copied
				// back unchanged.
				imgAttrtok = new StringTokenizer(token, " \t\n\r\f", true);
				while (imgAttrtok.hasMoreTokens()) {
					s = imgAttrtok.nextToken();
					// Matched case-insensitively. Any form of the attribute is re-emitted below as
					// src="...", so the "=" and whitespace skipped on the way to the value are
					// dropped.
					if (s.toLowerCase().startsWith("src")) {
						// get filename of image contained in src attribute
						if (s.indexOf('"') > -1) {
							// src="path" : strip 'src="' and the closing quote
							path = s.substring(5, s.length() - 1);
						} else {
							// skip to the value following the attribute name
							s = s.substring(3);
							while ((s.trim().isEmpty() || s.trim().equals("=")) && imgAttrtok.hasMoreTokens()) {
								s = imgAttrtok.nextToken();
							}
							s = s.trim();
							if (s.startsWith("=")) {
								s = s.substring(1);
							}
							path = s.replaceAll("^[\"']|[\"']$", "");
						}
						try {
							// If the URL cannot be built, url is set to null and the image is
							// neither read nor recorded.
							url = URI.create(path).toURL();

						} catch (java.io.IOException | IllegalArgumentException ioe) {
							System.err.println("Error saving report: " + ioe.getLocalizedMessage());
							ioe.printStackTrace();
							url = null;
						}
						// CHECK IF IMAGE HAS ALREADY BEEN SAVED TO FILESYSTEM
						// - REUSE IF IT HAS BEEN SAVED
						if (!(url == null) && (h.get(url) == null)) { // image not saved
							i = ImageUtil.readImage(url);

							boolean openedOK = false;
							if (i != null) {
								openedOK = true;
							}

							// The name is relative to the saved HTML file, for example
							// "my_files/image<millis>_<n>.jpg", so the folder must stay next to the
							// report. It always ends in .jpg, whatever the source format.
							imageName = temporaryStorageAreaName + "/image" + System.currentTimeMillis() + "_" + h.size() + ".jpg";

							if (openedOK) {
								// save image to disk
								try {
									ImageUtil.saveImage(i, directory2 + imageName);
								} catch (java.io.IOException ex) {
									System.err.println("Failed to save image to file(" + ex + ")");
									ex.printStackTrace();
									// Only the first failure in a save shows a dialog; later
									// failures are only logged.
									if (!errorShown) {
										errorShown = true;
										JOptionPane.showMessageDialog(this, bundle.getString("Failed_to_save_image_to_file_system"),
												bundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
									}
								}
								if (i != null) {
									i.flush();
								}
								if (CREATEVersion.DEBUG) {
									System.out.println("ReportWindow: Adding image to hashtable (" + url + ")");
								}
								// Recorded only after the image was read, so a URL that could not
								// be read is tried again at its next occurrence.
								h.put(url, imageName); // keep track of images written out
							} else {
								if (CREATEVersion.DEBUG) {
									System.out.println("ReportWindow: Using image from hashtable +(" + url + ")");
								}
							}
						}
						savedPath = (url != null) ? h.get(url) : null;
						if (savedPath == null) {
							savedPath = path;
						}
						strbuff.append("src=\"").append(savedPath).append("\"");
					} else {
						strbuff.append(s);
					}
				}
			} else {
				strbuff.append(token);
			}
		}
		return strbuff.toString();
	}

	/**
	 * Override method to use Command (OSX) instead of Ctrl (Windows)
	 * key when accessing mnemonics.
	 * @return root pane with the close shortcut registered
	 */
	@Override
	protected JRootPane createRootPane() {
		// The menu shortcut mask is Command on macOS and Ctrl elsewhere, so Cmd-W or Ctrl-W closes
		// the dialog.
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_W, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
		ActionListener actionListener = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				// close the window
				thisWindowClosing(null);
			}
		};
		JRootPane rootPane = new JRootPane();
		// WHEN_IN_FOCUSED_WINDOW lets the shortcut fire whichever component in the dialog has
		// focus.
		rootPane.registerKeyboardAction(actionListener,
				stroke,
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		return rootPane;
	} // end createRootPane
}
