package no.zenriro.hvrc.create.util.project.report;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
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
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.net.URLUtils;
import no.zenriro.hvrc.create.core.panel.JavaFXWebPanel;
import no.zenriro.hvrc.utils.imageutil.ImageUtil;
import no.zenriro.hvrc.utils.progress.WaitDialog;
import no.zenriro.hvrc.utils.swingworker.SwingWorker;
import no.zenriro.hvrc.utils.util.TextUtils;

/**
 * Dialog that shows a report and lets the user save it as a local HTML file.
 */
public class EnhancedReportWindow extends JDialog {

    private JavaFXWebPanel report = null;
    private URL reportLocation = null;
    private String filename = null;
    private String directory = null;

    /**
     * The wait dialog shown while a save runs. It is hidden again by the worker's finished().
     */
    private JDialog saving = null;

    private JPanel mainPanel = new JPanel();
    private JPanel reportPanel = new JPanel();
    private JPanel buttonsPanel = new JPanel();

    private JButton saveButton = new JButton();
    private JButton dismissButton = new JButton();

    /**
     * Lets anonymous listeners and the worker use this dialog as the parent of message boxes.
     */
    protected JDialog selfRef;

    private ResourceBundle bundle;

    {
        bundle = ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core");
    }

    public EnhancedReportWindow(Frame parentFrame, URL reportLocation) {
        // Non-modal. No components exist until initComponents() is called.
        super(parentFrame, false);
        setSelfRef();
        this.reportLocation = reportLocation;
    }

    private void setSelfRef() {
        selfRef = this;
    }

    /**
     * Builds the dialog contents and loads the report, if any.
     */
    public void initComponents() throws Exception {
        mainPanel.setPreferredSize(new Dimension(680, 680));
        mainPanel.setMinimumSize(new Dimension(680, 180));
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

        // The panel is created even when there is no report location, so getReportPanel() is
        // non-null after initComponents().
        report = new JavaFXWebPanel(null, reportLocation);
        report.setSize(new Dimension(680, 640));
        reportPanel.setLayout(new BorderLayout());
        reportPanel.add(report, BorderLayout.CENTER);
        reportPanel.setMinimumSize(new Dimension(640, 140));
        mainPanel.add(reportPanel);

        buttonsPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        buttonsPanel.setPreferredSize(new Dimension(680, 40));
        buttonsPanel.setMinimumSize(new Dimension(680, 40));

        // Without a report location there is nothing to save, so neither button is added.
        if (reportLocation != null) {
            saveButton.setText(bundle.getString("Save..."));
            dismissButton.setText(bundle.getString("Dismiss"));

            buttonsPanel.add(saveButton);
            buttonsPanel.add(dismissButton);

            mainPanel.add(buttonsPanel);
        }

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(mainPanel, BorderLayout.CENTER);
        // Enter triggers Dismiss.
        getRootPane().setDefaultButton(dismissButton);

        saveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                saveButtonActionPerformed(e);
            }
        });

        dismissButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dismissButtonActionPerformed(e);
            }
        });

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                thisWindowClosing(e);
            }
        });

        setLocation(new Point(20, 20));
        setSize(new Dimension(640, 680));

        setTitle("");

        if (reportLocation != null) {
            // toURI can throw URISyntaxException, which is one reason this method declares
            // Exception.
            loadUrl(reportLocation.toURI().toString());
        }
    }

    /**
     * Load a url into the report panel.
     * @param url A string representation of a URL.
     */
    public void loadUrl(String url) {
        // A null URL returns at once and leaves the current page displayed.
        if (url == null) {
            return;
        }
        try {
            // A null result from createURL is ignored and the panel keeps its page. A
            // MalformedURLException is only logged.
            URL myUrl = URLUtils.createURL(url);
            if(myUrl != null) {
                report.replaceWith(myUrl);
            }
        } catch (MalformedURLException ex) {
            Logger.getLogger(EnhancedReportWindow.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public JavaFXWebPanel getReportPanel() {
        return report;
    }

    void thisWindowClosing(WindowEvent e) {
        // Hides rather than disposes, so the same dialog can be shown again.
        setVisible(false);
        loadUrl(null);
    }

    public void dismissButtonActionPerformed(ActionEvent e) {
        setVisible(false);
        loadUrl(null);
    }

    /**
     * Asks for a target file and saves the report there in the background.
     */
    public void saveButtonActionPerformed(ActionEvent e) {
        JFileChooser fc = new JFileChooser();
        fc.setSelectedFile(new File(bundle.getString("UntitledReport.html")));

        if (fc.showSaveDialog(EnhancedReportWindow.this) == JFileChooser.APPROVE_OPTION) {
            directory = fc.getSelectedFile().getAbsoluteFile().getParent();
            // The target folder is the selected file's folder.
            filename = fc.getSelectedFile().getName();

            // An empty name gets the default name. A name without ".htm" or ".html" gets ".html",
            // so "report" becomes "report.html" and "a.htm" stays unchanged.
            if (filename.isEmpty()) {
                filename = bundle.getString("UntitledReport.html");
            } else if (!(filename.endsWith(".htm") || filename.endsWith(".html"))) {
                filename = filename + ".html";
            }

            // Created before the worker starts and shown only after start(), so finished() may run
            // before or after it becomes visible.
            saving = new WaitDialog(EnhancedReportWindow.this,
                    bundle.getString("Saving_Report") + "...");

            (new SwingWorker() {
                private String htmlFile = null;

                public Object construct() {
                    // If reading the report fails, nothing is written and finished reports the
                    // error.
                    String txt = "";
                    try {
                        txt = TextUtils.getTextContentFromURL(reportLocation.openConnection());
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                    // The separator is appended here because replaceImages joins dir and folder
                    // name directly.
                    htmlFile = replaceImages(txt, directory + File.separator, filename);
                    return htmlFile;
                }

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
                        // An existing file with this name is overwritten. The bytes use the same
                        // charset the report declares in its meta tag.
                        File realFile = new File(directory + File.separator + filename);
                        fos = new FileOutputStream(realFile);
                        fos.write(htmlFile.getBytes(TextUtils.getDefaultCharset()));
                        fos.flush();
                    } catch (IOException ioe) {
                        JOptionPane.showMessageDialog(selfRef,
                                bundle.getString("An_error_occured_when_attempting_to_save_the_report") + "(" + ioe.getMessage() + ")",
                                bundle.getString("Save_Report_Error"),
                                JOptionPane.ERROR_MESSAGE);
                    } finally {
                        // The stream is closed whether or not the write succeeded. Close errors
                        // are only printed.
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
            }).start();

            saving.setVisible(true);
        }
    }

    /**
     * Attempts to convert all the online images used in the report into offline
     * ones by saving them into a temporary storage location and replacing the
     * src attribute to reflect this.
     *
     * @param html The text of the HTML document.
     * @param dir The directory /under/ which to store the temporary images, i.e. the startdir.
     * @param filename The name of the file
     * @return The HTML with its <code>src</code> tags properly set.
     */
    private String replaceImages(String html, String dir, String filename) {
        // Splitting on '<' and '>' with the delimiters returned keeps every tag's contents as one
        // token, so untouched tokens are copied back exactly.
        StringTokenizer st = new StringTokenizer(html, "<>", true);
        String img_tag = null, src_tag = null, img_src = "";
        String before_tag = "";
        StringBuffer sb = new StringBuffer(8192);
        String name_only = "";
        
        //use forward slashes in the paths
        String dir_forward = dir.replace('\\', '/');

        //create a dir to store the temp files in
        //this is the name of the resource (minus extension)
        for (int i = 0; i < filename.length(); i++) {
            // Keeps the name up to its first dot, so "report.v2.html" yields "report" and the
            // folder "report_files".
            if (filename.charAt(i) == '.') {
                break;
            }

            name_only += filename.charAt(i);
        }

        //this is the name of the dir we'll create
        name_only += "_files";

        // The folder is created next to the HTML file, so the saved page can refer to its images
        // by a relative path.
        File published_files = new File(dir_forward + name_only);

        if (!published_files.exists()) {
            // A failure is only logged. Each image save into the folder will then fail and raise
            // the error dialog.
            if (!published_files.mkdir()) {
                System.err.println("ReportWindow: Failed to create temporary storage area");
            }
        }

        //maps image URLs to their saved file names
        Hashtable images = new Hashtable(32);

        // Ensures the image save error dialog appears at most once per save.
        boolean showError = false;

        //NOTE that the images we're interested in are of the form:
        //<img src="some_image.jpg">
        //where they are prefixed with some address
        while (st.hasMoreTokens()) {
            img_tag = st.nextToken();

            // Only tag text beginning with lowercase "img" is rewritten. Other tags, including
            // "IMG", are copied unchanged.
            if (img_tag.startsWith("img")) {
                //make sure we're in an img tag first
                StringTokenizer st2 = new StringTokenizer(img_tag, " \t\n\r\f", true);

                // Whitespace delimiters are returned as tokens, so spacing inside the tag survives
                // the rewrite.
                while (st2.hasMoreTokens()) {
                    src_tag = st2.nextToken();

                    //bug! assumes that a src tag must start with 'src', but it could start with all spaces and have a valid src attribute later (eg src = "some_src")
                    if (src_tag.toLowerCase().startsWith("src")) {
                        String src_value;

                        //get the value of the src attribute (always the second entry)
                        if (src_tag.indexOf('\"') > -1) {
                            // For a token like src="a.png", index 5 skips src=" and the last
                            // character drops the closing quote, giving a.png.
                            src_value = src_tag.substring(5, src_tag.length() - 1);
                        } else {
                            // For forms like src = "a.png", src='a.png' or src=a.png, the value
                            // after the '=' is taken and its quotes are stripped.
                            String value_tag = src_tag.substring(3);

                            while ((value_tag.trim().isEmpty() || value_tag.trim().equals("=")) && st2.hasMoreTokens()) {
                                value_tag = st2.nextToken();
                            }
                            value_tag = value_tag.trim();
                            if (value_tag.startsWith("=")) {
                                value_tag = value_tag.substring(1);
                            }
                            src_value = value_tag.replaceAll("^[\"']|[\"']$", "");
                        }

                        URL img_url = null;

                        try {
                            // A value that cannot be turned into a URL is logged and its image is
                            // not fetched.
                            img_url = URLUtils.createURL(src_value);
                        } catch (IOException | IllegalArgumentException e) {
                            System.err.println("Error saving report: " + e.getLocalizedMessage());
                            e.printStackTrace();
                            
                            img_url = null;
                        }

                        // Each distinct URL is fetched and saved once. Repeats reuse the stored
                        // file name.
                        if (img_url != null && images.get(img_url) == null) {
                            boolean imageRead = false;
                            Image img = ImageUtil.readImage(img_url);
                            
                            if (img != null) {
                                imageRead = true;
                            }

                            // The name is relative to the HTML file's folder, e.g.
                            // "report_files/image1234567890_0.jpg". The ".jpg" extension is used
                            // whatever the source format.
                            String img_filename = name_only + "/image" + System.currentTimeMillis() + "_" + images.size() + ".jpg";

                            //TODO: We should check the img_filename doesn't exist - the system clock may go back in time

                            if (imageRead) {
                                    try {
                                        ImageUtil.saveImage(img, dir_forward + img_filename);
                                    } catch (IOException e) {
                                        System.err.println("Failed to save image to file(" + e + ")");
                                        e.printStackTrace();

                                        if (!showError) {
                                            JOptionPane.showMessageDialog(this, bundle.getString("Failed_to_save_image_to_file_system"),
                                                    bundle.getString("Error"),
                                                    JOptionPane.ERROR_MESSAGE);
                                            showError = true;
                                        }
                                    }

                                // Frees the image's pixel resources once it has been written.
                                if (img != null) img.flush();
                                if (CREATEVersion.DEBUG) System.out.println("ReportWindow: Adding image to hashtable (" + img_url + ")");
                                // Recorded even if saving failed, so later references to the same
                                // URL point at the same file name.
                                images.put(img_url, img_filename);
                            } else {
                                if (CREATEVersion.DEBUG) System.out.println("ReportWindow: Using image from hashtable +(" + img_url + ")");
                            }
                        }
                        img_src = (img_url != null) ? (String) images.get(img_url) : null;
                        if (img_src == null) {
                            img_src = src_value;
                        }

                        // The rewritten attribute is always written as src="..." with double
                        // quotes.
                        sb.append("src=\"").append(img_src).append("\"");
                    } else {
                        sb.append(src_tag);
                    }
                }
            } else {
                sb.append(img_tag);
            }
        }

        return sb.toString();
    }
    
    //closes the dialog on the menu shortcut + W
    protected JRootPane createRootPane() {
        // Menu shortcut key plus W, i.e. Ctrl+W on Windows and Linux and Cmd+W on macOS. It closes
        // through the same path as the window's close box.
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
        JRootPane rootPane = new JRootPane();
        rootPane.registerKeyboardAction(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                thisWindowClosing(null);
            }
        }, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rootPane;
    }
}
