package no.zenriro.hvrc.create.util.project.browser;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.create.core.net.URLUtils;
import no.zenriro.hvrc.create.core.panel.HtmlPanel;
import no.zenriro.hvrc.create.util.project.Project;
import no.zenriro.hvrc.create.util.project.ProjectDatabase;
import no.zenriro.hvrc.create.util.project.layout.Layout;

/**
 * <p>
 * A panel for selecting and opening the required project and layout.
 * </p>
 *
 **/
public final class ProjectBrowser extends JDialog implements ProjectTreeListener {
    /*****************************************************************************************
     * Class constants
     *****************************************************************************************/

    public static final int THUMBNAIL_ICON_WIDTH = 320;
    public static final int THUMBNAIL_ICON_HEIGHT = 180;

    /*****************************************************************************************
     *
     * There are three browsers, one to select a project to view the data directory, Another to
     * select a project for editing, ie. load/create a layout. and another to load and review
     * material from the server
     *
     *****************************************************************************************/
    public static final int PROJECT = 0;
    public static final int LAYOUT = 1;
    public static final int REVIEW = 2;

    /*****************************************************************************************
     * The project browser can be used from the differnt tools of the CREATE application
     *****************************************************************************************/
    public static final int PROJECTMANAGEMENTTOOL = 1000;
    public static final int LAYOUTTOOL = 1001;

    public static final int VERIFICATIONTOOL = 1002;

    public static final int VIEWER = 1002;

    private static final String NO_INFO = "no/zenriro/hvrc/create/util/project/browser/html/Blank.html";
    private static final String MISSING_INFO = "no/zenriro/hvrc/create/util/project/browser/html/MissingInfo.html";
    private static final String PROJECT_SNAPSHOT = "no/zenriro/hvrc/create/util/project/browser/images/prj_snapshot.jpg";

    /*****************************************************************************************
     * Instance variables
     *****************************************************************************************/
    private ProjectTree projectTree = null;
    private ProjectSelectedListener listener;

    private String treeURL = null;
    private String projectId = null;
    private String layoutId = null;
    private String reviewerId = null;
    private String userId = null;

    private Component owner = null;

    // GUI components

    private int browserType; // Browser type PROJECT, LAYOUT or REVIEW
    private int toolType; // Tool type  - For example PROJECTMANAGEMENTTOOL, VIEWER etc...

    private JButton cancelButton;
    private JButton okButton;
    private JButton revisionsButton;
    private JLabel infoImage;
    private HtmlPanel infoText;

    private boolean retrievedList = false;
    private boolean userHitCancel = true;
    private boolean showRevisions = false;
    private boolean isInitialised = false;
    private boolean importLayout = false;

    /*****************************************************************************************
     * Construct a new browser
     *****************************************************************************************/
    public ProjectBrowser(Frame owner, ProjectSelectedListener listener, int browserType, int toolType, boolean modal) {
        super(owner, modal);
        this.owner = owner;
        this.listener = listener;
        this.browserType = browserType;
        this.toolType = toolType;
    }

    /*****************************************************************************************
     * Poll method to check whether this dialog was sucessfully initialised
     *****************************************************************************************/
    public boolean retrievedList() {
        return (retrievedList);
    }

    /*****************************************************************************************
     * Initialise GUI components
     *****************************************************************************************/

    public void initComponents() {

        if (isInitialised)
            return;

        // The structure URL depends on both the browser type and the tool type. Calling this
        // method again returns early, so a later setTreeURL only affects getTreeURL.
        setTreeURL(ProjectDatabase.getInstance().getProjectStructure(browserType, toolType));
        projectTree = new ProjectTree(owner, getTreeURL());
        // False when the tree data could not be fetched. The dialog is still built, so callers
        // poll retrievedList() to decide whether to show it.
        retrievedList = projectTree.initComponents();
        projectTree.addProjectTreeListener(this);

        cancelButton = new JButton(ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Cancel"));
        cancelButton.setPreferredSize(new Dimension(90, 27));
        okButton = new JButton(ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("OK"));
        okButton.setPreferredSize(new Dimension(90, 27));
        // OK and Revisions stay disabled until setProjectTreeInfo sees a suitable selection.
        okButton.setEnabled(false);
        revisionsButton = new JButton(ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Revision") + "...");
        revisionsButton.setPreferredSize(new Dimension(90, 27));
        revisionsButton.setEnabled(false);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));

        // Only the LAYOUT browser offers revisions. Elsewhere the button exists but is never added
        // to the panel.
        if (browserType == LAYOUT)
            buttonPanel.add(revisionsButton);

        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);

        infoText = new HtmlPanel(null);
        // 180 - 6 = 174 px, slightly shorter than the snapshot below it.
        infoText.setPreferredSize(new Dimension(THUMBNAIL_ICON_WIDTH, THUMBNAIL_ICON_HEIGHT - 6));
        infoImage = new JLabel(new ImageIcon(ClassLoader.getSystemResource(PROJECT_SNAPSHOT)));
        infoImage.setPreferredSize(new Dimension(THUMBNAIL_ICON_WIDTH, THUMBNAIL_ICON_HEIGHT));
        JPanel infoPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        // Width 320 + 10 leaves room for the 10 px right border. Height 2 * 180 = 360 holds the
        // text and snapshot stacked.
        infoPanel.setPreferredSize(new Dimension(THUMBNAIL_ICON_WIDTH + 10, 2 * THUMBNAIL_ICON_HEIGHT));
        infoPanel.setBorder(new EmptyBorder(0, 0, 0, 10));
        infoPanel.add(infoText);
        infoPanel.add(infoImage);

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(projectTree);
        panel.add(infoPanel);

        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
        getContentPane().add(panel);
        getContentPane().add(buttonPanel);

        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                cancelButtonActionPerformed(event);
            }
        });

        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                okButtonActionPerformed(event);
            }
        });

        revisionsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                revisionsButtonActionPerformed(event);
            }
        });

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event) {
                thisWindowClosing(event);
            }
        });

        // Enter triggers OK, but only once the button is enabled.
        getRootPane().setDefaultButton(okButton);

        this.setTitle(ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Project_Browser"));
        setResizable(false);
        pack();
        isInitialised = true;

    }

    /**
     * Goes through the same path as OK. Callers tell the two apart with getShowRevisions().
     */
    protected void revisionsButtonActionPerformed(ActionEvent event) {
        showRevisions = true;
        okButtonActionPerformed(event);
    }

    protected void okButtonActionPerformed(ActionEvent event) {
        // userHitCancel is cleared and the database updated before doOK, so the listener sees the
        // new current project.
        setVisible(false);
        userHitCancel = false;
        updateProjectDatabase();
        doOK();
    }

    protected void cancelButtonActionPerformed(ActionEvent event) {
        userHitCancel = true;
        setVisible(false);
        doCancel();
    }

    /*****************************************************************************************
     * Call back to do other things after finish browsing
     *****************************************************************************************/

    protected void doOK() {
        // The listener runs on a later event-dispatch turn, after the dialog has been disposed and
        // any modal wait has returned.
        dispose();
        SwingUtilities.invokeLater(() -> listener.projectSelected());
    }

    /**
     * Does not touch userHitCancel. After Escape it keeps its last value, which is true unless OK
     * was pressed earlier.
     */
    protected void doCancel() {
        dispose();
    }

    /**
     * Closing the window leaves userHitCancel unchanged, so isCancelled() still reports true if OK
     * was never pressed.
     */
    void thisWindowClosing(WindowEvent event) {
        setVisible(false);
        dispose();
    }

    /**
     * infoImage is null if the dialog is disposed before initComponents, hence the guard.
     */
    public void dispose() {
        super.dispose();

        // flush the current image to free its resources
        if (infoImage != null && infoImage.getIcon() != null) {
            ((ImageIcon) infoImage.getIcon()).getImage().flush();
        }
    }

    /**
     * A null project clears the current project. A project without a layout clears that project's
     * current layout.
     */
    protected void updateProjectDatabase() {
        if (projectId != null) {
            Project project = new Project(projectId);
            ProjectDatabase.getInstance().setCurrentProject(project);
            if (layoutId != null) {
                Layout layout = new Layout(layoutId);
                // Layouts picked in the review browser are marked as published.
                if (browserType == REVIEW)
                    layout.setPublished(true);
                project.setCurrentLayout(layout);
            } else {
                project.setCurrentLayout(null);
            }
        } else {
            ProjectDatabase.getInstance().setCurrentProject(null);
        }
    }

    /*****************************************************************************************
     * Respond to user selection in the tree. If click indicates that updates are required, then
     * set corresponding member variables to new values and update the info panel's url.
     *
     * userId - UserId for selected layout reviewId - ReviewId for selected layout (within
     * specific userId) layoutId - LayoutId for selected project projectId - ProjectId for
     * selected node
     *****************************************************************************************/
    public void setProjectTreeInfo(String inputProjectId, String inputLayoutId, String inputReviewerId, String inputUserId) {

        // The data root is looked up from the incoming project id, before the fields are replaced.
        String projectDataRoot = ProjectDatabase.getInstance().getProjectDataRoot(new Project(inputProjectId));

        // Store the ids of the selected nodes
        projectId = inputProjectId;
        // All four ids are replaced together on each selection. The tree reports ids from the
        // whole path, so a deep node also carries its ancestors' ids.
        layoutId = inputLayoutId;
        reviewerId = inputReviewerId;
        userId = inputUserId;

        switch (browserType) {
        case PROJECT:
            // If user can select only a project, then ok button is disabled if user has not
            // selected a project node
            if (projectId == null)
                okButton.setEnabled(false);
            else
                okButton.setEnabled(true);
            break;
        case LAYOUT:
            if (projectId == null)
                okButton.setEnabled(false);
            else
                okButton.setEnabled(true);
            // Revisions are only available when a layout node is selected
            if (layoutId != null)
                revisionsButton.setEnabled(true);
            else
                revisionsButton.setEnabled(false);
            break;
        case REVIEW:
            // Ok button is disabled unless a layout is selected and, on a read-only server,
            // a reviewer node as well
            if (projectId == null || layoutId == null || (reviewerId == null && Server.isReadOnly()))
                okButton.setEnabled(false);
            else
                okButton.setEnabled(true);
            break;
        default:
            System.err.println("ProjectBrowser: setProjectTreeInfo() Unknown brower type. Requested " + browserType);

            break;
        }

        // Checked from the deepest node type upward. A user node only logs in debug mode and
        // leaves the info panel as it was.
        if (userId != null) {
            // User Node Selected show user Info
            if (CREATEVersion.DEBUG) {
                System.out.println("Show info about review by " + userId);
            }

        } else if (reviewerId != null) {
            // reviewId Node selected show review info
            if (CREATEVersion.DEBUG) {
                System.out.println("Project Browser: Show info about review " + reviewerId + " of published layout" + layoutId);
            }
            // A reviewer node shows the same versions folder as its layout.
            showInfo(projectDataRoot + "versions/" + layoutId + "/");
        } else if (layoutId != null) {
            // layoutId Node selected show layout info
            if (browserType == REVIEW) {
                if (CREATEVersion.DEBUG) {
                    System.out.println("Project Browser: Show info about published layout " + layoutId);
                } else if (CREATEVersion.DEBUG) {
                    System.out.println("Project Browser: Show info about layout " + layoutId);
                }
            }
            showInfo(projectDataRoot + "versions/" + layoutId + "/");
        } else if (projectId != null) {
            // projectId Node selected display project info
            if (CREATEVersion.DEBUG) {
                System.out.println("Project Browser: Show info about project " + projectId);
            }
            // Project nodes show the project's info text with the default snapshot, not a project
            // image.
            showInfo(projectDataRoot, false);
        } else {
            // Non of the above. Hide info
            if (CREATEVersion.DEBUG) {
                System.out.println("Project Browser: Show nothing");
            }
            showInfo(null, false);
        }
    }

    /**
     * u must end with "/" because file names are appended directly, e.g. root + "versions/" + id +
     * "/" + "snapshot.jpg".
     */
    private void showInfo(String u) {
        showInfo(u, true);
    }

    /*****************************************************************************************
     * Set the snapshot Image and info text URLs to the corresponding element
     *****************************************************************************************/
    private void showInfo(String u, boolean mustDisplayImage) {

        URL url;
        if (u == null) {
            infoImage.setIcon(new ImageIcon(ClassLoader.getSystemResource(PROJECT_SNAPSHOT)));
            infoText.replaceWith(ClassLoader.getSystemResource(NO_INFO));
            return;
        } else if (mustDisplayImage) {
            try {
                url = URLUtils.createURL(u + "snapshot.jpg");
                // If no URL can be built, the previous image stays on screen.
                if (url != null) {
                    // dispose resources tied to current image icon
                    ImageIcon icon = (ImageIcon) infoImage.getIcon();
                    if (icon != null) {
                        Image image = icon.getImage();
                        if (image != null) {
                            image.flush();
                        }
                    }

                    // create new image icon
                    infoImage.setIcon(new ImageIcon(url));
                }
            } catch (Exception e) {
                System.err.println("ProjectBrowser: Exception raised while initialising snapshot");
                e.printStackTrace();
                // A failed snapshot clears the image but still goes on to load the info text.
                infoImage.setIcon(null);
            }
        } else {
            infoImage.setIcon(new ImageIcon(ClassLoader.getSystemResource(PROJECT_SNAPSHOT)));
        }
        try {
            url = URLUtils.createURL(u + "info.html");
            if (url != null) {
                infoText.replaceWith(url);
            }
        } catch (Exception e) {
            // Any failure loading info.html shows the bundled missing-info page instead.
            infoText.replaceWith(ClassLoader.getSystemResource(MISSING_INFO));
        }
    }

    /*****************************************************************************************
     * Set the tree URL
     *****************************************************************************************/
    public void setTreeURL(String urlStr) {
        treeURL = urlStr;
    }

    /*****************************************************************************************
     * Get the tree URL
     *****************************************************************************************/
    public String getTreeURL() {
        return treeURL;
    }

    /**
     * This method creates JRootPane object used by this JDialog. It adds binding for
     * Escape key to doCancel method.
     * Force Escape key closing of JAquaDialog on Mac as well
     */
    protected JRootPane createRootPane() {
        // JDialog's constructor calls this before the subclass fields are assigned, so the action
        // must not rely on them at binding time.
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        JRootPane pane = new JRootPane();
        pane.putClientProperty("apple.awt.documentModalSheet", "true"); // Force Escape
        // key closing
        // of
        // JAquaDialog
        // on Mac as
        // well
        pane.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                // Escape goes through doCancel. It disposes the dialog but leaves userHitCancel
                // unchanged.
                doCancel();
            }
        }, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        return pane;
    }

    /**
     * Return true if user selected to cancel the project browser dialog
     */
    public final boolean isCancelled() {
        // Starts true and is set false only by OK or Revisions.
        return userHitCancel;
    }

    /** Return the currently selected projectId */
    public final String getProjectId() {
        return projectId;
    }

    /** Return the currently selected layoutId */
    public final String getLayoutId() {
        return layoutId;
    }

    /**
    * Return the currently selected reviewerId.
    * Returns null if none is selected.
    */
    public final String getReviewerId() {
        return reviewerId;
    }

    /**
     * Return the currently selected userId.
     * Reviewed layouts may be at server either by reviewerId or by userId.
     * Returns null if no userId is selected.
     */
    public final String getUserId() {
        return userId;
    }

    public final void setImportLayout(boolean importLayout) {
        this.importLayout = importLayout;
    }

    /**
     * Return the flag indicating that user pressed the Import layout button
     */
    public final boolean getImportLayout() {
        return importLayout;
    }

    /**
     * Return the flag indicating that user pressed the revisions button, meaning that
     * custom handling should take place.
     */
    public boolean getShowRevisions() {
        // Set only by the Revisions button and never reset, so the dialog is single-use.
        return showRevisions;
    }

}
