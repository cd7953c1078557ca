package no.zenriro.hvrc.utils.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Map;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import no.zenriro.hvrc.utils.preferences.HostPlatform;

/**
 * A dialog for displaying information about the system and the application.
 * <p/>
 * The about box consist of a tabbed panel where the first tab consists of
 * an image e.g. a logo for the application. The second tab consists of basic
 * system information where you find information on os system and version,
 * java version and java3d version.
 * <p/>
 * If no image is provided in the constructor the "About" tab will contain the
 * version information.
 */
public class AboutDialog extends JDialog implements ActionListener, ClipboardOwner {

    private String heading;
    private JLabel headingLabel = new JLabel();
    private String productVersion;
    private String detailTextString;
    private String detailHtmlString;
    private JTabbedPane tabbedPane;
    private JButton saveButton;
    private JButton copyButton;

    private static final int ABOUTBOX_HEIGHT = 350;
    private static final int ABOUTBOX_WIDTH = 410;

    private final String newline = System.getProperty("line.separator");

    /**
     * Cached GPU renderer string, populated once the OpenGL context is ready.
     */
    private static volatile String cachedGpuRenderer = null;

    /**
     * Constructor for AboutDialog.
     *
     * @param frame    parent Frame used as ancestor for centering if no other
     *                 window is selected.
     * @param image    Resource name of an image describing the application.
     * @param heading  Heading describing the about text.
     * @param version  A string holding the product version.
     */
    public AboutDialog(Frame frame, String image, String heading, String version) {
        this(frame, image, heading, version, true);
    }

    /**
     * Constructor for AboutDialog.
     *
     * @param frame    parent Frame used as ancestor for centering if no other
     *                 window is selected.
     * @param image    Resource name of an image describing the application.
     * @param heading  Heading describing the about text.
     * @param version  A string holding the product version.
     * @param logUrl   Optional URL to a log file to be displayed in an extra tab.
     */
    public AboutDialog(Frame frame, String image, String heading, String version, URL logUrl) {
        this(frame, image, heading, version, true, logUrl);
    }

    /**
     * Constructor for AboutDialog.
     *
     * @param frame    parent Frame used as ancestor for centering if no other
     *                 window is selected.
     * @param image    Resource name of an image describing the application.
     * @param heading  Heading describing the about text.
     * @param version  A string holding the product version.
     * @param modal    true if the dialog is shown.
     */
    public AboutDialog(Frame frame, String image, String heading, String version, boolean modal) {
        this(frame, image, heading, version, modal, null);
    }

    /**
     * Constructor for AboutDialog.
     *
     * @param frame    parent Frame used as ancestor for centering if no other
     *                 window is selected.
     * @param image    Resource name of an image describing the application.
     * @param heading  Heading describing the about text.
     * @param version  A string holding the product version.
     * @param modal    true if the dialog is shown.
     * @param logUrl   Optional URL to a log file to be displayed in an extra tab.
     */
    public AboutDialog(Frame frame, String image, String heading, String version, boolean modal, URL logUrl) {
        // The dialog is always created modal; the modal flag only decides whether init shows it at
        // once.
        super(frame, true);
        init(image, heading, version, modal, logUrl);
    }

    /**
     * Constructor for AboutDialog.
     *
     * @param frame    parent Frame used as ancestor for centering if no other
     *                 window is selected.
     * @param image    An image describing the application.
     * @param heading  Heading describing the about text.
     * @param version  A string holding the product version.
     * @param modal    true if the dialog is shown.
     * @param logUrl   Optional URL to a log file to be displayed in an extra tab.
     */
    public AboutDialog(Frame frame, Image image, String heading, String version, boolean modal, URL logUrl) {
        super(frame, true);
        init(image, heading, version, modal, logUrl);
    }

    /**
     * Constructor for AboutDialog.
     *
     * @param frame   parent Frame used as ancestor for centering if no other
     *                window is selected.
     * @param image   Resource name of an image describing the application.
     */
    public AboutDialog(Frame frame, String image) {
        this(frame, image, ResourceBundle.getBundle("no/zenriro/hvrc/utils/utils")
                .getString("About_this_application"), "unknown");
    }

    /**
     * Initialize this dialog; makes it visible if <code>true</code>.
     *
     * @param image    Resource name of an image describing the application.
     * @param heading  Heading describing the about text.
     * @param version  A string holding the product version.
     * @param modal    If <code>true</code>, make dialog visible.
     * @param logUrl   Optional URL to a log file to be displayed in an extra tab.
     */
    public void init(String image, String heading, String version, boolean modal, URL logUrl) {
        // A null or unloadable resource name yields a null image, and the About tab then shows the
        // version text instead.
        init(loadImage(image), heading, version, modal, logUrl);
    }

    /**
     * Load image from a given resource name.
     *
     * @param image  Resource name of image.
     * @return The loaded image, or null if loading failed.
     */
    private Image loadImage(String image) {
        Image img = null;

        if (image != null) {
            try {
                // Any failure, including a resource not found, is caught and leaves the image
                // null.
                img = ImageIO.read(getClass().getClassLoader().getResource(image));
            } catch (Exception e) {
                System.err.println("AboutDialog: Failed to load " + image);
            }
        }

        return img;
    }

    /**
     * Initialize this dialog; makes it visible if <code>true</code>.
     * @param image    An image describing the application.
     * @param heading  Heading describing the about text.
     * @param version  A string holding the product version.
     * @param modal    If <code>true</code>, make dialog visible.
     * @param logUrl   Optional URL to a log file to be displayed in an extra tab.
     */
    private void init(Image image, String heading, String version, boolean modal, URL logUrl) {
        this.heading = heading;
        productVersion = version;
        // Must be set before initComponents, because initInfoPanel appends every detail line to
        // this string.
        detailTextString = heading + newline + newline;

        // Creates tabbedPane, so it must run before the log tab is added below.
        initComponents(image);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(ResourceBundle.getBundle("no/zenriro/hvrc/utils/utils").getString("About"));
        setResizable(false);

        if (logUrl != null) {
            addTab(ResourceBundle.getBundle("no/zenriro/hvrc/utils/utils").getString("Log"), new LogPanel(logUrl));
        }
        // pack comes before placement because the centering below reads the packed width and
        // height.
        pack();
        if (getOwner() != null) {
            setLocationRelativeTo(getOwner());
        } else {
            int width = getWidth();
            int height = getHeight();
            Dimension screenDimension = Toolkit.getDefaultToolkit().getScreenSize();
            // Centered horizontally and placed one third down, e.g. a 1920x1080 screen and a
            // 410x300 dialog give (755, 260).
            setLocation((screenDimension.width - width) / 2, (screenDimension.height - height) / 3);
        }
        // When not shown here, the caller must call setVisible itself.
        if (modal) {
            setVisible(true);
        }
    }

    /**
     * Set the cached GPU renderer string. This can be called from anywhere
     * (e.g. the rendering canvas) once the OpenGL context is ready, so the
     * about-box can display the GPU name without needing its own GL context.
     *
     * @param renderer  The GPU renderer string (e.g. GL_RENDERER value).
     */
    public static void setGpuRenderer(String renderer) {
        // The field is volatile so a value set from a rendering thread is seen by the event thread
        // building the dialog.
        cachedGpuRenderer = renderer;
    }

    /**
     * Get the cached GPU renderer string.
     *
     * @return The GPU renderer string, or null if not yet set.
     */
    public static String getGpuRenderer() {
        return cachedGpuRenderer;
    }

    /**
     * Add another tab to this about dialog.
     *
     * @param title     The title for the tab
     * @param component The component which should
     *                  be placed in the tab
     */
    public final void addTab(String title, Component component) {
        // Only valid once initComponents has created tabbedPane.
        tabbedPane.addTab(title, component);
    }

    /**
     * Actions are initiated by the two buttons.
     *
     * @param e the event to be processed
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == saveButton) {
            JFileChooser jFileChooser = new JFileChooser();
            jFileChooser.setSelectedFile(new File("SystemConfiguration"));
            int choise = jFileChooser.showSaveDialog(this);
            if (choise == JFileChooser.APPROVE_OPTION) {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                // The file goes into the selected file's folder under the chosen name, with
                // ".txt" appended when absent.
                String path = jFileChooser.getSelectedFile().getAbsoluteFile().getParent();
                String filename = jFileChooser.getSelectedFile().getName();
                if (filename == null) {
                    filename = ResourceBundle.getBundle("no/zenriro/hvrc/utils/utils")
                             .getString("SystemConfiguration.txt");
                } else if (!filename.endsWith(".txt")) {
                    filename += ".txt";
                }
                try {
                    File f = new File(path + File.separator + filename);
                    try (OutputStream os = new FileOutputStream(f)) {
                        // Writes the plain-text form of the details, not the HTML shown in the label.
                        os.write(detailTextString.getBytes());
                        os.flush();
                    }
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(this, ex.getMessage(),
                            ResourceBundle.getBundle("no/zenriro/hvrc/utils/utils").getString("Error"),
                            JOptionPane.ERROR_MESSAGE);
                }
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
            // Returns focus to the dialog after the chooser closes, whether or not a file was
            // written.
            requestFocus();
        } else if (e.getSource() == copyButton) {
            // This dialog is registered as clipboard owner; lostOwnership does nothing.
            getToolkit().getSystemClipboard().setContents(new StringSelection(detailTextString), this);
        }
    }

    /**
     * Set the heading of the about text.
     *
     * @param text  Heading text.
     */
    private void setHeading(String text) {
        heading = text;
        // The heading is rendered as an HTML h1 by the label.
        headingLabel.setText("<html><h1>" + text + "</h1></html>");
    }

    /**
     * Initializes the GUI components.
     */
    private void initComponents(Image image) {
        tabbedPane = new JTabbedPane(SwingConstants.TOP);
        JLabel readmeLabel = initImageLabel(image);
        addTab(ResourceBundle.getBundle("no/zenriro/hvrc/utils/utils").getString("About"), readmeLabel);
        JPanel infoPanel = initInfoPanel();
        addTab(ResourceBundle.getBundle("no/zenriro/hvrc/utils/utils").getString("Detail"), infoPanel);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(tabbedPane, BorderLayout.CENTER);
    }

    /**
     * Load an image into a JLabel.
     * @param img  Image to be loaded
     * @return The JLabel holding the image.
     */
    private JLabel initImageLabel(Image img) {
        boolean imageLoaded = false;

        // Put image into a JLabel
        JLabel imageLabel = new JLabel();
        if (img != null) {
            ImageIcon imageIcon = new ImageIcon(img);
            imageLabel.setIcon(imageIcon);
            imageLoaded = true;

            // Determine size of tabbed pane
            int newHeight = imageIcon.getIconHeight()+50;
            int newWidth = imageIcon.getIconWidth()+10;
            if (newWidth > ABOUTBOX_WIDTH && newHeight > ABOUTBOX_HEIGHT) {
                setSize(new Dimension(newWidth,newHeight));
            } else if (newWidth > ABOUTBOX_WIDTH) {
                setSize(new Dimension(newWidth,ABOUTBOX_HEIGHT));
            } else if (newHeight > ABOUTBOX_HEIGHT) {
                setSize(new Dimension(ABOUTBOX_WIDTH,newHeight));
            }
        }
        if (!imageLoaded) {
            // Put version info in readme tab instead.
            imageLabel.setText(productVersion);
        }
        imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        return imageLabel;
    }

    /**
     * Format a string in bold (html)
     * @return String in bold font.
     */
    private String bold(String s) {
        return "<b>" + s + "</b>";
    }

    /**
     * Creates the info panel with full system information
      */
    private JPanel initInfoPanel() {
        // Each detail is appended twice: to detailTextString for copy and save, and to
        // detailHtmlString for the on-screen label. Keep both in step when adding lines.
        JPanel infoPanel = new JPanel();
        String label = null;

        // Product version
        label = ResourceBundle.getBundle("no/zenriro/hvrc/utils/utils")
            .getString("Product_version:") + " ";
        detailTextString += label + productVersion + newline;
        // Plain assignment starts the HTML string fresh, so this entry must stay first.
        detailHtmlString = bold(label) + productVersion + "<br>";

        // Operating system
        label = ResourceBundle.getBundle("no/zenriro/hvrc/utils/utils")
                .getString("Operating_system:") + " ";
        String os = System.getProperty("os.name");
        String osArch = System.getProperty("os.arch");
        // This variable is reused below for the JavaFX version.
        String version = System.getProperty("os.version");
        detailTextString += label + os + " " + ResourceBundle.getBundle("no/zenriro/hvrc/utils/utils")
                .getString("version") + " " + version + " " +
                ResourceBundle.getBundle("no/zenriro/hvrc/utils/utils")
                .getString("running_on") + " " + osArch + newline;
        detailHtmlString += bold(label) + os + " " +
                ResourceBundle.getBundle("no/zenriro/hvrc/utils/utils")
                .getString("version") +
                " " + version + " " + ResourceBundle.getBundle("no/zenriro/hvrc/utils/utils")
                .getString("running_on") + " " + osArch + "<br>";

        // Java version
        label = ResourceBundle.getBundle("no/zenriro/hvrc/utils/utils")
                .getString("Java_Version:") + " ";
        String javaVersion = System.getProperty("java.version");
        detailTextString += label + javaVersion + newline;
        detailHtmlString += bold(label) + javaVersion + "<br>";

        // Java VM
        label = "VM: ";
        String vm = System.getProperty("java.vm.name");
        detailTextString += label + vm + newline;
        detailHtmlString += bold(label) + vm + "<br>";

        // Vendor
        label = ResourceBundle.getBundle("no/zenriro/hvrc/utils/utils").getString("Vendor:") + "  ";
        String vendor = System.getProperty("java.vendor");
        detailTextString += label + vendor + newline;
        detailHtmlString += bold(label) + vendor + "<br>";

        // Java Home
        if (!HostPlatform.isMacOSX()) {
            label = ResourceBundle.getBundle("no/zenriro/hvrc/utils/utils").getString("Java_Home:") + " ";
            String javaHome = System.getProperty("java.home");
            detailTextString += label + javaHome + newline;
            detailHtmlString += bold(label) + javaHome + "<br>";
        }

        // Java FX version
        try {
            // loading fails if JavaFX is not installed, which is
            // caught by the catch clause
            getClass().getClassLoader().loadClass("javafx.embed.swing.JFXPanel").getDeclaredConstructor().newInstance();
            // If the property is unset, the text "null" is shown.
            version = (String)System.getProperties().get("javafx.runtime.version");
        } catch (Exception e) {
            version = ResourceBundle.getBundle("no/zenriro/hvrc/utils/utils").getString("Not_installed");
        }
        label = ResourceBundle.getBundle("no/zenriro/hvrc/utils/utils").getString("JavaFX_Version:") + " ";
        detailTextString += label + version + newline;
        detailHtmlString += bold(label) + version + "<br>";

        // User home directory
        label = ResourceBundle.getBundle("no/zenriro/hvrc/utils/utils").getString("Home_Dir:") + " ";
        String homeDir = System.getProperty("user.home");
        detailTextString += label + homeDir + newline;
        detailHtmlString += bold(label) + homeDir + "<br>";


        // Current directory
        label = ResourceBundle.getBundle("no/zenriro/hvrc/utils/utils").getString("Current_Dir:") + " ";
        String curDir = System.getProperty("user.dir");
        detailTextString += label + curDir + newline;
        detailHtmlString += bold(label) + curDir + "<br>";

        // Java3D Version
        String version3d = null;
        String rendererStr = null;
        String pipelineStr = null;
        boolean hasJava3d = false;
        try {
            // Only the presence of Java 3D is probed here. If it is absent, the version and the
            // renderer both read Not_installed.
            getClass().getClassLoader().loadClass("org.jogamp.java3d.SceneGraphObject");
            hasJava3d = true;
        } catch (ClassNotFoundException e) {
            version3d = ResourceBundle.getBundle("no/zenriro/hvrc/utils/utils").getString("Not_installed");
            rendererStr = ResourceBundle.getBundle("no/zenriro/hvrc/utils/utils").getString("Not_installed");
        }
        if (hasJava3d) {
            // Any failure in the reflective lookup, such as a missing method or null properties,
            // falls through to the catch and reports Less_than_1.3.0.
            try {
                // VirtualUniverse.getProperties is called via reflection
                Class virtualUniverseClass =
                    getClass().getClassLoader().loadClass("org.jogamp.java3d.VirtualUniverse");
                Method getProperties =
                    virtualUniverseClass.getMethod("getProperties", (Class[])null);
                Map m;
                m = (Map)getProperties.invoke(virtualUniverseClass.getDeclaredConstructor().newInstance(),
                    (Object[])null);
                version3d = (String)m.get("j3d.version");
                // Version strings longer than 32 characters are cut at the first space. If there
                // is no space, substring throws and the catch above applies.
                if (version3d.length() > 32) {
                    version3d = version3d.substring(0, version3d.indexOf(' '));
                }
                // The pipeline name is appended only when j3d.rend itself was reported. Otherwise
                // the j3d.rend system property or "Default" is used.
                rendererStr = (String)m.get("j3d.rend");
                if (rendererStr == null) {
                    rendererStr = System.getProperty("j3d.rend", "Default");
                } else {
                    pipelineStr = (String)m.get("j3d.pipeline");
                    if (pipelineStr != null) {
                        rendererStr += " (" + pipelineStr + ")";
                    }
                }
            } catch (Exception ex2) {
                // Properties not available, fall back to the system property
                version3d = ResourceBundle.getBundle("no/zenriro/hvrc/utils/utils").getString("Less_than_1.3.0");
                rendererStr = System.getProperty("j3d.rend", "Default");
            }

        }

        label = ResourceBundle.getBundle("no/zenriro/hvrc/utils/utils")
            .getString("Java3D_Version:") + " ";
	    detailTextString += label + version3d + newline;
        detailHtmlString += bold(label) + version3d + "<br>";
        if (rendererStr != null) {
            // Short renderer names map case-insensitively to display names; any other value is
            // shown unchanged.
            if (rendererStr.compareToIgnoreCase("jogl") == 0) {
                try {
                    // Probing the class first means a missing JOGL version class falls back to a
                    // generic label.
                    getClass().getClassLoader().loadClass("com.jogamp.opengl.JoglVersion");
                    rendererStr = "JOGL " +
                        com.jogamp.opengl.JoglVersion.getInstance().getImplementationVersion() +
                        " (" +
                        com.jogamp.opengl.JoglVersion.getInstance().getImplementationVendor() +
                               ")";
                } catch (ClassNotFoundException e) {
                    rendererStr = "JOGL (JSR-231)";
                }
            } else if (rendererStr.compareToIgnoreCase("d3d") == 0) {
                rendererStr = "Direct3D";
            } else if (rendererStr.compareToIgnoreCase("ogl") == 0) {
                rendererStr = "OpenGL";
            }
            label = ResourceBundle.getBundle("no/zenriro/hvrc/utils/utils")
                    .getString("Renderer:") + " ";
            detailTextString += label + rendererStr + newline;
            detailHtmlString += bold(label) + rendererStr + "<br>";
        }


        // GPU renderer string – use cached value if available,
        // otherwise try to query the GL context via reflection
        String gpuRenderer = cachedGpuRenderer;
        if (gpuRenderer == null) {
            try {
                Class glContextClass = getClass().getClassLoader().loadClass("com.jogamp.opengl.GLContext");
                Class glClass = getClass().getClassLoader().loadClass("com.jogamp.opengl.GL");
                Method getCurrent = glContextClass.getMethod("getCurrent", (Class[]) null);
                Object context = getCurrent.invoke(null, (Object[]) null);
                if (context != null) {
                    Method getGL = glContextClass.getMethod("getGL", (Class[]) null);
                    Object gl = getGL.invoke(context, (Object[]) null);
                    Field glRendererField = glClass.getField("GL_RENDERER");
                    int glRendererConst = glRendererField.getInt(null);
                    Method glGetString = glClass.getMethod("glGetString", Integer.TYPE);
                    gpuRenderer = (String) glGetString.invoke(gl, Integer.valueOf(glRendererConst));
                    if (gpuRenderer != null) {
                        // Only non-null results are cached, so a later dialog retries the query
                        // when none was found.
                        cachedGpuRenderer = gpuRenderer;
                    }
                }
            } catch (Exception e) {
                // No GL context available
                gpuRenderer = null;
            }
        }
        // A null or empty renderer string adds no GPU line at all.
        if (gpuRenderer != null && !gpuRenderer.isEmpty()) {
            label = "GPU: ";
            detailTextString += label + gpuRenderer + newline;
            detailHtmlString += bold(label) + gpuRenderer + "<br>";
        }

        // Save Details button
        saveButton = new JButton(ResourceBundle.getBundle("no/zenriro/hvrc/utils/utils")
                .getString("Save_details..."));
        saveButton.addActionListener(this);

        // Copy to clipboard button
        copyButton = new JButton(ResourceBundle.getBundle("no/zenriro/hvrc/utils/utils")
                .getString("Copy_To_Clipboard"));
        copyButton.addActionListener(this);

        // Buttons
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(copyButton);
        buttonPanel.add(saveButton);
        buttonPanel.validate();

        // Information panel
        infoPanel.setLayout(new BorderLayout());
        // Sets the heading label text before the label is added to the panel.
        setHeading(heading);
        JPanel infoTextPanel = new JPanel();
        infoTextPanel.setLayout(new BoxLayout(infoTextPanel, BoxLayout.Y_AXIS));
        infoTextPanel.add(headingLabel);
        infoTextPanel.add(new JLabel("<html><p>" + detailHtmlString + "</p></html>"));
        infoPanel.add(infoTextPanel, BorderLayout.CENTER);
        infoPanel.add(buttonPanel, BorderLayout.SOUTH);
        infoPanel.setBorder(new EmptyBorder(11, 11, 11, 11));
        infoPanel.setSize(ABOUTBOX_WIDTH,ABOUTBOX_HEIGHT);

        // Set background of components
        infoPanel.setOpaque(false);
        infoTextPanel.setOpaque(false);
        buttonPanel.setOpaque(false);

        return infoPanel;
    }

    /**
     * Hide the About Box.
     */
    public void doClose() {
        setVisible(false);
    }

    /**
     * Required for the Clipboard callback.
     *
     * @param clip         a parameter of the call back
     * @param transferable a parameter of the call back
     */
    public void lostOwnership(Clipboard clip, Transferable transferable) {
    }

    /**
     * Version of createRootPane that handles Escape like the Close Button.
     *
     * @return a JRootPane
     */
@Override
protected JRootPane createRootPane() {
       // Registered on the root pane with WHEN_IN_FOCUSED_WINDOW, so Escape closes the dialog
       // whichever child has focus.
       KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
       JRootPane rootPane = new JRootPane();
       rootPane.registerKeyboardAction(new ActionListener() {

        public void actionPerformed(ActionEvent actionEvent) {
            doClose();
        }
        }, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rootPane;
    }
}
