package no.zenriro.hvrc.create.modelbank;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.application.ToolFrame;
import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.create.core.net.SetPasswordDialog;
import no.zenriro.hvrc.create.core.preferences.HostChangedListener;
import no.zenriro.hvrc.create.core.preferences.PropertyOwnerUserPreferencesIO;
import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.create.core.tags.ModelTags;
import no.zenriro.hvrc.create.core.tags.Tag;
import no.zenriro.hvrc.create.core.tags.TagUtils;
import no.zenriro.hvrc.create.modelbank.loader.LoadTimer;
import no.zenriro.hvrc.create.modelbank.manikin.ManikinValidator;
import no.zenriro.hvrc.create.modelbank.ui.comments.CommentsPanel;
import no.zenriro.hvrc.create.modelbank.ui.dialog.SelectCategoryDialog;
import no.zenriro.hvrc.create.modelbank.ui.dialog.SelectModelTypeDialog;
import no.zenriro.hvrc.create.modelbank.ui.imagewizard.ImageImporterDialog;
import no.zenriro.hvrc.create.modelbank.ui.mbview.MBTModelBankPanel;
import no.zenriro.hvrc.create.modelbank.ui.mbview.MBTModelIconEvent;
import no.zenriro.hvrc.create.modelbank.ui.modelinfo.MBExpertInfoDialog;
import no.zenriro.hvrc.create.modelbank.ui.modelinfo.MBExpertInfoDialogEvent;
import no.zenriro.hvrc.create.modelbank.ui.packageinstallation.PackageInstaller;
import no.zenriro.hvrc.create.modelbank.ui.tags.TagPanel;
import no.zenriro.hvrc.create.modelbank.ui.uploadwizard.IconPage;
import no.zenriro.hvrc.create.modelbank.ui.uploadwizard.MetaPage;
import no.zenriro.hvrc.create.modelbank.ui.uploadwizard.ResultProducer;
import no.zenriro.hvrc.create.modelbank.viewer.ModelBankClientViewer;
import no.zenriro.hvrc.create.util.modelbank.HttpModelDatabase;
import no.zenriro.hvrc.create.util.modelbank.HttpModelDatabaseCacheHandler;
import no.zenriro.hvrc.create.util.viewer.background.ColorSelector;
import no.zenriro.hvrc.create.util.viewer.snapobject.SnapObjectsHandler;
import no.zenriro.hvrc.create.util.viewer.snapobject.ui.SnapBoxVisibilityToggleButton;
import no.zenriro.hvrc.create.util.viewer.snapshot.OffscreenImageCapture;
import no.zenriro.hvrc.create.util.viewer.snapshot.SnapshotDialog;
import no.zenriro.hvrc.create.util.viewer.ui.FrameSizeHandler;
import no.zenriro.hvrc.database.modeldb.FileOrganizer;
import no.zenriro.hvrc.database.modeldb.Model;
import no.zenriro.hvrc.database.modeldb.ModelDatabase;
import no.zenriro.hvrc.database.modeldb.ResourceInfo;
import no.zenriro.hvrc.database.modeldb.VRMLParser;
import no.zenriro.hvrc.database.modeldb.db.DBModelDatabase;
import no.zenriro.hvrc.database.modeldb.db.ModelDatabaseProtocol;
import no.zenriro.hvrc.database.modeldb.ui.IconPanel;
import no.zenriro.hvrc.database.modeldb.ui.MBTreeNodeUserObject;
import no.zenriro.hvrc.database.modeldb.ui.ModelBankListener;
import no.zenriro.hvrc.database.modeldb.ui.ModelIcon;
import no.zenriro.hvrc.database.modeldb.ui.ModelIconEvent;
import no.zenriro.hvrc.database.modeldb.ui.ModelIconListener;
import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.utils.file.CustomFilter;
import no.zenriro.hvrc.utils.file.FileFactory;
import no.zenriro.hvrc.utils.file.FileUtils;
import no.zenriro.hvrc.utils.file.ImageFileFilter;
import no.zenriro.hvrc.utils.grid.ui.GridAction;
import no.zenriro.hvrc.utils.grid.ui.GridButton;
import no.zenriro.hvrc.utils.grid.ui.GridMenuItem;
import no.zenriro.hvrc.utils.grid.ui.GridUIDialog;
import no.zenriro.hvrc.utils.gui.TitledPanel;
import no.zenriro.hvrc.utils.j3d.PluggableLoader;
import no.zenriro.hvrc.utils.j3d.adjust.AdjustmentSettings;
import no.zenriro.hvrc.utils.j3d.adjust.ImportSettings;
import no.zenriro.hvrc.utils.j3d.adjust.ModelImporter;
import no.zenriro.hvrc.utils.preferences.HostPlatform;
import no.zenriro.hvrc.utils.progress.ProgressMonitor;
import no.zenriro.hvrc.utils.progress.WaitDialog;
import no.zenriro.hvrc.utils.roominfo.ui.tree.RoomConfiguratorTreeButton;
import no.zenriro.hvrc.utils.roominfo.ui.tree.RoomConfiguratorTreeDialog;
import no.zenriro.hvrc.utils.swingworker.SwingWorker;
import no.zenriro.hvrc.utils.text.UnitConverter;
import no.zenriro.hvrc.utils.toolbar.ButtonFactory;
import no.zenriro.hvrc.utils.util.PrintUtilities;
import no.zenriro.hvrc.utils.util.TextUtils;

import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;
import org.netbeans.api.wizard.WizardDisplayer;
import org.netbeans.spi.wizard.WizardPage;

/**
 * CREATE Model Bank Tool - MainFrame
 *
 */
public final class MainFrame extends ToolFrame implements WindowListener, ModelIconListener, ModelBankListener, HostChangedListener {

    private static final Logger log = Logger.getLogger(MainFrame.class.getName());

    /**
     * Read and written only through the synchronized setArg and getArg, so a file set on one
     * thread is visible to another.
     */
    private File argFile = null;

    /**
     * Chosen once by initDatabase, as either a local DBModelDatabase or an HttpModelDatabase;
     * every catalog, upload, attribute, delete and export call in this class goes through it.
     */
    private transient ModelDatabase modelDatabase;
    
    // Resource icons
    private static final String STUDY_ICON = "no/zenriro/hvrc/create/modelbank/ui/images/ButtonStudy.png";
    private static final String DIMENSIONS_ICON = "no/zenriro/hvrc/create/modelbank/ui/images/ButtonDimensions.png";
    private static final String COORDINATES_ICON = "no/zenriro/hvrc/create/modelbank/ui/images/ButtonCoordinates.png";
    private static final String INFO_ICON = "no/zenriro/hvrc/create/modelbank/ui/images/Information24.png";
    private static final String DETAILS_ICON = "no/zenriro/hvrc/create/modelbank/ui/images/ButtonAnnotation.png";

    // Class specific constants
    private static final int MODEL_LOADED = 1201;
    /**
     * Result codes returned by loadModel and cacheAndLoadModel; callers treat the error and cancel
     * codes the same way, as a load that did not happen.
     */
    private static final int MODEL_LOAD_ERROR = 1202;
    private static final int MODEL_LOAD_CANCELED = 1203;

    private JMenuBar mainMenubar = new JMenuBar();

    // File menu
    private JMenu fileMenu;
    private JMenuItem openMenuItem;
    private JMenuItem importImageMenuItem;
    private JMenuItem importModelMenuItem;
    private JMenuItem saveMenuItem;
    private JMenuItem exportModelMenuItem;
    private JMenuItem export2DGraphicMenuItem = null;
    private JMenuItem installPackageMenuItem;
    private JMenuItem pageSetupMenuItem;
    private JMenuItem printMenuItem;
    private JMenuItem quitMenuItem;

    // Edit menu
    private JMenu editMenu;
    private JMenuItem addCategoryMenuItem;
    private JMenuItem renameCategoryMenuItem;
    private JMenuItem deleteCategoryMenuItem;
    private JMenuItem deleteItemMenuItem;
    private JMenuItem cutCategoryMenuItem;
    private JMenuItem cutItemMenuItem;
    private JMenuItem pasteMenuItem;
    private JMenuItem menuEditSetPassword;
    private JMenuItem preferencesMenuItem;

    // View menu
    private JMenu viewMenu;
    private JMenuItem reloadMBMenuItem;
    private JRadioButtonMenuItem smallIconsMenuItem;
    private JRadioButtonMenuItem largeIconsMenuItem;
    private JCheckBoxMenuItem iconTextMenuItem;
    private JCheckBoxMenuItem wireframeViewMenuItem;
    private JCheckBoxMenuItem showDimensionsViewMenuItem;
    private JCheckBoxMenuItem showOriginViewMenuItem;
    private JCheckBoxMenuItem showBackgroundMenuItem;
    private JMenuItem colorMenuItem;
    private JMenuItem gridOptionsMenuItem;
    private GridMenuItem showGridMenuItem;
    
    // Window menu
    private JMenu windowMenu;
    private JCheckBoxMenuItem modelInfoMenuItem;

    // Model Tag Editor
    private JMenuItem objectTagEditor;
    
    // GUI components
    private ModelBankClientViewer viewer;
    /**
     * Replaced by a fresh panel in updateModelBank, which also registers this frame as its icon
     * and bank listener; the first instance built in initComponents gets no such listeners here.
     */
    private MBTModelBankPanel modelBank;
    private TitledPanel modelBankTitledPane;
    private TitledPanel commentsTitledPanel;
    private CommentsPanel commentsPanel;
    /**
     * Lives for the whole frame lifetime and is only hidden or cleared; its title and panels are
     * refreshed by updateWindowTitle, updateModelInformation, updateModelInfoPanel and
     * openLocalModel.
     */
    private MBExpertInfoDialog modelInfoDialog;
    /**
     * Its right side holds the details panel while details are shown and is null while they are
     * hidden; the resize listener reads that side to decide whether to close details.
     */
    private JSplitPane divideHorizontalSplitPane;
    private JToolBar toolbar3d;
    private JToggleButton studyButton;
    private JToggleButton dimensionsButton;
    private GridButton gridButton;
    /**
     * Created in initMenu and passed to both the toolbar grid button and the View menu grid item,
     * so both act on the same grid; initComponents later hands it the viewer's grid.
     */
    private GridAction gridAction;
    private GridUIDialog gridUIDialog;
    private JToggleButton csButton;
    private JToggleButton infoButton;
    private JToggleButton detailsButton;
    private SnapBoxVisibilityToggleButton snapBoxButton;
    private RoomConfiguratorTreeButton modelStructureOverviewButton;
    /**
     * Non-modal dialog showing the named-object tree of room and manikin models; wireframeView
     * also takes its list of wireframe nodes from this dialog's tree.
     */
    private RoomConfiguratorTreeDialog modelStructureOverview;

    /**
     * Forward-slash path of a local model that is loaded but not yet uploaded, and null when the
     * shown model comes from the bank; saveModel uploads only while it is set and otherwise just
     * commits details.
     */
    private String localModelFilePath;
    /**
     * Bank model currently shown, or null for a local model or an empty scene; after a successful
     * upload it is rebuilt from the server's model and icon URLs.
     */
    private Model loadedModel;
    /**
     * Starting folder for the model file choosers, updated after each local open or import.
     */
    private File localModelDirectory;
    /**
     * Source file of the last converted import; organizeLocalModelFiles adds it to the upload as
     * the original when the current model was imported.
     */
    private File importedModelFile;
    private boolean loadComments = true; // true if comments should be loaded
    private boolean loadInfoAndResources = false; // true if info and resources should be loaded
    /**
     * Whether the details panel and the info dialog already hold data for the current bank model;
     * showModelDetails and showModelInfo fetch lazily only while these are false.
     */
    private boolean modelCommentsLoaded;
    private boolean modelInfoAndResourcesLoaded;
    private ManikinValidator manikinCheck;
    private String type = "normal"; // The selected model type: normal, room or manikin
    /**
     * Type before the latest choice, restored when a file chooser is cancelled or a catalog load
     * fails, and swapped in by showSaveConfirmationDialog while the previous model is saved.
     */
    private String oldType = "normal";
    /**
     * Set false only after a local model loads successfully and before it is uploaded; doExit and
     * the open and import paths ask to save while it is false.
     */
    private boolean modelIsSaved = true;
    /**
     * Catalog tree path that was selected when the last bank model was loaded, restored when that
     * same model is deleted.
     */
    private TreePath pathToLoadedObjectsLibrary;
    private String imageName = null; // set to image name if imported from an image file
    /**
     * Holds the values last read from or written to the server and is null for local models, so
     * detailsChanged reports no change for them.
     */
    private String[] loadedDetails = null; // An array used to check if details have changed before upload
    /**
     * Off-screen capture and image used for the 128 by 128 icon shown in the info dialog for a
     * local, not yet uploaded model.
     */
    private OffscreenImageCapture offScreenImage;
    private BufferedImage bufImg;
    /**
     * Computed in openLocalModel from the model file name and every resource name, and checked by
     * both upload methods before anything is sent.
     */
    private boolean okToUpload; // false if the VRML file or a resource file has a bad name
    /**
     * Shared by every background task; each task replaces it, and each worker's finished() hides
     * whichever instance the field holds at that moment.
     */
    private JDialog waitDialog = null;
    /**
     * One organizer for the frame's lifetime; doExit deletes its temporary folder before shutting
     * down.
     */
    private FileOrganizer modelFilesOrganizer = new FileOrganizer();
    /**
     * Folder produced by organizing the current local model's files; a repeated save of the same
     * model reuses it, and opening another local model deletes it.
     */
    private File organizedModelDir = null;
    /**
     * cacheAndLoadModel sets this property to false when a cached copy cannot be used.
     */
    private static final String MB_CACHE_PROPERTY = "create.caching"; // if true, use model caching for loading models
    /**
     * Null with the local database, which makes icon loads skip the cache path in
     * setModelIconEvent.
     */
    private HttpModelDatabaseCacheHandler modelBankCacheHandler;
    private DropTarget dropTarget;
    private DTListener dtListener; // A drop target listener for drag and drop on the 3D viewer
    /**
     * Copy only; used both when creating the DropTarget and when accepting each drop.
     */
    private int acceptableDNDActions = DnDConstants.ACTION_COPY;

    // Thresholds for invoking warnings when model bounding box (largest side) is too big or too small
    private static final double LARGE_DISTANCE = 1000;
    private static final double SMALL_DISTANCE = 0.001;

    private boolean smallIcons = false;
    private boolean iconText = true;
    private PackageInstaller packageInstaller;
    /**
     * Kept up to date by windowIconified and windowDeiconified and read through isIconified.
     */
    boolean iconified = false;
	/**
	 * Folder of the last imported image, reopened by the next image chooser.
	 */
	private File localImageFolder = null;
	
	private final boolean STRICT_MANIKIN_CHECK = true;
	/**
	 * Used only when CREATEVersion.DEBUG is set, to time loads and uploads.
	 */
	private LoadTimer timer;
	/**
	 * True when the current local model came from image import or format conversion; it is passed
	 * to the organizer's setCopyZippedOriginalOnly before files are organized.
	 */
	private boolean modelIsImported = false;
	/**
	 * Applies the saved frame size on start and is told in doExit when the frame is closing.
	 */
	private FrameSizeHandler frameSizeHandler;
	/**
	 * Tag editor panel and its modal dialog; the panel has its own catalog view, kept in step with
	 * icon size, icon text and tree edits made in this frame.
	 */
	private TagPanel tagPanel;
	private JDialog tagEditor;

    /**
     * Creates a new instance of MainFrame. This is the constructor that should be called.
     */
    public MainFrame() {
        // The bundle and preferences are set before initDatabase, which reads
        // prefs.useLocalFilesystem() to pick the backend.
        super(4);
        setBundle(ResourceBundle.getBundle("no/zenriro/hvrc/create/modelbank/modelbank"));
        setUserPreferences(UserPreferences.getPrefs());
        setToolSplashLoc("no/zenriro/hvrc/create/modelbank/images/splash.gif");
        // Use heavyweight tooltips and popups
        ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);
        // Lightweight popups would be hidden behind the heavyweight 3D canvas, so both tooltips
        // and popup menus are forced to heavyweight windows.
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);
        manikinCheck = new ManikinValidator();
        timer = new LoadTimer();
        initDatabase();
        ToolFrame.registerModelLoaders();
    }

    /**
     * Picks the backend from the preferences. The local branch points DB_HOME_PROPERTY at a hidden
     * folder under the user's home before fetching the singleton and initializing it over HTTP
     * protocol settings; the HTTP branch also builds a cache handler that wraps the same database
     * object and the preference handler.
     */
    public final void initDatabase() {
        if (prefs.useLocalFilesystem()) {
            // Initialize for the local file system.
            System.setProperty("DB_HOME_PROPERTY", System.getProperty("user.home") + "/.create4");
            modelDatabase = DBModelDatabase.getInstance();
            modelBankCacheHandler = null;
            ((DBModelDatabase) modelDatabase).init("CREATE", null, ModelDatabaseProtocol.HTTP);
        } else {
            modelDatabase = new HttpModelDatabase();
            // Create cache handler
            modelBankCacheHandler = new HttpModelDatabaseCacheHandler(modelDatabase, UserPreferences.getPrefs().getPropertyHandler());
        }
    }

    /**
     * Initializes the menus, toolbars, viewer and panels of the frame.
     */
    protected final void initComponents() {
        // Default closing is disabled so that closing can go through doExit and its
        // unsaved-changes prompt.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        frameSizeHandler = new FrameSizeHandler(this, prefs, Server.Tool.ModelBankTool);
        frameSizeHandler.applyUserPreferences();
        getContentPane().addComponentListener(new ResizeComponentListener());
        // initMenu must run before the toolbar and viewer code below, because it creates
        // gridAction and the menu items that initViewerToolbar and initViewerState use.
        initMenu();

        HostPlatform.setFrameIcons(this, new String[]{"no/zenriro/hvrc/create/modelbank/images/modelbanktool16.gif",
            "no/zenriro/hvrc/create/modelbank/images/modelbanktool32.gif",
            "no/zenriro/hvrc/create/modelbank/images/modelbanktool128.png"});
        initSystemNotifications("no/zenriro/hvrc/create/modelbank/images/modelbanktool32.gif");
        
        getContentPane().setLayout(new BorderLayout());
        // Builds toolbar3d, which is placed above the viewer further down.
        initViewerToolbar();
        commentsPanel = new CommentsPanel();
        commentsPanel.setOwner(this);
        commentsPanel.setLayout(new BorderLayout());
        // Re-evaluates the z-is-up tag whenever the user edits tags; clear() turns these
        // notifications off while it empties the panel.
        commentsPanel.addTagChangeListener(() -> {
            if (CREATEVersion.DEBUG) {
                System.out.println("MBT: MainFrame: Tag change detected, updating zUp state");
            }
            checkIfZup();
        });
        
        modelInfoDialog = new MBExpertInfoDialog(this);
        modelInfoDialog.setVisible(false);
        // Command 12001 from the info dialog unchecks both info toggles and stops later loads from
        // fetching info.
        modelInfoDialog.addListener((MBExpertInfoDialogEvent event) -> {
            if (event != null && event.getCommand() == 12001) {
                modelInfoMenuItem.setSelected(false);
                infoButton.setSelected(false);
                loadInfoAndResources = false;
            }
        });

        // Model Bank TitledPanel
        modelBank = new MBTModelBankPanel(this, modelDatabase);
        modelBank.setEnabled(true);
        modelBankTitledPane = new TitledPanel(bundle.getString("Catalog"), modelBank);

        // Catalog width fits three large or four small icons plus 25 pixels; for example, a large
        // icon width of 64 gives 64 * 3 + 25 = 217. smallIcons has already been read from the
        // preferences by initMenu.
        int width = (IconPanel.getLargeIconWidth() * 3) + 25;
        if (smallIcons) {
            width = (IconPanel.getSmallIconWidth() * 4) + 25;
        }
        modelBankTitledPane.setPreferredSize(new Dimension(width, 768));
        modelBankTitledPane.getContentPanel().setLayout(new BorderLayout());

        viewer = new ModelBankClientViewer();
        viewer.setBackgroundImage("no/zenriro/hvrc/create/modelbank/ui/images/bgPicture.jpg");
        // The grid action and grid dialog can only be wired once the viewer exists, since both
        // take the viewer's grid.
        gridAction.setGrid(viewer.getGrid());
        gridUIDialog = new GridUIDialog(this, true, viewer.getGrid());
        gridUIDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        gridUIDialog.getGridUI().setDistanceAdjustmentEnabled(false);
        gridButton.addActionListener((event) -> {
            showGrid(gridButton.isSelected());
        });
        
        // Save the grid color to the preferences when the OK button is pressed,
        // before the OK button's own listeners are run
        ActionListener[] actionListeners = gridUIDialog.getGridUI().getOKButton().getActionListeners();
        Arrays.stream(actionListeners).forEach(listener -> gridUIDialog.getGridUI().getOKButton().removeActionListener(listener));
        gridUIDialog.getGridUI().getOKButton().addActionListener((event) -> {
            if (gridUIDialog.getGridUI().getGrid() != null) {
                // The colour is rebuilt as a java.awt.Color from the grid's three float components
                // and the preferences file is written at once.
                UserPreferences.getPrefs().setColourProperty("create.grid.color", new java.awt.Color(gridUIDialog.getGridUI().getGrid().getGridColor()[0], gridUIDialog.getGridUI().getGrid().getGridColor()[1], gridUIDialog.getGridUI().getGrid().getGridColor()[2]));
                UserPreferences.getPrefs().savePreferencesFile();
            }
        });
        Arrays.stream(actionListeners).forEach(listener -> gridUIDialog.getGridUI().getOKButton().addActionListener(listener));

        // Set background
        Color background;
        // With the background option off the viewer uses plain white; the saved colour is used
        // only when it is on, the same rule as showBackground.
        boolean showingBackgroundImage = ColorSelector.getShowBackground(prefs);
        if (!showingBackgroundImage) {
            background = Color.white;
        } else {
            background = ColorSelector.getBackgroundColor(prefs);
        }
        useBackgroundColor(background);

        showBackgroundMenuItem.setSelected(showingBackgroundImage);
        BorderLayout borderLayout = new BorderLayout();
        JPanel viewerPanel = new JPanel();
        viewerPanel.setLayout(borderLayout);

        viewerPanel.add(viewer, BorderLayout.CENTER);
        viewerPanel.add(toolbar3d, BorderLayout.NORTH);

        commentsTitledPanel = new TitledPanel(bundle.getString("Details"), commentsPanel);
        commentsTitledPanel.setBorder(new BevelBorder(BevelBorder.LOWERED));
        commentsTitledPanel.setVisible(false);

        // Resize weight 1 gives all extra width to the viewer side, and the divider is disabled so
        // the user cannot drag it.
        divideHorizontalSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, viewerPanel, commentsTitledPanel);
        divideHorizontalSplitPane.setDividerSize(2);
        divideHorizontalSplitPane.setEnabled(false);
        divideHorizontalSplitPane.setContinuousLayout(false);
        divideHorizontalSplitPane.setOneTouchExpandable(false);
        divideHorizontalSplitPane.setResizeWeight(1);
        divideHorizontalSplitPane.setDoubleBuffered(true);
        divideHorizontalSplitPane.resetToPreferredSizes();
        divideHorizontalSplitPane.revalidate();
        divideHorizontalSplitPane.setBorder(new EmptyBorder(0, 0, 0, 0));

        // ModelBank panel
        JPanel modelBankComposite = new JPanel();
        modelBankComposite.setLayout(new BorderLayout());
        modelBankComposite.setBorder(new BevelBorder(BevelBorder.LOWERED));
        modelBankComposite.add(modelBankTitledPane, BorderLayout.CENTER);

        // Add subcomponents to central panel
        getContentPane().add(modelBankComposite, BorderLayout.WEST);
        getContentPane().add(divideHorizontalSplitPane, BorderLayout.CENTER);

        // Saved toggles are replayed only now, after the viewer, toolbar and menu items all exist.
        initViewerState();

        // When logged in, resetGUI builds the catalog and enables menus; otherwise only the title
        // shows the logged-out state and the menus keep the disabled defaults from initMenu.
        if (modelDatabase.isLoggedIn()) {
            resetGUI();
        } else {
            updateWindowTitle();
        }
        
        dtListener = new DTListener();
        // Drops on the 3D canvas are handled by DTListener, and only copy actions are accepted.
        dropTarget = new DropTarget(viewer.getSimpleView().getCanvas3D(), acceptableDNDActions, dtListener, true);
        viewer.getSimpleView().getCanvas3D().setEnabled(true);
        viewer.getSimpleView().getCanvas3D().setDropTarget(dropTarget);

        // Model Tag Editor
        tagPanel = new TagPanel(modelBank, ModelTags.getTags());
        tagPanel.getModelBank().smallIcons(smallIcons);
        tagPanel.getModelBank().iconText(iconText);
        // After a tag edit the details of the shown bank model are reloaded from the server, so
        // the details panel matches the stored tags.
        tagPanel.addTagsChangedListener(() -> {
            if (loadedModel != null) {
                updateCommentsPanel();
            }
        });
        
        tagPanel.addModelIconListener(this);
        // Modal, and its close box goes through the confirmation below instead of closing
        // directly.
        tagEditor = new JDialog(this, ModelBankI18N.get("Model_Tag_Editor"), true);
        tagEditor.setContentPane(tagPanel.getPanel());
        tagEditor.pack();
        tagEditor.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        tagEditor.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                log.log(Level.FINE, "Window closing");
                // The question is asked only when the user has something selected; No or closing
                // the prompt keeps the editor open, because any answer other than Yes returns.
                if (tagPanel.hasUserSelection()) {
                    // Show confirmation dialog when the user might loose changes
                    if (JOptionPane.showConfirmDialog(tagEditor,
                            ModelBankI18N.get("Closing_this_window_will_clear_all_selected_Models_and_Tags") + ".\n\n" 
                            + ModelBankI18N.get("Are_you_sure_you_want_to_close_the_Model_Tag_Editor") + "?",
                            ModelBankI18N.get("Confirmation_Request"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)
                            != JOptionPane.YES_OPTION) {
                            return;
                    }
                }
                // Hide the window
                tagEditor.setVisible(false);
            }
        });
    }

    /**
     * Creates every 3D toolbar button disabled; setViewControlsEnabled and
     * setModelInfoButtonsEnabled turn them on once a model loads. Each toggle copies its state to
     * its View or Window menu twin so both show the same selection.
     */
    private void initViewerToolbar() {
        // 3D viewer toolbar
        studyButton = ButtonFactory.getToggleButton(null, bundle.getString("Study_model"), STUDY_ICON);
        studyButton.setSelected(false);
        studyButton.setEnabled(false);
        // Selected means mouse examination; examineMode stores the inverse as the autorotate
        // preference.
        studyButton.addActionListener((event) -> {
            examineMode(studyButton.isSelected());
        });

        dimensionsButton = ButtonFactory.getToggleButton(null, bundle.getString("Show_dimensions"), DIMENSIONS_ICON);
        dimensionsButton.setSelected(false);
        dimensionsButton.setEnabled(false);
        dimensionsButton.addActionListener((event) -> {
            boolean showDimensions = dimensionsButton.isSelected();
            showDimensionsViewMenuItem.setSelected(showDimensions);
            showDimensions(showDimensions);
        });

        gridButton = new GridButton(gridAction);
        gridButton.setText(""); // Show the icon only
        gridButton.setEnabled(false);
        gridButton.setFocusable(false);
        
        csButton = ButtonFactory.getToggleButton(null, bundle.getString("Show_coordinate_system"), COORDINATES_ICON);
        csButton.setSelected(false);
        csButton.setEnabled(false);
        csButton.addActionListener((event) -> {
            boolean showAxes = csButton.isSelected();
            showOriginViewMenuItem.setSelected(showAxes);
            showAxes(showAxes);
        });

        infoButton = ButtonFactory.getToggleButton(null, bundle.getString("Model_Info..."), INFO_ICON);
        infoButton.setSelected(false);
        infoButton.setEnabled(false);
        infoButton.addActionListener((event) -> {
            modelInfoMenuItem.setSelected(infoButton.isSelected());
            showModelInfo();
        });

        detailsButton = ButtonFactory.getToggleButton(null, bundle.getString("Details"), DETAILS_ICON);
        detailsButton.setSelected(false);
        detailsButton.setEnabled(false);
        detailsButton.addActionListener((event) -> {
            showModelDetails();
        });
        
        // A toggle button for visibility of snap boxes,
        // is shown when the loaded model contains snap objects
        snapBoxButton = new SnapBoxVisibilityToggleButton();
        // Visibility of snap boxes comes from and is saved to its own preference; updateSnapObjGUI
        // shows the button only when the loaded model has snap objects.
        snapBoxButton.setSelected(prefs.getBooleanProperty("create.showSnapBoxes"));
        snapBoxButton.setVisible(false);
        snapBoxButton.addActionListener((event) -> {
            boolean visible = snapBoxButton.isSelected();
            setSnapBoxesVisible(visible);
            prefs.setBooleanPropertyAndSave("create.showSnapBoxes", visible);
        });

        // Creates the structure overview button and its dialog, which are configured just below.
        initStructureOverview();
        modelStructureOverviewButton.setToolTipText(bundle.getString("Show_room_configuration"));
        modelStructureOverviewButton.setVisible(false);
        modelStructureOverviewButton.setFocusable(false);
        modelStructureOverviewButton.setEnabled(true);

        toolbar3d = new JToolBar();
        toolbar3d.setMargin(new Insets(2, 2, 2, 2));
        toolbar3d.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 2));
        toolbar3d.putClientProperty("JToolBar.isRollover", Boolean.FALSE);
        toolbar3d.setFloatable(false);

        // Set order and separators
        toolbar3d.add(studyButton);
        toolbar3d.addSeparator();
        toolbar3d.add(dimensionsButton);
        toolbar3d.add(gridButton);
        toolbar3d.add(csButton);
        toolbar3d.addSeparator();
        toolbar3d.add(infoButton);
        toolbar3d.add(detailsButton);
        toolbar3d.addSeparator();
        toolbar3d.add(snapBoxButton);
        toolbar3d.add(modelStructureOverviewButton);
    }

    /**
     * Replays saved viewer preferences through the same helpers the buttons call. Autorotate is
     * stored inverted, so a false value selects the study button and turns on mouse rotation; each
     * helper writes its preference back unchanged.
     */
    private void initViewerState() {
        if (!prefs.getBooleanProperty("create.mbt.autorotate")) {
            studyButton.setSelected(true);
            // Set examine mode
            examineMode(true);
        }
        // The grid branch sets the viewer grid directly, because showGrid itself only saves the
        // preference.
        if (prefs.getBooleanProperty("create.mbt.grid")) {
            gridButton.setSelected(true);
            viewer.setGridVisible(true);
            showGridMenuItem.setSelected(true);
            showGrid(true);
        }
        if (prefs.getBooleanProperty("create.mbt.dimensions")) {
            dimensionsButton.setSelected(true);
            showDimensionsViewMenuItem.setSelected(true);
            showDimensions(true);
        }
        if (prefs.getBooleanProperty("create.mbt.axes")) {
            csButton.setSelected(true);
            showOriginViewMenuItem.setSelected(true);
            showAxes(true);
        }
        if (prefs.getBooleanProperty("create.mbt.details")) {
            detailsButton.setSelected(true);
            showModelDetails(true);
        }
    }

    /**
     * Builds the File, Edit, View, Window and help menus. Items that need a login, a loaded model
     * or a selection start disabled and are enabled by resetGUI, updateMBMenuStates,
     * openLocalModel or setModelBankListenerEvent; icon size and icon text are read from the
     * preferences here, before initComponents uses them.
     */
    private void initMenu() {
        // File menu
        fileMenu = new JMenu(bundle.getString("File"));
        openMenuItem = new JMenuItem(bundle.getString("Open..."));
        openMenuItem.setEnabled(false);
        openMenuItem.addActionListener((event) -> {
            openModel();
        });

        importImageMenuItem = new JMenuItem(bundle.getString("Import_Image..."));
        importImageMenuItem.setEnabled(false);
        importImageMenuItem.addActionListener((event) -> {
            importImage();
        });

        importModelMenuItem = new JMenuItem(bundle.getString("Import_Model..."));
        importModelMenuItem.setEnabled(false);
        importModelMenuItem.addActionListener((event) -> {
            importModel();
        });

        saveMenuItem = new JMenuItem(bundle.getString("Save"));
        saveMenuItem.setEnabled(false);
        saveMenuItem.addActionListener((event) -> {
            saveModel();
        });

        exportModelMenuItem = new JMenuItem(bundle.getString("Export_Model..."));
        exportModelMenuItem.setEnabled(false);
        exportModelMenuItem.addActionListener((event) -> {
            exportModel();
        });

        export2DGraphicMenuItem = new JMenuItem(bundle.getString("Export_2D_Graphic..."));
        export2DGraphicMenuItem.setEnabled(false);
        export2DGraphicMenuItem.addActionListener((event) -> {
            export2DGraphic();
        });

        installPackageMenuItem = new JMenuItem(bundle.getString("Install_Package..."));
        installPackageMenuItem.setEnabled(false);
        installPackageMenuItem.addActionListener((event) -> {
            installPackage();
        });

        pageSetupMenuItem = new JMenuItem(bundle.getString("Page_Setup..."));
        pageSetupMenuItem.addActionListener((event) -> {
            PrintUtilities.pageSetup();
        });
        printMenuItem = new JMenuItem(bundle.getString("Print.."));
        printMenuItem.addActionListener((event) -> {
            doPrint();
        });
        quitMenuItem = new JMenuItem(bundle.getString("Exit"));
        quitMenuItem.addActionListener((event) -> {
            doExit();
        });

        fileMenu.add(openMenuItem);
        fileMenu.add(new JSeparator());
        fileMenu.add(saveMenuItem);
        fileMenu.add(new JSeparator());
        fileMenu.add(importImageMenuItem);
        fileMenu.add(importModelMenuItem);
        fileMenu.add(exportModelMenuItem);
        fileMenu.add(export2DGraphicMenuItem);
        fileMenu.add(new JSeparator());
        fileMenu.add(installPackageMenuItem);
        fileMenu.add(new JSeparator());
        fileMenu.add(pageSetupMenuItem);
        fileMenu.add(printMenuItem);

        if (!HostPlatform.isMacOSX()) {
            fileMenu.add(new JSeparator());
            fileMenu.add(quitMenuItem);
        }
        mainMenubar.add(fileMenu);

        // Edit menu
        editMenu = new JMenu(bundle.getString("Edit"));
        menuEditSetPassword = new JMenuItem(bundle.getString("Set_Password..."));
        menuEditSetPassword.addActionListener((event) -> {
            menuEditSetPasswordActionPerformed();
        });

        preferencesMenuItem = new JMenuItem(bundle.getString("Preferences..."));
        preferencesMenuItem.addActionListener(this::menuEditPreferencesActionPerformed);

        addCategoryMenuItem = new JMenuItem(bundle.getString("Add_Category..."));
        addCategoryMenuItem.setEnabled(false);
        // Each catalog edit refreshes the tag editor's copy of the tree so the two views agree.
        addCategoryMenuItem.addActionListener((event) -> {
            modelBank.addCategory();
            tagPanel.updateMBTree(modelBank.getModelBankTree().getTreeString());
        });
        renameCategoryMenuItem = new JMenuItem(bundle.getString("Rename_Category..."));
        renameCategoryMenuItem.setEnabled(false);
        renameCategoryMenuItem.addActionListener((event) -> {
            modelBank.renameCategory();
            tagPanel.updateMBTree(modelBank.getModelBankTree().getTreeString());
        });
        deleteCategoryMenuItem = new JMenuItem(bundle.getString("Delete_Category"));
        deleteCategoryMenuItem.setEnabled(false);
        deleteCategoryMenuItem.addActionListener((event) -> {
            modelBank.deleteCategory();
            tagPanel.updateMBTree(modelBank.getModelBankTree().getTreeString());
        });
        deleteItemMenuItem = new JMenuItem(bundle.getString("Delete_Item"));
        deleteItemMenuItem.setEnabled(false);
        deleteItemMenuItem.addActionListener((event) -> {
            deleteModel();
            tagPanel.updateMBTree(modelBank.getModelBankTree().getTreeString());
        });
        cutItemMenuItem = new JMenuItem(bundle.getString("Cut_Item"));
        cutItemMenuItem.setEnabled(false);
        // Cut only records the loaded model on the catalog clipboard through cutModel and enables
        // Paste.
        cutItemMenuItem.addActionListener((event) -> {
            if (loadedModel != null) {
                cutModel(loadedModel);
            }
        });
        cutCategoryMenuItem = new JMenuItem(bundle.getString("Cut_Category"));
        cutCategoryMenuItem.setEnabled(false);
        cutCategoryMenuItem.addActionListener((event) -> {
            if (loadedModel != null) {
                modelBank.cutCategory();
            }
        });
        pasteMenuItem = new JMenuItem(bundle.getString("Paste"));
        pasteMenuItem.setEnabled(false);
        pasteMenuItem.addActionListener((event) -> {
            // Paste is disabled again after a successful paste, so one cut allows one paste.
            if (modelBank.pasteInSelectedCategory()) {
                pasteMenuItem.setEnabled(false);
                tagPanel.updateMBTree(modelBank.getModelBankTree().getTreeString());
            }
        });

        editMenu.add(addCategoryMenuItem);
        editMenu.add(new JSeparator());
        editMenu.add(cutItemMenuItem);
        editMenu.add(cutCategoryMenuItem);
        editMenu.add(pasteMenuItem);
        editMenu.add(new JSeparator());
        editMenu.add(renameCategoryMenuItem);
        editMenu.add(deleteCategoryMenuItem);
        editMenu.add(deleteItemMenuItem);
        editMenu.add(new JSeparator());
        editMenu.add(menuEditSetPassword);

        // Do NOT add Preferences menu item on Mac OS X
        if (!HostPlatform.isMacOSX()) {
            editMenu.add(preferencesMenuItem);
        }

        mainMenubar.add(editMenu);

        // View menu
        viewMenu = new JMenu(bundle.getString("View"));
        reloadMBMenuItem = new JMenuItem(bundle.getString("Reload_Model_Bank"));
        reloadMBMenuItem.setEnabled(false);
        reloadMBMenuItem.addActionListener((event) -> {
            // The reload runs after the current menu event has finished.
            SwingUtilities.invokeLater(() -> {
                reloadModelBank();
            });
        });

        smallIconsMenuItem = new JRadioButtonMenuItem(bundle.getString("Small_Icons"));
        smallIconsMenuItem.addActionListener((event) -> {
            smallIcons(true);
        });
        largeIconsMenuItem = new JRadioButtonMenuItem(bundle.getString("Large_Icons"));
        largeIconsMenuItem.addActionListener((event) -> {
            smallIcons(false);
        });

        ButtonGroup group = new ButtonGroup();
        group.add(smallIconsMenuItem);
        group.add(largeIconsMenuItem);

        // The small and large radio pair shows the saved setting; choosing one calls smallIcons,
        // which saves it.
        smallIcons = prefs.getBooleanProperty("create.mbt.smallIcons");
        smallIconsMenuItem.setSelected(smallIcons);
        largeIconsMenuItem.setSelected(!smallIcons);

        iconTextMenuItem = new JCheckBoxMenuItem(bundle.getString("Icon_Text"));
        iconTextMenuItem.addActionListener((event) -> {
            iconText(iconTextMenuItem.isSelected());
        });

        iconText = prefs.getBooleanProperty("create.mbt.iconText");
        iconTextMenuItem.setSelected(iconText);

        wireframeViewMenuItem = new JCheckBoxMenuItem(bundle.getString("Wireframe_View"));
        wireframeViewMenuItem.setEnabled(true);
        wireframeViewMenuItem.addActionListener((event) -> {
            wireframeView(wireframeViewMenuItem.isSelected());
        });

        showDimensionsViewMenuItem = new JCheckBoxMenuItem(bundle.getString("Show_Dimensions"));
        showDimensionsViewMenuItem.setEnabled(false);
        showDimensionsViewMenuItem.addActionListener((event) -> {
            dimensionsButton.setSelected(showDimensionsViewMenuItem.isSelected());
            showDimensions(showDimensionsViewMenuItem.isSelected());
        });

        showOriginViewMenuItem = new JCheckBoxMenuItem(bundle.getString("Show_Coordinate_System"));
        showOriginViewMenuItem.setEnabled(false);
        showOriginViewMenuItem.addActionListener((event) -> {
            csButton.setSelected(showOriginViewMenuItem.isSelected());
            showAxes(showOriginViewMenuItem.isSelected());
        });

        showBackgroundMenuItem = new JCheckBoxMenuItem(bundle.getString("Show_Background"));
        showBackgroundMenuItem.setEnabled(true);
        showBackgroundMenuItem.addActionListener((event) -> {
            showBackground(showBackgroundMenuItem.isSelected());
        });
        colorMenuItem = new JMenuItem(bundle.getString("Set_Background_Color"));
        colorMenuItem.setEnabled(true);
        colorMenuItem.addActionListener((event) -> {
            selectBackgroundColor();
        });
        // gridAction is built here, before initViewerToolbar needs it for the grid button.
        gridAction = new GridAction();
        showGridMenuItem = new GridMenuItem(gridAction);
        // Remove icon to align items the same way as other View menu entries
        showGridMenuItem.setIcon(null);
        gridOptionsMenuItem = new JMenuItem(bundle.getString("Grid_Options..."));
        gridOptionsMenuItem.addActionListener((event) -> {
            gridUIDialog.setLocationRelativeTo(this);
            gridUIDialog.setVisible(true);
        });

        viewMenu.add(reloadMBMenuItem);
        viewMenu.addSeparator();
        viewMenu.add(smallIconsMenuItem);
        viewMenu.add(largeIconsMenuItem);
        viewMenu.addSeparator();
        viewMenu.add(iconTextMenuItem);
        viewMenu.addSeparator();
        viewMenu.add(wireframeViewMenuItem);
        viewMenu.addSeparator();
        viewMenu.add(showOriginViewMenuItem);
        viewMenu.add(showDimensionsViewMenuItem);
        viewMenu.addSeparator();
        viewMenu.add(showBackgroundMenuItem);
        viewMenu.add(colorMenuItem);
        viewMenu.addSeparator();
        viewMenu.add(showGridMenuItem);
        viewMenu.add(gridOptionsMenuItem);
        mainMenubar.add(viewMenu);

        // Window menu
        windowMenu = new JMenu(bundle.getString("Window"));
        modelInfoMenuItem = new JCheckBoxMenuItem(bundle.getString("Model_Info..."));
        modelInfoMenuItem.setEnabled(false);
        modelInfoMenuItem.addActionListener((event) -> {
            infoButton.setSelected(modelInfoMenuItem.isSelected());
            showModelInfo();
        });
        
        objectTagEditor = new JMenuItem(ModelBankI18N.get("Model_Tag_Editor"));
        objectTagEditor.setEnabled(false);
        objectTagEditor.addActionListener((event) -> {
            showTagEditor();
        });
        
        windowMenu.add(modelInfoMenuItem);
        windowMenu.add(objectTagEditor);
        mainMenubar.add(windowMenu);

        initCommonHelpMenu();
        mainMenubar.add(menuHelp);

        setJMenuBar(mainMenubar);

        // Shortcuts use the platform menu key, Command on Mac OS X and Control elsewhere; adding
        // Shift to O imports and adding Shift to S exports.
        int menuShortcutKeyMaskEx = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        KeyStroke addCategory = KeyStroke.getKeyStroke(KeyEvent.VK_N, menuShortcutKeyMaskEx);
        KeyStroke open = KeyStroke.getKeyStroke(KeyEvent.VK_O, menuShortcutKeyMaskEx);
        KeyStroke importModel = KeyStroke.getKeyStroke(KeyEvent.VK_O, menuShortcutKeyMaskEx | java.awt.event.InputEvent.SHIFT_DOWN_MASK);
        KeyStroke save = KeyStroke.getKeyStroke(KeyEvent.VK_S, menuShortcutKeyMaskEx);
        // Use Shift+S to export
        KeyStroke export = KeyStroke.getKeyStroke(KeyEvent.VK_S, menuShortcutKeyMaskEx | java.awt.event.InputEvent.SHIFT_DOWN_MASK);
        KeyStroke print = KeyStroke.getKeyStroke(KeyEvent.VK_P, menuShortcutKeyMaskEx);
        KeyStroke quit = KeyStroke.getKeyStroke(KeyEvent.VK_Q, menuShortcutKeyMaskEx);
        KeyStroke cutItem = KeyStroke.getKeyStroke(KeyEvent.VK_X, menuShortcutKeyMaskEx);
        KeyStroke paste = KeyStroke.getKeyStroke(KeyEvent.VK_V, menuShortcutKeyMaskEx);
        KeyStroke modelInfo = KeyStroke.getKeyStroke(KeyEvent.VK_I, menuShortcutKeyMaskEx);
        KeyStroke prefs = KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, menuShortcutKeyMaskEx);

        addCategoryMenuItem.setAccelerator(addCategory);
        openMenuItem.setAccelerator(open);
        saveMenuItem.setAccelerator(save);
        importModelMenuItem.setAccelerator(importModel);
        exportModelMenuItem.setAccelerator(export);
        modelInfoMenuItem.setAccelerator(modelInfo);
        printMenuItem.setAccelerator(print);
        quitMenuItem.setAccelerator(quit);
        preferencesMenuItem.setAccelerator(prefs);
        pasteMenuItem.setAccelerator(paste);
        cutItemMenuItem.setAccelerator(cutItem);
        
        // Register the desktop application to gain additional Mac OS X functionality
        if (Desktop.isDesktopSupported()) {
            // DesktopAdapter is registered only when java.awt.Desktop is supported on this
            // platform.
            DesktopAdapter.registerDesktopApplication(this);
        }
    }

    /**
     * Builds the title from the loaded state. A bank model uses its name; a local unsaved model
     * uses its file name and sets Window.documentModified, which the Mac OS X look and feel shows
     * as an edited mark; nothing loaded gives an empty name. With the local database the name
     * appears only for a bank model, while with the server the title reads tool title, then user
     * at host in parentheses, then the name.
     */
    protected void updateWindowTitle() {
        String modelName;
        if (loadedModel != null) {
            modelName = loadedModel.getName();
            getRootPane().putClientProperty("Window.documentModified", false);
        } else if (localModelFilePath == null) {
            modelName = "";
            getRootPane().putClientProperty("Window.documentModified", false);
        } else {
            getRootPane().putClientProperty("Window.documentModified", true);
            modelName = FileUtils.getName(localModelFilePath);
        }
        if (prefs.useLocalFilesystem()) {
            if (loadedModel == null) {
                setTitle(bundle.getString("Model_Bank_Tool"));
            } else {
                setTitle(bundle.getString("Model_Bank_Tool:") + " " + modelName);
            }
        } else {
            if (!modelDatabase.isLoggedIn()) {
                setTitle(bundle.getString("Model_Bank_Tool:_(not_logged_in)"));
                modelInfoDialog.setTitle(bundle.getString("Model_Info:"));
            } else {
                setTitle(bundle.getString("Model_Bank_Tool:")
                        + " (" + modelDatabase.getUsername() + " @ " + modelDatabase.getHost() + ") "
                        + modelName);
                modelInfoDialog.setTitle(bundle.getString("Model_Info:") + ": " + modelName);
            }
        }
    }

    /**
     * A password change needs a login; the dialog is created here with this frame and the
     * preferences and no reference is kept.
     */
    private void menuEditSetPasswordActionPerformed() {
        if (modelDatabase.isLoggedIn()) {
            new SetPasswordDialog(this, prefs, true);
        } else {
            showWarning(
                    bundle.getString("You_must_log_onto_a_server_before_you_can_change_your_password"),
                    bundle.getString("Set_Password_Denied"));
        }
    }

    /**
     * Enables the view toggles that only make sense with a model in the scene; info and details
     * buttons are switched separately by setModelInfoButtonsEnabled.
     */
    private void setViewControlsEnabled(boolean enabled) {
        studyButton.setEnabled(enabled);
        csButton.setEnabled(enabled);
        gridButton.setEnabled(enabled);
        dimensionsButton.setEnabled(enabled);
        showDimensionsViewMenuItem.setEnabled(enabled);
        showOriginViewMenuItem.setEnabled(enabled);
    }

    /**
     * Returns the frame to an empty scene. Resetting localModelFilePath also marks the work as
     * saved, so callers ask about unsaved models before calling this; it unmarks the highlighted
     * catalog icon, hides snap-box and structure controls, clears viewer, info dialog and details,
     * and refreshes the title, while type, organizedModelDir and the lazy-load flags are left
     * unchanged.
     */
    private void clear() {
        if (localModelFilePath != null) {
            saveMenuItem.setEnabled(false);
            localModelFilePath = null;
            modelIsSaved = true;
        }
        if (loadedModel != null) {
            deleteItemMenuItem.setEnabled(false);
            cutItemMenuItem.setEnabled(false);
            exportModelMenuItem.setEnabled(false);
            if (modelBank.getLastObjectMarkedAsLoaded() != null) {
                modelBank.getLastObjectMarkedAsLoaded().setLoaded(false);
            }
            loadedModel = null;
            loadedDetails = null;
        }
        setViewControlsEnabled(false);
        setModelInfoButtonsEnabled(false);
        export2DGraphicMenuItem.setEnabled(false);
        if (snapBoxButton.isVisible()) {
            snapBoxButton.setVisible(false);
        }
        if (modelStructureOverviewButton.isVisible()) {
            modelStructureOverviewButton.setVisible(false);
        }
        if (modelStructureOverview.isVisible()) {
            modelStructureOverview.setVisible(false);
        }
        if (viewer != null) {
            viewer.clear();
        }
        if (modelInfoDialog != null) {
            modelInfoDialog.clear();
        }
        // Tag-change notifications are off while clearing so the z-is-up listener does not run
        // against an empty panel.
        if (commentsPanel != null) {
            commentsPanel.setTagChangeNotificationsEnabled(false);
            commentsPanel.clear();
            commentsPanel.setTagChangeNotificationsEnabled(true);
        }
        updateWindowTitle();
    }

    /**
     * Opens the given local file as a normal model.
     *
     * @param file the model file to open
     */
    protected void doOpen(File file) {
        // Opens a file handed in from outside as a normal model, offering first to save changed
        // details; unlike openLocalModel() it does not ask about an unsaved local model.
        if (type != null) {
            oldType = type;
        }
        type = "normal";
        if (loadedDetails != null) {
            if (detailsChanged()) {
                showSaveDetailsConfirmationDialog();
            }
        }
        openLocalModel(file, false);
    }

    /**
     * Same prompt sequence as doOpen, then converts the given file through importModel(File).
     */
    protected void doImportModel(File importedModelFile) {
        if (type != null) {
            oldType = type;
        }
        type = "normal";
        if (loadedDetails != null) {
            if (detailsChanged()) {
                showSaveDetailsConfirmationDialog();
            }
        }       
        importModel(importedModelFile);
    }
    
    /**
     * Open a local model.
     */
    protected void openModel() {
        // Asks for the model type, mapping R to room, M to manikin and anything else to normal,
        // then shows the file chooser; cancelling the type dialog leaves type unchanged.
        if (type != null) {
            oldType = type;
        }
        SelectModelTypeDialog dialog = new SelectModelTypeDialog(this, true);
        dialog.setVisible(true);
        if (dialog.getModelType() != null) {
            if (dialog.getModelType().equalsIgnoreCase(String.valueOf('R'))) {
                type = "room";
            } else if (dialog.getModelType().equalsIgnoreCase(String.valueOf('M'))) {
                type = "manikin";
            } else {
                type = "normal";
            }
            imageName = null;
            openLocalModel();
        } else {
            return;
        }
    }

    /**
     * Copies the loaded bank model's files into a subfolder named after its id under the chosen
     * folder; for example, choosing /tmp for id chair writes to /tmp/chair. The overwrite question
     * is asked only when chair.wrl already exists there.
     */
    final protected void exportModel() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(bundle.getString("Select_Folder"));
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int option;
        // On Mac OS X with the cross-platform look and feel a dialog with a custom Select button
        // is used instead of the open dialog.
        if (HostPlatform.isMacOSX() && HostPlatform.isCrossPlatformLookAndFeel()) {
            option = chooser.showDialog(this, bundle.getString("Select"));
        } else {
            option = chooser.showOpenDialog(this);
        }
        if (option != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File outDir = chooser.getSelectedFile();
        File separateModelDir = new File(outDir, loadedModel.getId());
        boolean created = true;
        if (!separateModelDir.exists()) {
            // Catch SecurityException
            try {
                created = separateModelDir.mkdir();
            } catch (Exception ex) {
                System.err.println("MBT: MainFrame: exportModel(): mkdir failed");
                ex.printStackTrace();
            }
        } else {
            // Check if a model by the same name already exists in this folder
            File mFile = new File(separateModelDir, loadedModel.getId() + ".wrl");
            if (mFile.exists()) {
                if (JOptionPane.showConfirmDialog(this,
                        bundle.getString("A_model_with_the_same_name_already_exists_in_this_folder.") + "\n"
                        + bundle.getString("Do_you_want_to_overwrite_the_existing_model?"),
                        bundle.getString("Model_exists"), JOptionPane.YES_NO_OPTION)
                        != JOptionPane.YES_OPTION) {
                    return;
                }
            }
        }
        // created is reused as the export result, so one error message covers both a failed mkdir
        // and a failed export.
        if (created) {
            created = modelDatabase.exportModel(loadedModel.getPath(), null, separateModelDir);
        }
        if (!created) {
            showError(
                    bundle.getString("An_error_occured_trying_to_export_model_files") + "\n"
                    + bundle.getString("from_the_model_bank_server."),
                    bundle.getString("Export_model_files_ERROR!"));
        }
    }

    /**
     * The installer is created on first use and reused; packages go into the library selected in
     * the catalog, and the tree is refreshed only when installation reports success.
     */
    private void installPackage() {
        if (packageInstaller == null) {
            packageInstaller = new PackageInstaller(this);
        }
        if (packageInstaller.installPackage(modelDatabase, modelBank.getSelectedLibrary())) {
            modelBank.updateTree();
        }
    }
    
    /**
     * Installs a given archive into the selected library, sharing the lazily created installer
     * with the menu action.
     */
    protected void installPackage(File zipArchive) {
        if (packageInstaller == null) {
            packageInstaller = new PackageInstaller(this);
        }
        if (packageInstaller.installPackage(modelDatabase, modelBank.getSelectedLibrary(), zipArchive)) {
            modelBank.updateTree();
        }
    }

    /**
     * Save model to database. Call to update if a model has been modified. Otherwise consider using commitComments() to update model comments.
     */
    private void saveModel() {
        // Without a local model path the bank model is not uploaded again; only its edited details
        // are written.
        if (localModelFilePath == null) {
            commitComments();
            return;
        }

        // okToUpload was set by openLocalModel from the model and resource file names.
        if (!okToUpload) {
            showError(
                    bundle.getString("The_VRML_file_or_some_of_the_resource_files_have_white_spaces_or_illegal_non_english_letters_or_numbers_in_it.") + "\n"
                    + bundle.getString("Please_change_filenames_and_update_the_VRML_file_before_you_try_to_upload_it_again."),
                    bundle.getString("Error_in_filename(s)"));
            return;
        }

        if (viewer.getBoundingBox() == null) {
            showError(
                    bundle.getString("A_locally_placed_model_has_to_be_loaded."),
                    bundle.getString("Error"));
            return;
        }

        if (!confirmModelDimensions()) {
            return;
        }

        // Default: Normal model
        int modelTypeChar = 'N';
        // The type chooses a category filter character and a dialog mode: normal gives N and 4,
        // manikin gives M and 1, room gives R and 2.
        int dialogType = 4;
        if (type.equalsIgnoreCase("manikin")) {
            modelTypeChar = 'M';
            dialogType = 1;
        } else if (type.equalsIgnoreCase("room")) {
            modelTypeChar = 'R';
            dialogType = 2;
        }

        SelectCategoryDialog dialog = new SelectCategoryDialog(this, modelDatabase.getCategoryStructure((char) modelTypeChar),
                modelBank.getSelectedTreePath(), dialogType, true);
        // The chosen category id becomes the first part of the model path, so category furniture
        // and file chair.wrl give furniture/chair; a null id means the user cancelled.
        String categoryId = dialog.getSelectedCategory();
        if (categoryId == null) {
            if (CREATEVersion.DEBUG) {
                System.out.println("MBT: MainFrame: upload(): No category selected (user cancelled)");
            }
            return;
        }
        viewer.repaint();
        getGlassPane().setVisible(true);
        getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        if (CREATEVersion.DEBUG) {
            System.out.println("MBT: MainFrame: upload(): Uploading model: " + localModelFilePath);
        }
        // Files are organized once per local model, so a second save of the same model reuses the
        // folder.
        if (organizedModelDir == null) {
            organizedModelDir = organizeLocalModelFiles();
            if (organizedModelDir == null) {
                // On failure the organizer's missing-resource list becomes one line per entry,
                // such as " - textures/wood.jpg", under a heading when the list is not empty.
                StringBuffer sb = new StringBuffer();
                if (modelFilesOrganizer.getMissingResourcesList().size() > 0) {
                    sb.append(bundle.getString("The_following_resources_are_probably_missing"));
                    sb.append(":\n");
                }
                for (int i = 0; i < modelFilesOrganizer.getMissingResourcesList().size(); i++) {
                    sb.append(" - ");
                    sb.append(modelFilesOrganizer.getMissingResourcesList().get(i));
                    sb.append("\n");
                }
                getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                getGlassPane().setVisible(false);
                showError(
                        bundle.getString("An_error_occured_during_the_uploading_of_the_model.") + "\n"
                        + bundle.getString("Please_check_that_all_the_models_resources_are_available.") + "\n"
                        + bundle.getString("The_model_was_not_uploaded!") + "\n"
                        + sb.toString(),
                        bundle.getString("Model_upload_Error"));
                return;
            }
        }
        if (CREATEVersion.DEBUG) {
            timer.start();
        }
        // Exclude visual indication of delay when uploading by stopping the 3d canvas while the worker executes
        viewer.getSimpleView().getCanvas3D().stopRenderer();
        // The canvas stopped just above, the tools, the content view and wireframe mode are all
        // restored at the end of this method. No return sits between here and there.
        viewer.setToolsVisible(false);
        // Show background image only (no content)
        viewer.useBackgroundImage(true);
        // Wireframe is turned off during the upload, remembered here and turned back on
        // afterwards.
        boolean wireframeWasSelected = wireframeViewMenuItem.isSelected();
        if (wireframeWasSelected) {
            wireframeView(false);
        }

        // Create and start a worker thread
        waitDialog = new ProgressMonitor(this,
                ResourceBundle.getBundle("no/zenriro/hvrc/create/modelbank/modelbank").getString("Uploading_Model"));
        ((ProgressMonitor) waitDialog).setProgress(ResourceBundle.getBundle("no/zenriro/hvrc/create/modelbank/modelbank").getString("Uploading_Model") + "...");
        // Runs addModel off the event thread with the viewer's View, the organized folder and the
        // category. response holds the server reply, and the cancel listener below overwrites it
        // with a cancel message.
        final class UploadWorker extends SwingWorker {

            File sourceDirectory;
            String targetCategory;
            public String response;

            public UploadWorker(File sourceDirectory, String targetCategory) {
                this.sourceDirectory = sourceDirectory;
                // The target category is stored so that it can be accessed
                // from the swingworker thread
                this.targetCategory = targetCategory;
            }

            public Object construct() {
                response = modelDatabase.addModel(viewer.getSimpleView().getView(), sourceDirectory,
                        targetCategory, null); // Adds all files within the directory
                return response;
            }

            /**
             * Hiding the dialog here releases the blocking setVisible call further down.
             */
            public void finished() {
                if (waitDialog != null) {
                    waitDialog.setVisible(false);
                }
            }
        }
        UploadWorker worker = new UploadWorker(organizedModelDir, categoryId);
        worker.start();

        // An inner class to check if user has cancelled the uploading
        final class WaitDialogWindowListener extends WindowAdapter {

            @Override
            public void windowClosing(WindowEvent e) {
                // Send a "stop signal"
                worker.response = bundle.getString("Uploading_of_model_canceled.");
                waitDialog.setVisible(false);
                worker.interrupt(); // Stop the worker thread
            }
        }
        // Register the listener to the waitDialog
        WaitDialogWindowListener waitDialogWindowListener = new WaitDialogWindowListener();
        waitDialog.addWindowListener(waitDialogWindowListener);
        // The following statement blocks until the above worker thread has finished,
        // i.e. it implies that upload is done or canceled
        waitDialog.setVisible(true);
        // Any reply other than OK or OK NEW, including the cancel message, is shown as the error
        // text.
        String response = worker.response;
        if (!response.equalsIgnoreCase("OK")
                && !response.equalsIgnoreCase("OK NEW")) {
            showError(response + "\n"
                    + bundle.getString("The_model_was_not_uploaded!"),
                    bundle.getString("Model_upload_Error"));
        } else {
            String fileName = FileUtils.getBaseName(new File(localModelFilePath));
            String modelPath = categoryId + "/" + fileName;
            // Attributes are written first and details second, and modelIsSaved ends up true only
            // when both succeed.
            modelIsSaved = submitAttributesToDatabase(modelPath);
            boolean commitedComments = false;
            if (modelIsSaved && response.equalsIgnoreCase("OK")) {
                // The model is a new version of an existing one.
                // Ask if the user wants to use old details or update them
                int n = JOptionPane.showConfirmDialog(this,
                        bundle.getString("This_is_a_new_version_of_an_existing_model,") + "\n"
                        + bundle.getString("Do_you_want_to_copy_details_from_the_old_version,") + "\n"
                        + bundle.getString("or_update_details_with_the_the_values_in_the_details_panel?") + "\n"
                        + bundle.getString("Yes_to_copy_details_-_no_to_overwrite_details."),
                        bundle.getString("Copy_Details?"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                // Yes counts as a successful commit without sending the panel's values.
                if (n != JOptionPane.YES_OPTION) {
                    commitedComments = commitCommentsToDatabase(modelPath);
                } else {
                    commitedComments = true;
                }
            } else if (modelIsSaved) {
                commitedComments = commitCommentsToDatabase(modelPath);
                if (!commitedComments) {
                    System.err.println("MBT: MainFrame: upload(): Send Comments Failed.");
                }
            }
            modelIsSaved = commitedComments;

            if (modelIsSaved && commitedComments) {
                // The commit is sent only after attributes and details are stored; the catalog
                // then rereads the target category if a tree path is selected, otherwise it just
                // refreshes the tree.
                modelDatabase.commitModel(modelPath, null);
                // Reload model bank
                if (modelBank.getSelectedTreePath() != null) {
                    if (!modelBank.readLibrary(categoryId)) {
                        showError(
                                bundle.getString("Error_in_reading_library_on_server!") + "\n"
                                + bundle.getString("Check_that_you_are_connected_to_a_valid_server!"),
                                bundle.getString("Read_library_Error"));
                    } else {
                        modelBank.updateTree();
                    }
                } else {
                    modelBank.updateTree();
                }

                // Reload model info from database
                String m[] = updateModelInfo(modelPath);
                // Index 0 of the model attributes is read as the version, and an unparsable value
                // falls back to 1.
                String versionString = m != null ? m[0] : null;
                if (versionString != null) {
                    // Get version and URLs, the version defaults to 1 if it cannot be parsed
                    int version = 1;
                    try {
                        version = Integer.parseInt(versionString);
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }
                    String modelURL = modelDatabase.getModelURL(fileName, version, categoryId, null);
                    String iconURL = modelDatabase.getModelIconURL(fileName, version, categoryId, null);
                    // From here the model is treated as a bank model: localModelFilePath is
                    // cleared and loadedModel rebuilt with the server's URLs.
                    localModelFilePath = null;
                    loadedModel = new Model(commentsPanel.getModelName(), fileName, categoryId , iconURL, modelURL);
                    getAndSetModelType();
                    updateModelInformation(modelPath, iconURL);
                    updateCommentsPanel();
                    updateMBMenuStates(true);
                    updateWindowTitle();
                    modelBank.setLoadedModel(loadedModel);
                }
            }
        }
        viewer.useBackgroundImage(false); // Hide background image and show content again
        if (wireframeWasSelected) {
            // Reselect wireframe mode
            wireframeView(true);
        }
        viewer.setToolsVisible(true);
        // Restart 3d view
        viewer.getSimpleView().getCanvas3D().startRenderer();

        // The catalog selects the path chosen in the category dialog whether or not the upload
        // succeeded.
        modelBank.setSelectedTreePath(dialog.getSelectedTreePath());

        Object m = null;
        if (CREATEVersion.DEBUG) {
            timer.stop();
            System.out.println("MBT: Upload time: " + timer.getTotalTime());
        }
        getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        getGlassPane().setVisible(false);
    }

    /**
     * Add a model (expert mode).
     */
    private void addModelExpertMode() {
        // Variant of saveModel that needs a local model and, for a DBModelDatabase, first runs a
        // two-page wizard for an icon file, a description and metadata files. Cancelling the
        // wizard skips the upload but still restores the viewer state.
        if (localModelFilePath == null) {
            showError(
                    bundle.getString("Error_in_uploading_the_model.") + "\n"
                    + bundle.getString("A_locally_placed_model_has_to_be_loaded.") + "\n"
                    + bundle.getString("The_model_was_not_uploaded!"),
                    bundle.getString("Not_a_local_model_Error"));
            return;
        }

        if (!okToUpload) {
            showError(
                    bundle.getString("The_VRML_file_or_some_of_the_resource_files_have_white_spaces_or_illegal_non_english_letters_or_numbers_in_it.") + "\n"
                    + bundle.getString("Please_change_filenames_and_update_the_VRML_file_before_you_try_to_upload_it_again."),
                    bundle.getString("Error_in_filename(s)"));
            return;
        }

        if (!confirmModelDimensions()) {
            return;
        }

        // Default: Normal model
        int modelTypeChar = 'N';
        int dialogType = 4;
        if (type.equalsIgnoreCase("manikin")) {
            modelTypeChar = 'M';
            dialogType = 1;
        } else if (type.equalsIgnoreCase("room")) {
            modelTypeChar = 'R';
            dialogType = 2;
        }

        SelectCategoryDialog dialog = new SelectCategoryDialog(this, modelDatabase.getCategoryStructure((char) modelTypeChar),
                modelBank.getSelectedTreePath(), dialogType, true);
        String categoryId = dialog.getSelectedCategory();
        if (categoryId == null) {
            System.err.println("MBT: MainFrame: upload(): No category selected");
            return;
        }
        viewer.repaint();
        getGlassPane().setVisible(true);
        getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        if (CREATEVersion.DEBUG) {
            System.out.println("MBT: MainFrame: upload(): Uploading model: " + localModelFilePath);
        }
        if (organizedModelDir == null) {
            organizedModelDir = organizeLocalModelFiles();
            if (organizedModelDir == null) {
                StringBuffer sb = new StringBuffer();
                if (modelFilesOrganizer.getMissingResourcesList().size() > 0) {
                    sb.append(bundle.getString("The_following_resources_are_probably_missing"));
                    sb.append(":\n");
                }
                for (int i = 0; i < modelFilesOrganizer.getMissingResourcesList().size(); i++) {
                    sb.append(" - ");
                    sb.append(modelFilesOrganizer.getMissingResourcesList().get(i));
                    sb.append("\n");
                }
                showError(
                        bundle.getString("An_error_occured_during_the_uploading_of_the_model.") + "\n"
                        + bundle.getString("Please_check_that_all_the_models_resources_are_available.") + "\n"
                        + bundle.getString("The_model_was_not_uploaded!") + "\n"
                        + sb.toString(),
                        bundle.getString("Model_upload_Error"));
                getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                getGlassPane().setVisible(false);
                return;
            }
        }
        if (CREATEVersion.DEBUG) {
            timer.start();
        }
        // Exclude visual indication of delay when uploading by stopping the 3d canvas while the worker executes
        viewer.getSimpleView().getCanvas3D().stopRenderer();
        viewer.setToolsVisible(false);
        // Show background image only (no content)
        viewer.useBackgroundImage(true);
        boolean wireframeWasSelected = wireframeViewMenuItem.isSelected();
        if (wireframeWasSelected) {
            wireframeView(false);
        }
        File iconFile = null;
        String metaDescription = null;
        File metaDataFile = null;
        File metaCharDataFile = null;
        boolean wizardCanceled = false;

        if (modelDatabase instanceof DBModelDatabase) {
            // The wizard result map may lack any key, and only present values are taken; a null or
            // empty map counts as cancel.
            Map m = (Map) WizardDisplayer.showWizard(WizardPage.createWizard(new Class[]{IconPage.class, MetaPage.class}, new ResultProducer()));
            if (m != null && m.size() > 0) {
                if (m.get("iconFile") != null) {
                    iconFile = (File) m.get("iconFile");
                }
                if (m.get("metaDescription") != null) {
                    metaDescription = (String) m.get("metaDescription");
                }
                if (m.get("metaDataFile") != null) {
                    metaDataFile = (File) m.get("metaDataFile");
                }
                if (m.get("metaCharDataFile") != null) {
                    metaCharDataFile = (File) m.get("metaCharDataFile");
                }
            } else {
                // canceled
                wizardCanceled = true;
            }
        }

        // Final copies so the local worker class can read them.
        final File finalIconFile = iconFile;
        final String finalMetaDescription = metaDescription;
        final File finalMetaDataFile = metaDataFile;
        final File finalMetaCharDataFile = metaCharDataFile;

        if (wizardCanceled == false) {
            // Create and start a worker thread
            waitDialog = new ProgressMonitor(this,
                    ResourceBundle.getBundle("no/zenriro/hvrc/create/modelbank/modelbank").getString("Uploading_Model"));
            ((ProgressMonitor) waitDialog).setProgress(ResourceBundle.getBundle("no/zenriro/hvrc/create/modelbank/modelbank").getString("Uploading_Model") + "...");
            final class UploadWorker extends SwingWorker {

                File sourceDirectory;
                String targetCategory;
                public String response;

                public UploadWorker(File sourceDirectory, String targetCategory) {
                    this.sourceDirectory = sourceDirectory;
                    // The target category is stored so that it can be accessed
                    // from the swingworker thread
                    this.targetCategory = targetCategory;
                }

                public Object construct() {
                    // With the local database an icon JPEG named after the folder is captured into
                    // it before the files are added, so folder chair gets chair/chair.jpg.
                    if (modelDatabase instanceof DBModelDatabase) {
                        // "naked" icon capture!
                        modelDatabase.createIcon(viewer.getSimpleView().getView(), sourceDirectory.getPath() + File.separator + sourceDirectory.getName() + ".jpg");

                        response = ((DBModelDatabase) modelDatabase).addModel(sourceDirectory, targetCategory, null, finalIconFile, finalMetaDescription, finalMetaDataFile, finalMetaCharDataFile, false); // Adds all files within the directory
                    } else {
                        response = modelDatabase.addModel(viewer.getSimpleView().getView(), sourceDirectory,
                                targetCategory, null); // Adds all files within the directory
                    }
                    return response;
                }

                public void finished() {
                    if (waitDialog != null) {
                        waitDialog.setVisible(false);
                    }
                }
            }
            UploadWorker worker = new UploadWorker(organizedModelDir, categoryId);
            worker.start();

            // An inner class to check if user has canceled the uploading
            final class WaitDialogWindowListener extends WindowAdapter {

                @Override
                public void windowClosing(WindowEvent e) {
                    // Send a "stop signal"
                    worker.response = bundle.getString("Uploading_of_model_canceled.");
                    waitDialog.setVisible(false);
                    worker.interrupt(); // Stop the worker thread
                }
            }
            // Register the listener to the waitDialog
            WaitDialogWindowListener waitDialogWindowListener = new WaitDialogWindowListener();
            waitDialog.addWindowListener(waitDialogWindowListener);
            // The following statement blocks until the above worker thread has finished,
            // i.e. it implies that upload is done or canceled
            waitDialog.setVisible(true);
            String response = worker.response;
            if (!response.equalsIgnoreCase("OK")
                    && !response.equalsIgnoreCase("OK NEW")) {
                showError(response + "\n"
                        + bundle.getString("The_model_was_not_uploaded!"),
                        bundle.getString("Model_upload_Error"));
            } else {
                String fileName = FileUtils.getBaseName(new File(localModelFilePath));

                String modelPath = categoryId + "/" + fileName;
                modelIsSaved = submitAttributesToDatabase(modelPath);
                boolean commitedComments = false;
                if (modelIsSaved && response.equalsIgnoreCase("OK")) {
                    // The model is a new version of an existing one.
                    // Ask if the user wants to use old details or update them
                    int n = JOptionPane.showConfirmDialog(this,
                            bundle.getString("This_is_a_new_version_of_an_existing_model,") + "\n"
                            + bundle.getString("Do_you_want_to_copy_details_from_the_old_version,") + "\n"
                            + bundle.getString("or_update_details_with_the_the_values_in_the_details_panel?") + "\n"
                            + bundle.getString("Yes_to_copy_details_-_no_to_overwrite_details."),
                            bundle.getString("Copy_Details?"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                    if (n != JOptionPane.YES_OPTION) {
                        commitedComments = commitCommentsToDatabase(modelPath);
                    } else {
                        commitedComments = true;
                    }
                } else if (modelIsSaved) {
                    commitedComments = commitCommentsToDatabase(modelPath);
                    if (!commitedComments) {
                        System.err.println("MBT: MainFrame: upload(): Send Comments Failed.");
                    }
                }
                // modelIsSaved is forced true here, so the check below depends only on
                // commitedComments.
                modelIsSaved = true;
                if (modelIsSaved && commitedComments) {
                    modelDatabase.commitModel(modelPath, null);
                    // Reload model bank
                    if (modelBank.getSelectedTreePath() != null) {
                        if (!modelBank.readLibrary(categoryId)) {
                            showError(
                                    bundle.getString("Error_in_reading_library_on_server!") + "\n"
                                    + bundle.getString("Check_that_you_are_connected_to_a_valid_server!"),
                                    bundle.getString("Read_library_Error"));
                        } else {
                            modelBank.updateTree();
                        }
                    } else {
                        modelBank.updateTree();
                    }

                    // Reload model info from database
                    String m[] = updateModelInfo(modelPath);
                    String versionString = m[0];
                    if (versionString != null) {
                        // Get version and URLs, the version defaults to 1 if it cannot be parsed
                        int version = 1;
                        try {
                            version = Integer.parseInt(versionString);
                        } catch (NumberFormatException nfe) {
                            nfe.printStackTrace();
                        }
                        String modelURL = modelDatabase.getModelURL(modelPath, version, categoryId, null);
                        String iconURL = modelDatabase.getModelIconURL(modelPath, version, categoryId, null);
                        localModelFilePath = null;
                        loadedModel = new Model(commentsPanel.getModelName(), fileName, categoryId, iconURL, modelURL);
                        updateModelInformation(modelPath, iconURL);
                        updateCommentsPanel();
                        updateMBMenuStates(true);
                        updateWindowTitle();
                        modelBank.setLoadedModel(loadedModel);
                    }
                }
            }
        }
        viewer.useBackgroundImage(false); // Hide background image and show content again
        if (wireframeWasSelected) {
            // Reselect wireframe mode
            wireframeView(true);
        }
        viewer.setToolsVisible(true);
        // Restart 3d view
        viewer.getSimpleView().getCanvas3D().startRenderer();

        modelBank.setSelectedTreePath(dialog.getSelectedTreePath());

        Object m = null;
        if (CREATEVersion.DEBUG) {
            timer.stop();
            System.out.println("MBT: Upload time: " + timer.getTotalTime());
        }
        getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        getGlassPane().setVisible(false);
    }

    /**
     * The largest bounding-box side decides: above 1000 gives the big-object warning, below 0.001
     * the small-object warning, and only Yes continues. A box from (0,0,0) to (2,0.5,1) has
     * largest side 2 and needs no prompt; with no bounding box both corners stay at the origin,
     * the side is 0 and the small warning appears.
     */
    private boolean confirmModelDimensions() {
        // Confirmation dialogs
        boolean continueUpload = true;
        Point3d mBoundingBoxLower = new Point3d();
        Point3d mBoundingBoxUpper = new Point3d();

        if (viewer.getBoundingBox() != null) {
            viewer.getBoundingBox().getLower(mBoundingBoxLower);
            viewer.getBoundingBox().getUpper(mBoundingBoxUpper);
        }

        double dimensionX, dimensionY, dimensionZ;
        dimensionX = mBoundingBoxUpper.x - mBoundingBoxLower.x;
        dimensionY = mBoundingBoxUpper.y - mBoundingBoxLower.y;
        dimensionZ = mBoundingBoxUpper.z - mBoundingBoxLower.z;

        double largestDimension = Math.max(dimensionX, dimensionY);
        largestDimension = Math.max(dimensionZ, largestDimension);

        // Ask for confirmation if dimensions are too small or big:
        if ((largestDimension > LARGE_DISTANCE)
                || (largestDimension < SMALL_DISTANCE)) {
            String message = null;
            if (largestDimension > LARGE_DISTANCE) {
                message = bundle.getString("Big_object_warning");
            } else if (largestDimension < SMALL_DISTANCE) {
                message = bundle.getString("Small_object_warning");
            }

            int n = JOptionPane.showConfirmDialog(this,
                    message + "\n"
                    + bundle.getString("Are_you_sure_you_want_to_upload_this_model?"),
                    bundle.getString("Object_Size_Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (n != JOptionPane.YES_OPTION) {
                continueUpload = false;
            }
        }
        return continueUpload;
    }

    /**
     * Called when printing loaded object(s).
     */
    protected void doPrint() {
        viewer.printOut();
    }

    /**
     * Quit the application. The user is asked for confirmation if the model or its details have not been saved.
     */
    protected void doExit() {
        // The prompt appears only when the model is unsaved or stored details differ, because the
        // first operand short-circuits past the dialog. On Yes the frame notes the close, saves
        // preferences, removes scene locales, deletes the organizer's temporary folder, shuts the
        // database down and exits; No keeps running.
        if ((modelIsSaved && (loadedDetails == null || !detailsChanged()))
                || JOptionPane.showOptionDialog(this,
                bundle.getString("Do_you_really_want_to_quit?"),
                bundle.getString("Confirmation_Request"), JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, null, null) == JOptionPane.YES_OPTION) {
            // Notify the FrameSizeHandler that the window is about to be closed
            frameSizeHandler.notifyIsClosing();
            setVisible(false);
            prefs.savePreferencesFile();
            if (viewer != null) {
                viewer.removeAllLocales();
            }
            modelFilesOrganizer.deleteTmpDirectory();
            modelDatabase.shutdown();
            System.exit(0);
        } else {
            return;
        }
    }

    /**
     * Let the user study the model with mouse rotation.
     *
     * @param enabled
     */
    private void examineMode(boolean enabled) {
        // Autorotate is saved as the inverse of examine mode, so enabling study saves false.
        if (enabled) {
            viewer.setMouseRotationEnabled(true);
        } else {
            viewer.setMouseRotationEnabled(false);
        }
        prefs.setBooleanPropertyAndSave("create.mbt.autorotate", !enabled);
    }

    private void showGrid(boolean selected) {
        // Only records the preference; this method does not touch the viewer's grid.
        prefs.setBooleanPropertyAndSave("create.mbt.grid", selected);
    }

    /**
     * Turn on/off the view of the coord. system.
     *
     * @param selected
     */
    private void showAxes(boolean selected) {
        // Each toggle is applied to the viewer and saved, so initViewerState restores it on the
        // next start.
        viewer.setShowCoordinateSystem(selected);
        prefs.setBooleanPropertyAndSave("create.mbt.axes", selected);
    }

    /**
     * Turn on/off the view of dimensions.
     *
     * @param selected
     */
    private void showDimensions(boolean selected) {
        viewer.setShowDimensions(selected);
        prefs.setBooleanPropertyAndSave("create.mbt.dimensions", selected);
    }

    /**
     * Show information about the current model.
     */
    private void showModelInfo() {
        // Driven by the menu check box, which the info button keeps in step. Info is fetched once
        // per bank model while modelInfoAndResourcesLoaded is false, and loadInfoAndResources
        // tells later catalog loads to fetch info at once.
        if (modelInfoMenuItem.isSelected()) {
            if (!modelInfoAndResourcesLoaded // If no model info has been loaded
                    && loadedModel != null) { // and a model has been loaded
                // Load info
                updateModelInformation(loadedModel.getPath(), loadedModel.getIconURL());
                modelInfoAndResourcesLoaded = true;
            }
            // Show dialog
            loadInfoAndResources = true;
            modelInfoDialog.setLocationRelativeTo(this);
            modelInfoDialog.setVisible(true);
        } else {
            // Hide dialog
            modelInfoDialog.setVisible(false);
            loadInfoAndResources = false;
        }
    }

    /**
     * Show details about the current model.
     */
    private void showModelDetails() {
        showModelDetails(detailsButton.isSelected());
    }

    /**
     * Show details about the current model.
     *
     * @param show tool to show or hide details
     */
    private void showModelDetails(boolean show) {
        // Showing needs a login; without one details are hidden even when show is true, yet the
        // preference still records show. Details of the loaded model are fetched only if not
        // fetched already, with a wait cursor on the glass pane.
        if (show && modelDatabase.isLoggedIn()) {
            divideHorizontalSplitPane.setRightComponent(commentsTitledPanel);
            loadComments = true;
            if (loadedModel != null // if a model has been loaded
                    && !modelCommentsLoaded) {
                // Show progress
                getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                getGlassPane().setVisible(true);
                updateCommentsPanel();
                modelCommentsLoaded = true;
                // Hide progress
                getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                getGlassPane().setVisible(false);
            }
        } else {
            // Hide details
            divideHorizontalSplitPane.setRightComponent(null);
            loadComments = false;
        }
        prefs.setBooleanPropertyAndSave("create.mbt.details", show);
    }

    /**
     * Show the Tag Editor Dialog 
     */
    private void showTagEditor() {
        // Selections are reset and the tree refreshed on every opening; the modal dialog blocks
        // here until it is hidden.
        tagPanel.resetAll();
        tagPanel.updateMBTree(modelBank.getModelBankTree().getTreeString());
        tagEditor.setLocationRelativeTo(this);
        tagEditor.setVisible(true);
    }

    /**
     * Load the model with the submitted URL.
     *
     * @param url the url
     */
    private int loadModel(String url) {
        // Loads a URL on a worker thread and waits on the progress dialog until the worker hides
        // it. A null URL fails at once without a dialog; a failed load clears the scene and shows
        // the viewer's error message in parentheses when it has one; a good load lets the viewer
        // process the scene with the snap-box list and current type.
        if (url == null) {
            return MODEL_LOAD_ERROR;
        }
        waitDialog = new ProgressMonitor(this,
                ResourceBundle.getBundle("no/zenriro/hvrc/create/modelbank/modelbank").getString("Loading_Model"));
        ((ProgressMonitor) waitDialog).setProgress(FileUtils.getBaseName(url));

        // A worker that loads the model in the background
        final class LoadModelSwingWorker extends SwingWorker {

            String url;
            public boolean isOk = false;

            public LoadModelSwingWorker(String url) {
                this.url = url;
            }

            public Object construct() {
                try {
                    // Short pause before loading; an interrupt here is printed and loading still
                    // goes ahead.
                    Thread.sleep(200);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                isOk = doLoadScene(url);
                return isOk;
            }

            public void finished() {
                if (waitDialog != null) {
                    waitDialog.setVisible(false);
                }
                // These GUI changes must be done here (after swingworker has completed)
                setViewControlsEnabled(isOk);
                export2DGraphicMenuItem.setEnabled(isOk);
            }
        }
        LoadModelSwingWorker worker = new LoadModelSwingWorker(url);
        worker.start();

        // An inner class to check if user has cancelled the loading
        final class WaitDialogWindowListener extends WindowAdapter {

            public boolean loadingCanceled = false;

            @Override
            public void windowClosing(WindowEvent e) {
                // Closing the dialog interrupts the worker and hides the dialog, which ends the
                // wait below.
                worker.interrupt(); // Stop the worker thread                                  
                waitDialog.setVisible(false);
            }
        }
        WaitDialogWindowListener waitDialogWindowListener = new WaitDialogWindowListener();
        waitDialog.addWindowListener(waitDialogWindowListener);
        // The following statement blocks until the above worker thread has finished,
        // i.e. it implies that loading is done or canceled
        waitDialog.setVisible(true);

        if (!worker.isOk) {
            clear();
            waitDialog.setVisible(false);
            String m = ResourceBundle.getBundle("no/zenriro/hvrc/create/modelbank/modelbank").getString("Error_loading_model");
            if (viewer.getErrorMessage() != null) {
                m += "\n(" + viewer.getErrorMessage() + ").";
            }
            showError(m, ResourceBundle.getBundle("no/zenriro/hvrc/create/modelbank/modelbank").getString("Model_load_Error"));
            return MODEL_LOAD_ERROR;
        }
        if (!waitDialogWindowListener.loadingCanceled) {
            viewer.processScene(SnapObjectsHandler.getSnapBoxList(), type);
        } else if (waitDialogWindowListener.loadingCanceled) {
            clear();
            return MODEL_LOAD_CANCELED;
        }
        return MODEL_LOADED;
    }

    /**
     * Cache and load the remote model with the submitted URL.
     *
     * @param url the URL to the model
     * @param newModelPath the path of the model in the model bank
     */
    private int cacheAndLoadModel(String url, String newModelPath) {
        // Like loadModel, but first asks the cache handler for a local copy. It uses a plain
        // WaitDialog, and closing it only hides the dialog without stopping the worker.
        waitDialog = new WaitDialog(this,
                ResourceBundle.getBundle("no/zenriro/hvrc/create/modelbank/modelbank").getString("Loading_Model") + "...");

        // A worker that caches and loads the model in the background
        final class CacheAndLoadSwingWorker extends SwingWorker {

            String url;
            String newModelPath;
            public boolean isOk = false;

            public CacheAndLoadSwingWorker(String url, String newModelPath) {
                this.url = url;
                this.newModelPath = newModelPath;
            }

            public Object construct() {
                boolean loadedFromCache = false;
                boolean rebuild = false;
                int attempts = 0;
                String loadUrl;
                // At most two tries: the first with the existing cache, the second with rebuild
                // set if that copy failed to load. A truncated cached file fails once, is rebuilt
                // and loads on the second try; a null or missing cache file ends the loop at once.
                do {
                    loadUrl = modelBankCacheHandler.createCache(url, newModelPath, rebuild);
                    if (CREATEVersion.DEBUG) {
                        System.out.println("MBT: Loading cached " + loadUrl);
                    }

                    // Check if the cached file exists
                    if (loadUrl != null && new File(loadUrl.substring("file:///".length())).exists()) {
                        isOk = doLoadScene(loadUrl);
                        if (!isOk) {
                            // Previously found cache may be truncated
                            rebuild = true;
                        } else {
                            loadedFromCache = true;
                            break;
                        }
                    } else {
                        // Caching failed
                        break;
                    }
                    attempts++;
                } while (attempts <= 1);

                // Falling back to the remote URL also sets the caching property to false, so later
                // icon loads use loadModel.
                if (loadedFromCache == false) {
                    // Loading from the cache failed, use remote content
                    if (CREATEVersion.DEBUG) {
                        System.out.println("MBT: Model not found in cache");
                    }
                    isOk = doLoadScene(url);
                    showWarning(
                            bundle.getString("There_was_a_problem_with_the_caching_of_the_model.") + "\n"
                            + bundle.getString("The_caching_has_been_disabled_in_the_preferences."),
                            bundle.getString("Caching_problem"));
                    // Disable caching in the preferences:                    
                    prefs.setProperty(MB_CACHE_PROPERTY, "false");
                }
                if (CREATEVersion.DEBUG) {
                    System.out.println("MBT: Model loaded: " + isOk);
                }
                return isOk;
            }

            public void finished() {
                if (waitDialog != null) {
                    waitDialog.setVisible(false);
                }
                // These GUI changes must be done here (after swingworker has completed)
                setViewControlsEnabled(isOk);
                export2DGraphicMenuItem.setEnabled(isOk);
            }
        }
        CacheAndLoadSwingWorker worker = new CacheAndLoadSwingWorker(url, newModelPath);
        worker.start();

        // An inner class to check if user has cancelled the loading
        final class WaitDialogWindowListener extends WindowAdapter {

            public boolean loadingCanceled = false;

            @Override
            public void windowClosing(WindowEvent e) {
                waitDialog.setVisible(false);
            }
        }
        // Register the listener to the waitDialog
        WaitDialogWindowListener waitDialogWindowListener = new WaitDialogWindowListener();
        waitDialog.addWindowListener(waitDialogWindowListener);
        // The following statement blocks until the above worker thread has finished,
        // i.e. it implies that loading is done or canceled
        waitDialog.setVisible(true);

        if (!worker.isOk) {
            clear();
            waitDialog.setVisible(false);
            String m = "";
            if (viewer.getErrorMessage() != null) {
                m = "\n(" + viewer.getErrorMessage() + ").";
            }
            showError(
                    bundle.getString("Error_loading_model") + m,
                    bundle.getString("Model_load_Error"));
            return MODEL_LOAD_ERROR;
        }
        if (!waitDialogWindowListener.loadingCanceled) {
            viewer.processScene(SnapObjectsHandler.getSnapBoxList(), type);
        } else if (waitDialogWindowListener.loadingCanceled) {
            clear();
            return MODEL_LOAD_CANCELED;
        }
        return MODEL_LOADED;
    }

    /**
     * Load the model with the submitted URL. This process may fail due to: a) illegal filename problems(like e.g. contain white spaces or illegal www
     * characters) b) missing resource files, c) out of memory
     *
     * @param newPath the URL to the model
     */
    protected boolean doLoadScene(String newPath) {
        // Called from worker threads. Room models get automatic light detection; after a
        // successful load snap objects are scanned and normal models are checked for an embedded
        // manikin. OutOfMemoryError shows its own message, and any other Throwable is printed and
        // reported as failure.
        if (CREATEVersion.DEBUG) {
            System.out.println("MBT: MainFrame: Loading " + newPath + " (" + type + ")");
        }
        boolean ok;
        try {
            if (type.startsWith("room")) {
                 viewer.setAutoLightDetectionEnabled(true);
            } else {
                 viewer.setAutoLightDetectionEnabled(false);
            }
            boolean loadOK = viewer.loadScene(newPath);
            if (loadOK) {
                checkForSnapBoxes();
                // Detect Manikin files
                if (type.startsWith("normal")) {
                    detectManikin(newPath);
                }
            }
            ok = loadOK;
        } catch (OutOfMemoryError e) {
            System.err.println("MBT: doLoadScene(): " + e.toString());
            showError(bundle.getString("Error_loading_model") + "\n"
                    + ResourceBundle.getBundle("no/zenriro/hvrc/create/modelbank/modelbank").getString("Out_of_memory"),
                    bundle.getString("Model_load_Error"));
            ok = false;
        } catch (Throwable mfe) {
            System.err.println("MBT: doLoadScene(): " + mfe.toString());
            mfe.printStackTrace();
            ok = false;
        }
        return ok;
    }

    /**
     * Invoked when an action occurs.
     */
    @Override
    public void setModelIconEvent(ModelIconEvent event) {
        // Dispatches catalog icon events: command 10 loads the icon's model, delete and cut act on
        // that model, and info opens the info dialog for it without loading it.
        if (event == null) {
            return;
        }
        ModelIcon object = event.object;
        switch (event.command) {  
            case 10:
                    // Ask user to save opened model if it has not been saved
                    oldType = type;
                    if (!modelIsSaved) {
                        showSaveConfirmationDialog();
                    }
                    if (loadedDetails != null) {
                        if (detailsChanged()) {
                            showSaveDetailsConfirmationDialog();
                        }
                    }

                    if (CREATEVersion.DEBUG) {
                        timer.start();
                    }
                    oldType = type;
                    // The clicked model is loadedModel only long enough for getAndSetModelType to
                    // read its stored type, then the old one is put back so clear() unmarks and
                    // resets the previous model.
                    Model oldLoadedModel = loadedModel;

                    // Read the type of the model to load
                    loadedModel = object.getModel();
                    getAndSetModelType();
                    loadedModel = oldLoadedModel;

                    // Always start by clearing the scene (even if the new model fails to load)
                    clear();

                    String newModelPath = object.getModel().getPath();
                    int isOk;
                    // The cache path is taken only when the property equals true in any case and a
                    // cache handler exists, which is the case only with the HTTP database.
                    if (prefs != null
                            && prefs.getProperty(MB_CACHE_PROPERTY) != null
                            && prefs.getProperty(MB_CACHE_PROPERTY).equalsIgnoreCase("true")
                            && modelBankCacheHandler != null) {
                        // Load through the cache
                        isOk = cacheAndLoadModel(object.getModel().getModelURL(), newModelPath);
                    } else {
                        // Just load the content                                                                            
                        isOk = loadModel(object.getModel().getModelURL());
                    }
                    saveMenuItem.setText(bundle.getString("Save")); // Set back to "Save" in case "Save..." was set before.

                    // On failure the previous type is put back and the details panel gets its
                    // code: 4 for room, 2 for manikin, 1 otherwise.
                    if (isOk == MODEL_LOAD_ERROR
                            || isOk == MODEL_LOAD_CANCELED) {
                        // Restore the previous type
                        if (type == null || !oldType.equals(type)) {
                            type = oldType;
                            if (type.equals("room")) {
                                commentsPanel.setType(4);
                            } else if (type.equals("manikin")) {
                                commentsPanel.setType(2);
                            } else {
                                commentsPanel.setType(1);
                            }
                        }
                        return;
                    }
                    // Remove highlight around last loaded icon, if any
                    if (modelBank.getLastObjectMarkedAsLoaded() != null) {
                        modelBank.getLastObjectMarkedAsLoaded().setLoaded(false);
                    }

                    loadedModel = object.getModel();
                    getAndSetModelType();
                    modelBank.setLoadedModel(loadedModel);

                    updateSnapObjGUI();

                    // This must be set now as the case is a non-local model.
                    localModelFilePath = null;

                    // When the study button is off, rotation is paused while details and info load
                    // from the server and turned back on afterwards.
                    if (!studyButton.isSelected()) {
                        viewer.setRotationEnabled(false);
                    }

                    // Disable notifications while updating comments
                    commentsPanel.setTagChangeNotificationsEnabled(false);
                    // Details are fetched now only if their panel was requested; otherwise the
                    // loaded flag stays false so showModelDetails fetches them later, and the info
                    // block below follows the same rule.
                    if (loadComments) {
                        updateCommentsPanel(); // Get comments from database
                        modelCommentsLoaded = true;
                    } else {
                        modelCommentsLoaded = false;
                    }
                    // Enable notifications again after updating comments
                    commentsPanel.setTagChangeNotificationsEnabled(true);

                    if (loadInfoAndResources) {
                        // Reload Loaded Model Info panel
                        updateModelInformation(loadedModel.getPath(), loadedModel.getIconURL());
                        modelInfoAndResourcesLoaded = true;
                    } else {
                        modelInfoAndResourcesLoaded = false;
                    }
                    if (!studyButton.isSelected()) {
                        viewer.setRotationEnabled(true);
                    }

                    updateModelStructureOverview();

                    if (CREATEVersion.DEBUG) {
                        timer.stop();
                        System.out.println("MBT: Load time: " + timer.getTotalTime() + " sec");
                    }
                    updateMBMenuStates(true);
                    updateWindowTitle();
                    modelIsSaved = true;
                    // Remembered so that deleting this model can restore the catalog selection.
                    pathToLoadedObjectsLibrary = modelBank.getSelectedTreePath();
                    break;

                case MBTModelIconEvent.DELETE_OBJECT:
                    Model model = object.getModel();
                    deleteModel(model);
                    break;

                case MBTModelIconEvent.CUT_OBJECT:
                    // The cut model's type is read from the server first so the clipboard model
                    // carries its stored type.
                    Model m = object.getModel();
                    getAndSetModelType(m);
                    cutModel(m);
                    break;

                case MBTModelIconEvent.OBJECT_INFO:
                    // Show model info panel for the model
                    String modelPath = event.object.getModel().getCategoryId() + "/" + event.object.getModel().getId();
                    updateModelInformation(modelPath, event.object.getModel().getIconURL());
                    modelInfoDialog.setTitle(bundle.getString("Model_Info:") + ": " + event.object.getModel().getName());
                    // Mark as not loaded for subsequent use of Loaded Model Info menu item to force a reload
                    modelInfoAndResourcesLoaded = false;
                    if (!modelInfoMenuItem.isSelected()) {
                        modelInfoMenuItem.setSelected(true);
                        infoButton.setSelected(true);
                        loadInfoAndResources = true;
                        // Show dialog
                        modelInfoDialog.setLocationRelativeTo(this);
                        modelInfoDialog.setVisible(true);
                    }
                    break;
                
                default:
                    System.err.println("MBT: MainFrame: setModelIconEvent()Unknown event type");
            }
    }

    /**
     * Invoked when an action occurs.
     */
    public void setModelBankListenerEvent(ModelBankListenerEvent event) {
        // Command 1 reports a tree selection: category items are enabled only when the node's user
        // object is an MBTreeNodeUserObject, paste follows isPasteAllowed, and on other nodes
        // paste is also turned off unless the clipboard holds a category. Command 2 disables
        // paste.
        if (event.command == 1) {
            addCategoryMenuItem.setEnabled(true);
            pasteMenuItem.setEnabled(modelBank.isPasteAllowed());
            if (((DefaultMutableTreeNode) event.userObject).getUserObject() instanceof MBTreeNodeUserObject) {
                cutCategoryMenuItem.setEnabled(true);
                deleteCategoryMenuItem.setEnabled(true);
                renameCategoryMenuItem.setEnabled(true);
                
            } else {
                cutCategoryMenuItem.setEnabled(false);
                deleteCategoryMenuItem.setEnabled(false);
                renameCategoryMenuItem.setEnabled(false);
                if (!modelBank.isClipboardCategory()) {
                    pasteMenuItem.setEnabled(false);
                }
            }
        } else if (event.command == 2) {
            pasteMenuItem.setEnabled(false);
        }
    }

    /**
     * Commit model details. If model name has been modified, the model is reloaded in the model bank view.
     */
    public void commitComments() {
        // Writes the details of the loaded bank model and, if the name field changed, updates the
        // title and the catalog icon; when that icon is not in the current catalog view, its
        // category is reread. Write failures are reported inside commitCommentsToDatabase.
        if (loadedModel == null) {
            System.err.println("MBT: commitComments() called but no model loaded");
            return;
        }
        
        getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        getGlassPane().setVisible(true);
        String modelPath = loadedModel.getPath();
        String oldModelName = loadedModel.getName();
        commitCommentsToDatabase(modelPath);
        // Check if model name has changed and update the name in the window title and the catalog
        String modelName = commentsPanel.getModelName();
        if (!modelName.equals(oldModelName)) {
            loadedModel.setName(modelName);
            updateWindowTitle();
            // Update model name in the icon, or if the current icon is not in the catalog, reload the catalog
            ModelIcon mi = modelBank.getModelIconByURL(loadedModel.getModelURL());
            if (mi != null) {
                mi.setModelName(modelName);
            } else {
                String categoryId = loadedModel.getCategoryId();
                if (categoryId != null) {
                    modelBank.readLibrary(categoryId);
                } // else: keep current view
            }
        }
        getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        getGlassPane().setVisible(false);
    }

    /**
     * Commits comments and updates GUI.
     *
     * @param modelPath a category ID and model name separated with a '/'
     */
    private boolean commitCommentsToDatabase(String modelPath) {
        // Sends every details field except index 1, which updateCommentsPanel fills with the
        // formatted dimension; fields [a, b, c, d] become keys [a, c, d]. An empty name falls back
        // to the local file's base name or the bank model's id and is written back to the panel.
        // On success loadedDetails becomes the panel's current values, so detailsChanged then
        // reports no change.
        String[] fields = commentsPanel.getElements();
        String[] values = commentsPanel.getComments();
        if (fields == null || values == null) {
            return false;
        }

        // Skip the element at index 1
        String[] keys = new String[fields.length - 1];
        String[] oldValues = new String[values.length - 1];
        int counter = 0;
        for (int i = 0; i < fields.length; i++) {
            if (i != 1) {
                keys[counter] = fields[i];
                oldValues[counter] = values[i];
                counter++;
            }
        }
        String[] attributeNames = keys;
        String[] attributeValues = oldValues;

        if (attributeValues[0].equals("")) {
            // If model has no name set
            String name = "";
            if (localModelFilePath != null) {
                // Model is new
                name = FileUtils.getBaseName(new File(localModelFilePath));
                attributeValues[0] = name;
            } else if (loadedModel != null) {
                // Model is not new, but name has been deleted
                name = loadedModel.getId();
                attributeValues[0] = name;
            }
            commentsPanel.setModelName(name);
        }
        boolean isSuccess = modelDatabase.setModelAttributes(modelPath, null, attributeNames, attributeValues);
        if (!isSuccess) {
            showError(bundle.getString("Error_in_transfering_comments.") + "\n"
                    + bundle.getString("The_comments_were_not_transfered!"),
                    bundle.getString("Comments_Transfer_Error"));
        } else {
            // Update loaded details with new saved values
            loadedDetails = commentsPanel.getComments();
        }
        return isSuccess;
    }

    /**
     * Commits model attributes, like type, dimension, bounding box and polygons number and updates GUI.
     *
     * @param modelPath a category ID and model name separated with a '/'
     */
    private boolean submitAttributesToDatabase(String modelPath) {
        // Writes four technical attributes taken from the viewer. Dimensions use pattern ##.###,
        // so 1.23456 by 2.0 by 3.1 becomes 1.235x2x3.1; the polygon value is the triangle count
        // followed by " triangles".
        String[] fields = new String[]{"type", "dimension", "boundingbox", "polygon"};
        // Update dimension
        Vector3d mDimentions = viewer.getModelDimensions();
        DecimalFormat dTdec = new DecimalFormat("##.###");
        StringBuffer modelDimentionsBuffer = new StringBuffer();
        modelDimentionsBuffer.append(dTdec.format(mDimentions.x));
        modelDimentionsBuffer.append("x");
        modelDimentionsBuffer.append(dTdec.format(mDimentions.y));
        modelDimentionsBuffer.append("x");
        modelDimentionsBuffer.append(dTdec.format(mDimentions.z));
        String[] values = new String[fields.length];
        values[0] = type;
        values[1] = modelDimentionsBuffer.toString();

        // Update bounding box
        values[2] = viewer.getBoundingBoxLowerAndUpperString();
        // Update nPolygons
        values[3] = viewer.getVrmlFileLoader().getNumberOfTriangles() + " triangles";
        boolean isSuccess = modelDatabase.setModelAttributes(modelPath, null, fields, values);
        if (!isSuccess) {
            showError(bundle.getString("Error_in_transfering_attributes.") + "\n"
                    + bundle.getString("The_attributes_were_not_transfered!"),
                    bundle.getString("Attributes_Transfer_Error"));
        }
        return isSuccess;
    }

    /**
     * Shows that a model has been loaded and updates all model information displays (model with category and id separated with a '/').
     *
     * @param modelPath a category ID and model name separated with a '/'
     * @param iconUrl the icon reference URL
     */
    private void updateModelInformation(final String modelPath, final String iconUrl) {

        // Fetches attributes and resource info on a worker, then fills the info dialog and its
        // icon in finished(); the wait dialog blocks until finished() hides it.
        waitDialog = new WaitDialog(this,
                ResourceBundle.getBundle("no/zenriro/hvrc/create/modelbank/modelbank").getString("Loading_Model_Info"));

        final class Worker extends SwingWorker {

            String[] modelInfoValues;
            ResourceInfo[] resourceInfo;

            public Object construct() {
                // Load both model and resource information
                modelInfoValues = updateModelInfo(modelPath);
                resourceInfo = modelDatabase.getResourceInfo(modelPath, null);
                return null;
            }

            public void finished() {
                // Update model info panel to display the new information
                updateModelInfoPanel(modelInfoValues, resourceInfo);
                modelInfoDialog.updateModelIcon(modelPath, iconUrl);

                if (waitDialog != null) {
                    waitDialog.setVisible(false);
                }
            }
        }
        Worker worker = new Worker();
        worker.start();
        waitDialog.setVisible(true);
    }

    /**
     * Reads the model info attributes from the database.
     *
     * @param modelPath a category ID and model name separated with a '/'
     *
     */
    private String[] updateModelInfo(String modelPath) {
        // Returns attributes in the order of Model.MODEL_ATTRIBUTES; the upload code reads index 0
        // as the version.
        return modelDatabase.getModelAttributes(modelPath, null, Model.MODEL_ATTRIBUTES);
    }

    /**
     * Updates model info panel.
     *
     * @param modelInfo model info stored as an array of strings
     * @param resourceInfo info about the model's resources
     */
    private void updateModelInfoPanel(String[] modelInfo, ResourceInfo[] resourceInfo) {
        // Expects exactly seven values; anything else shows an error and empties all three info
        // panels. The quality panel gets a copy in which a missing, dash or zero triangle count
        // (index 4) and a missing or dash dimension (index 5) are replaced by the viewer's local
        // values, so "-" becomes the loaded scene's triangle count. The type code defaults to 1
        // when no bank model is loaded.
        if (modelInfo == null || modelInfo.length != 7) {
            showError(
                    bundle.getString("Error_in_reading_model_info_on_server!"),
                    bundle.getString("Model_Info_Error"));
            modelInfoDialog.getModelInfoPanel().clear();
            modelInfoDialog.getResourceInfoPanel().clearResourceInfo();
            modelInfoDialog.getResourceInfoPanel().updateComponents();
            modelInfoDialog.getModelQualityPanel().clear();
            modelInfoDialog.pack();
        } else {

            modelInfoDialog.getModelInfoPanel().setModelInfo(modelInfo);
            // Update resources panel:
            modelInfoDialog.getResourceInfoPanel().setResourceInfo(resourceInfo);
            modelInfoDialog.getResourceInfoPanel().updateComponents();

            // Set model info replacement strings in case fields contain no or invalid values:
            String[] replacementModelInfo = modelInfo.clone();

            // If triangle count isnt present in database, as its optional
            if (viewer != null && viewer.getVrmlFileLoader() != null) {
                long triangleCount = 0l;
                try {
                    if (modelInfo[4] == null
                            || modelInfo[4].isEmpty()
                            || modelInfo[4].equals("-")) {
                        triangleCount = 0;
                    } else {
                        // An unparsable count leaves triangleCount at 0, which also triggers the
                        // local replacement.
                        triangleCount = Long.parseLong(modelInfo[4].trim());
                    }
                } catch (NumberFormatException nfe) {
                    // Ignore
                }

                if (triangleCount == 0) {
                    // Get local value as remote value wasn't set or valid:
                    replacementModelInfo[4] = String.valueOf(viewer.getVrmlFileLoader().getNumberOfTriangles());
                }

                // If for any reason we don't have an (optional) dimension
                if (modelInfo[5] == null
                        || modelInfo[5].isEmpty()
                        || modelInfo[5].equals("-")) {
                    // Get local value
                    Vector3d mDimentions = viewer.getModelDimensions();
                    replacementModelInfo[5] = mDimentions.x + "x" + mDimentions.y + "x" + mDimentions.z;
                }
            }
            
            // Update model quality panel:
            int modelType = loadedModel != null ? loadedModel.getType() : 1;
            modelInfoDialog.getModelQualityPanel().updateQualityAssessment(replacementModelInfo, resourceInfo, modelType);
            modelInfoDialog.pack();
        }
    }

    /**
     * Checks if the Model Info dialog is showing and active in the foreground.
     *
     * @return true if enabled and active, false otherwise
     */
    protected boolean isExpertInfoDialogActive() {
        if (modelInfoDialog != null && modelInfoDialog.isActive()) {
            return true;
        }
        return false;
    }

    /**
     * Updates comment panel.
     */
    public void updateCommentsPanel() {

        // Reads every details field but the last in one request and the last, the notes, in a
        // second one, so fields [a, b, c, notes] give a request for a, b, c plus one for notes and
        // a four-entry array. Index 1 is reformatted as a dimension before display, the result
        // becomes loadedDetails and the z-is-up state is checked again. Needs loadedModel to be
        // set.
        if (!commentsPanel.isOK()) {
            return;
        }

        String[] keys = commentsPanel.getElements();
        String[] attributeNames = new String[keys.length - 1];
        System.arraycopy(keys, 0, attributeNames, 0, keys.length - 1);
        String modelPath = loadedModel.getCategoryId() + "/" + loadedModel.getId();
        String[] modelAttributes = modelDatabase.getModelAttributes(modelPath, null, attributeNames);
        if (modelAttributes == null || modelAttributes.length != attributeNames.length) {
            showError(
                    bundle.getString("Error_in_reading_comments_on_server!"),
                    bundle.getString("Comments_Error"));
            commentsPanel.clear();
        } else {
            String[] attr = new String[modelAttributes.length + 1];
            System.arraycopy(modelAttributes, 0, attr, 0, modelAttributes.length);
            String notes = modelDatabase.getModelAttribute(modelPath, null, keys[keys.length - 1]);
            if (notes == null) {
                showError(
                        bundle.getString("Error_in_reading_comments_on_server!"),
                        bundle.getString("Comments_Error"));
                commentsPanel.clear();
            } else {
                attr[attr.length - 1] = notes;
            }

            // Get attr[1] as a dimensions value, format it correctly:
            attr[1] = formatDimensionString(attr[1]);

            commentsPanel.setComments(attr);
            loadedDetails = attr;
            checkIfZup();
        }
    }
    
    /**
     * Each call sets the viewer's z-up flag, true only when the panel's tag list contains z-is-up.
     */
    private void checkIfZup() {
        // If the loaded model includes the tag 'z-is-up', let the viewer treat the Z axis as upward facing
        if (TagUtils.toList(commentsPanel.getTags()).contains(new Tag("z-is-up", ""))) { 
            viewer.setZup(true);
        } else {
            viewer.setZup(false);
        }
    }

    /**
     * Checks the type of a loaded model (stored in the database)
     *
     * @param model a Model object
     */
    private void getAndSetModelType(Model model) {
        // Sets the given model's type code from its stored type: normal 1, manikin 2, room 4; a
        // failed read counts as normal, while a null value or unknown string leaves the model
        // unchanged.
        String modelPath = model.getPath();
        String[] fields = new String[]{"type"};
        String temp[] = modelDatabase.getModelAttributes(modelPath, null, fields);
        if (temp == null || temp.length != 1) {
            model.setType(1);
        } else {
            if (temp[0] == null) {
                return;
            } else if (temp[0].equalsIgnoreCase("normal")) {
                model.setType(1);
            } else if (temp[0].equalsIgnoreCase("room")) {
                model.setType(4);
            } else if (temp[0].equalsIgnoreCase("manikin")) {
                model.setType(2);
            }
        }
    }

    /**
     * Checks the type of a loaded model (stored in the database)
     */
    private void getAndSetModelType() {
        // Same mapping for loadedModel, which must be non-null, but it also updates the frame's
        // type and the details panel's type.
        String modelPath = loadedModel.getPath();
        String[] fields = new String[]{"type"};
        String temp[] = modelDatabase.getModelAttributes(modelPath, null, fields);
        if (temp == null || temp.length != 1) {
            type = "normal";
            commentsPanel.setType(1);
            loadedModel.setType(1);
        } else {
            if (temp[0] == null) {
                return;
            } else if (temp[0].equalsIgnoreCase("normal")) {
                type = "normal";
                commentsPanel.setType(1);
                loadedModel.setType(1);
            } else if (temp[0].equalsIgnoreCase("room")) {
                type = "room";
                commentsPanel.setType(4);
                loadedModel.setType(4);
            } else if (temp[0].equalsIgnoreCase("manikin")) {
                type = "manikin";
                commentsPanel.setType(2);
                loadedModel.setType(2);
            }
        }
    }

    /**
     * Open a local model. The user selects a model file from a file chooser.
     */
    protected void openLocalModel() {
        // Ask user to save opened model if it has not been saved
        if (!modelIsSaved) {
            // Offers to save an unsaved model and changed details, then shows a VRML chooser
            // titled for the current type; cancelling restores oldType.
            showSaveConfirmationDialog();
        }
        if (loadedDetails != null) {
            if (detailsChanged()) {
                showSaveDetailsConfirmationDialog();
            }
        }
        String title = "";
        if (type.equals("normal")) {
            title = ResourceBundle.getBundle("no/zenriro/hvrc/create/modelbank/modelbank").getString("Open_model");
        } else if (type.equals("manikin")) {
            title = ResourceBundle.getBundle("no/zenriro/hvrc/create/modelbank/modelbank").getString("Open_manikin");
        } else if (type.equals("room")) {
            title = ResourceBundle.getBundle("no/zenriro/hvrc/create/modelbank/modelbank").getString("Open_room_model");
        }

        CustomFilter filter = new CustomFilter("wrl");
        filter.setDescription(ResourceBundle.getBundle("no/zenriro/hvrc/create/modelbank/modelbank").getString("VRML_files"));

        JFileChooser fc = FileFactory.getFileChooser(title, localModelDirectory, filter);
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            openLocalModel(fc.getSelectedFile(), false);
            Object o = null;
        } else {
            // Open from file cancelled, set back type to old type:
            type = oldType;
            return;
        }
    }

    /**
     * Open a local model. A normal model opened from a file chooser in openLocalModel() or a model with an associated image.
     *
     * @param modelFile the file to open (e.g. *.wrl)
     * @param isImported whether the model has been imported from another file
     */
    private void openLocalModel(File modelFile, boolean isImported) {
        // Central path for every local model. It clears the scene, loads the file and on success
        // fills details, info, resources and quality data locally, because the model is not on the
        // server yet. A failed or cancelled load returns early with localModelFilePath null; a
        // good one ends by marking the model unsaved.
        if (CREATEVersion.DEBUG) {
            timer.start();
        }

        // A new local model makes the previously organized upload folder obsolete, so it is
        // deleted here.
        if (organizedModelDir != null) {
            FileUtils.deleteDir(organizedModelDir);
            organizedModelDir = null;
        }
        clear(); // Always clear to remove previous model before loading
        // The label gains an ellipsis while a local model is loaded; loading a bank model sets it
        // back to plain Save.
        saveMenuItem.setText(bundle.getString("Save") + "...");

        localModelDirectory = modelFile.getParentFile();
        modelIsImported = isImported;
        int loaded = MODEL_LOAD_ERROR;
        try {
            loaded = loadModel(modelFile.toURI().toURL().toExternalForm());
        } catch (Exception ex) {
            if (CREATEVersion.DEBUG) {
                ex.printStackTrace();
            }
            loaded = MODEL_LOAD_ERROR;
        }

        if (CREATEVersion.DEBUG) {
            timer.stop();
        }
        if (loaded == MODEL_LOAD_ERROR || loaded == MODEL_LOAD_CANCELED) {
            localModelFilePath = null;
            return; // Locally placed model could not be loaded

        } else {
            if (CREATEVersion.DEBUG) {
                System.out.println("Load time: " + timer.getTotalTime() + " sec");
            }
            // Backslashes become forward slashes, so C:\models\chair.wrl becomes
            // C:/models/chair.wrl and checkURLs can split at the last slash.
            localModelFilePath = modelFile.toString().replace('\\', '/');
            // Show progress
            getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            getGlassPane().setVisible(true);

            // Update comments panel for unsaved model
            commentsPanel.clear();
            loadedDetails = null;
            String name = FileUtils.getBaseName(localModelFilePath);
            commentsPanel.setModelName(name);
            commentsPanel.setNotes(viewer.getVrmlFileLoader().getDescription());

            modelInfoDialog.getModelInfoPanel().clear();
            // Show local version as "not installed"
            modelInfoDialog.getModelInfoPanel().setVersion(bundle.getString("Not_installed"));
            modelInfoDialog.getModelInfoPanel().setPolygons(viewer.getVrmlFileLoader().getNumberOfTriangles() + " triangles");
            long fileSize = modelFile.length(); // bytes
            modelInfoDialog.getModelInfoPanel().setFileSize(fileSize + " bytes");
            // The following metadata is not available for models not yet uploaded:
            modelInfoDialog.getModelInfoPanel().setDate(bundle.getString("Not_installed"));

            long modDate = modelFile.lastModified();
            Date modificationDate = new Date(modDate);
            String date = DateFormat.getDateInstance(DateFormat.SHORT).format(modificationDate);
            modelInfoDialog.getModelInfoPanel().setDateModified(date);
            updateDimensions();
            modelInfoDialog.getModelInfoPanel().setOwner(bundle.getString("Not_installed"));

            // Tools are hidden and the background image shown only while the 128 by 128 icon is
            // captured off-screen, then both are restored.
            viewer.setToolsVisible(false);
            viewer.useBackgroundImage(true);
            offScreenImage = OffscreenImageCapture.getInstance();
            offScreenImage.configure(viewer.getSimpleView().getView(), false);
            // Capture image with size of info panel icon
            bufImg = offScreenImage.captureImage(128, 128);
            viewer.useBackgroundImage(false);
            viewer.setToolsVisible(true);

            // Set image
            MediaTracker tracker = new MediaTracker(this);
            tracker.addImage(bufImg, 0);
            try {
                tracker.waitForID(0);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
            modelInfoDialog.setModelIconImage(bufImg, modelFile.getName());

            // Create the resource info objects
            VRMLParser vrmlParser = new VRMLParser();
            vrmlParser.readAndParseVRML(localModelFilePath);
            String[] images = vrmlParser.getTextureURLs();
            String[] urls = vrmlParser.getInlineURLs();
            String[] movieTextures = vrmlParser.getMovieTextureURLs();
            String[] externProtoURLs = vrmlParser.getExternProtoURLs();
            String[] audioURLs = vrmlParser.getAudioClipURLs();
            // One slot per resource, filled in the order images, inline files, movie textures,
            // extern protos, audio clips; 2 images and 1 inline file put the inline entry at index
            // 2 and start the next group at 3.
            ResourceInfo[] rInfo = new ResourceInfo[images.length + urls.length + movieTextures.length + externProtoURLs.length + audioURLs.length];

            // Ensure legal filenames for upload
            okToUpload = hasModelGotValidFilepaths(modelFile.getName(), images);
            okToUpload = okToUpload && hasModelGotValidFilepaths(modelFile.getName(), urls);
            okToUpload = okToUpload && hasModelGotValidFilepaths(modelFile.getName(), movieTextures);
            okToUpload = okToUpload && hasModelGotValidFilepaths(modelFile.getName(), externProtoURLs);
            okToUpload = okToUpload && hasModelGotValidFilepaths(modelFile.getName(), audioURLs);

            int counter = 0;

            // checkURLs rewrites relative entries in place to file URLs before they are stored,
            // and the codes 1, 2, 4, 16 and 8 mark the group of each entry.
            if (images.length != 0) {
                checkURLs(images, localModelFilePath);
                for (int i = 0; i < images.length; i++) {
                    rInfo[i] = new ResourceInfo(images[i], "?", "?", 1);
                }
                counter += images.length;
            }
            if (urls.length != 0) {
                checkURLs(urls, localModelFilePath);
                for (int i = 0; i < urls.length; i++) {
                    rInfo[counter + i] = new ResourceInfo(urls[i], "?", "?", 2);
                }
                counter += urls.length;
            }
            if (movieTextures.length != 0) {
                checkURLs(movieTextures, localModelFilePath);
                for (int i = 0; i < movieTextures.length; i++) {
                    rInfo[counter + i] = new ResourceInfo(movieTextures[i], "?", "?", 4);
                }
                counter += movieTextures.length;
            }
            if (externProtoURLs.length != 0) {
                checkURLs(externProtoURLs, localModelFilePath);
                for (int i = 0; i < externProtoURLs.length; i++) {
                    rInfo[counter + i] = new ResourceInfo(externProtoURLs[i], "?", "?", 16);
                }
                counter += externProtoURLs.length;
            }
            if (audioURLs.length != 0) {
                checkURLs(audioURLs, localModelFilePath);
                for (int i = 0; i < audioURLs.length; i++) {
                    rInfo[counter + i] = new ResourceInfo(audioURLs[i], "?", "?", 8);
                }
            }
            modelInfoDialog.getResourceInfoPanel().setResourceInfo(rInfo);
            modelInfoDialog.getResourceInfoPanel().updateComponents();

            // Filesize is already set above
            String modified = date;
            String triangles = String.valueOf(viewer.getVrmlFileLoader().getNumberOfTriangles());
            String dimension = "";
            Vector3d mDimentions = viewer.getModelDimensions();
            dimension = mDimentions.x + "x" + mDimentions.y + "x" + mDimentions.z;
            // Uses the same seven-slot layout as server info: 1 file size, 3 modified date, 4
            // triangles, 5 dimension, and the other slots say not installed.
            String[] modelInfo = new String[7];
            modelInfo[0] = bundle.getString("Not_installed");
            modelInfo[1] = String.valueOf(fileSize);
            modelInfo[2] = bundle.getString("Not_installed");
            modelInfo[3] = modified;
            modelInfo[4] = triangles;
            modelInfo[5] = dimension;
            modelInfo[6] = bundle.getString("Not_installed");
            // Update quality assessment:
            int modelType = 1;
            if (type.startsWith("manikin")) {
                modelType = 2;
            } else if (type.startsWith("room")) {
                modelType = 4;
            }
            modelInfoDialog.getModelQualityPanel().updateQualityAssessment(modelInfo, rInfo, modelType);
            modelInfoDialog.pack();

            // Hide progress
            getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            getGlassPane().setVisible(false);

            // Remove highlight around last loaded icon, if any
            if (modelBank.getLastObjectMarkedAsLoaded() != null) {
                modelBank.getLastObjectMarkedAsLoaded().setLoaded(false);
            }

            saveMenuItem.setEnabled(true);
            exportModelMenuItem.setEnabled(false);
            cutItemMenuItem.setEnabled(false);
            deleteItemMenuItem.setEnabled(false);
            setModelInfoButtonsEnabled(true);
            
            // A model opened as a manikin is validated; if required joints are missing the user is
            // warned and the type drops to normal.
            if (type.startsWith("manikin")) {
                if (!manikinCheck.checkManikinFile(localModelFilePath)) {
                    // Not a valid manikin
                    showWarning(bundle.getString("This_is_not_a_valid_manikin_file.") + "\n"
                            + bundle.getString("The_following_required_nodes_are_missing") + ":\n" + manikinCheck.getMissingRequiredJoints() + "\n\n"
                            + bundle.getString("If_you_choose_to_upload_it,") + "\n"
                            + bundle.getString("it_will_be_uploaded_as_a_normal_model."),
                            bundle.getString("Not_valid_manikin_file_warning."));
                    // Switch type to normal as the manikin is not valid
                    type = "normal";
                    commentsPanel.setType(1);
                } else {                    
                    commentsPanel.setType(2);
                }

            } else if (type.startsWith("room")) {
                commentsPanel.setType(4);
            } else if (type.startsWith("normal")) {
                commentsPanel.setType(1);
            }
        }
        updateModelStructureOverview();
        updateSnapObjGUI();
        updateWindowTitle();
        modelIsSaved = false;
    }

    /**
     * Import an image as a normal model.
     */
    final protected void importImage() {
        // Ask user to save opened model if it has not been saved
        oldType = type;
        // Image import always produces a normal model; after the save prompts, the importer dialog
        // writes a model file that is opened as imported, and cancelling any step returns without
        // loading.
        if (!modelIsSaved) {
            showSaveConfirmationDialog();
        }
        if (loadedDetails != null) {
            if (detailsChanged()) {
                showSaveDetailsConfirmationDialog();
            }
        }
        type = "normal";

        JFileChooser fc = new JFileChooser();
        if (localImageFolder != null) {
            fc.setCurrentDirectory(localImageFolder);
        }
        fc.setDialogTitle(bundle.getString("Open_image"));
        // The chooser's first default filter is removed and an image filter added in its place.
        fc.removeChoosableFileFilter(fc.getChoosableFileFilters()[0]);
        fc.addChoosableFileFilter(new ImageFileFilter());
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File imageFile = fc.getSelectedFile();
            localImageFolder = imageFile.getParentFile();
            String imageDir = imageFile.getParent();
            String image = imageFile.getName();

            ImageImporterDialog dialog = new ImageImporterDialog(this, true, imageDir, image);
            if (dialog.isImageLoaded()) {
                dialog.setVisible(true);
                String modelPath = dialog.getModelLocation();
                if (modelPath != null && !modelPath.equals("")) {
                    imageName = dialog.getModelName();
                    File modelFile = new File(modelPath);
                    openLocalModel(modelFile, true); // Import as new model
                    localModelDirectory = modelFile.getParentFile();
                } else {
                    return;
                }
            } else {
                return;
            }
        } else {
            return;
        }
    }

    /**
     * Lets the user import a model.
     */
    final protected void importModel() {
        // Ask user to save opened model if it has not been saved
        oldType = type;
        // After the save prompts, asks for the type, then for a file with any extension the
        // pluggable loaders support, starting in the last model folder.
        if (!modelIsSaved) {
            showSaveConfirmationDialog();
        }
        if (loadedDetails != null) {
            if (detailsChanged()) {
                showSaveDetailsConfirmationDialog();
            }
        }

        SelectModelTypeDialog dialog = new SelectModelTypeDialog(this, true);
        dialog.setVisible(true);
        if (dialog.getModelType() != null) {
            // Keep old type before it is changed
            if (type != null) {
                oldType = type;
            }
            if (dialog.getModelType().equalsIgnoreCase(String.valueOf('R'))) {
                type = "room";
            } else if (dialog.getModelType().equalsIgnoreCase(String.valueOf('M'))) {
                type = "manikin";
            } else {
                type = "normal";
            }
        } else {
            return;
        }

        CustomFilter defaultFilter = new CustomFilter(PluggableLoader.getSupportedExtensions());
        JFileChooser fc = new JFileChooser();
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setDialogTitle(bundle.getString("Open_Model"));
        fc.removeChoosableFileFilter(fc.getChoosableFileFilters()[0]);
        fc.setFileFilter(defaultFilter);
        if (localModelDirectory != null) {
            fc.setCurrentDirectory(localModelDirectory);
        }
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = fc.getSelectedFile();
        importModel(file);
        localModelDirectory = file.getParentFile();
    }

    /**
     * Imports a model from the given file and opens the converted model.
     * @param file the source file to import the model from
     */
    public void importModel(File file) {
        // Copies the source into a fresh temporary folder named create_import_ plus the current
        // milliseconds, picks a target .wrl name and runs the converter dialog. Only a successful
        // conversion saves the converter settings under create.mbt.convert. and opens the result
        // as an imported model; a null or non-file argument does nothing.
        if (file != null && file.isFile()) {
            final File newModelFile;
            try {
                String tempDirectory = System.getProperty("java.io.tmpdir");
                if (tempDirectory == null) {
                    System.err.println("MBT: importModel(): Failed to access temporary directory.");
                } else {
                    tempDirectory = tempDirectory.replace('\\', File.separatorChar);
                }
                String tmpDirPath = tempDirectory + File.separatorChar + "create_import_" + System.currentTimeMillis();
                File newModelDirectory = new File(tmpDirPath);

                if (!newModelDirectory.mkdirs()) {
                    System.err.println("Error: Failed to create " + newModelDirectory);
                }

                newModelDirectory.deleteOnExit();
                // Copy the source file to the temporary directory
                String tmpURLStr = tmpDirPath + File.separatorChar + file.getName();
                FileUtils.copyFile(file, new File(tmpURLStr));
                String modelName = FileUtils.getBaseName(file);
                // Names starting with SUPreview or model are replaced: SUPreview gets the user
                // name and time, and model takes the cleaned parent folder name when
                // FileUtils.getDirectories of that folder returns at most two entries, otherwise
                // model_ plus user and time.
                if (modelName.startsWith("SUPreview")) {
                    modelName = "SUPreview_" + Server.getUsername() + "_" + System.currentTimeMillis();
                }
                if (modelName.startsWith("model")) {
                  if (FileUtils.getDirectories(file.getParentFile()).length <= 2) {
                    modelName = TextUtils.filterUnsupportedCharacters(file.getParentFile().getName());
                  } else {
                      modelName = "model_" + Server.getUsername() + "_" + System.currentTimeMillis();
                  }
                }
                File newModelFileTmp = new File(tmpDirPath + File.separatorChar + modelName +".wrl");                
                newModelFile = newModelFileTmp;
            } catch (IOException e) {
                System.err.println("MBT: importModel(): " + e.getMessage());                
                e.printStackTrace();
                showError(bundle.getString("disk_write_failed") + ":\n"
                        + e.getMessage(), bundle.getString("File_System_Error"));
                return;
            }
            if (newModelFile != null) {
                ImportSettings importSettings = PropertyOwnerFactory.create(ImportSettings.class);
                // Normal models are imported without preserving names.
                if (type.equals("normal")) {
                    importSettings.preserveNames.forceSet(false);
                }
                AdjustmentSettings convertModel = (AdjustmentSettings) PropertyOwnerUserPreferencesIO.create(
                        UserPreferences.getPrefs(), AdjustmentSettings.class, "create.mbt.convert.");

                boolean importSuccessful = ModelImporter.importWithDialog(this, file, newModelFile, convertModel, importSettings);
                if (importSuccessful) {
                    PropertyOwnerUserPreferencesIO.save(UserPreferences.getPrefs(), convertModel, "create.mbt.convert.");
                    importedModelFile = file;
                    openLocalModel(newModelFile, true);
                }
            }
        }
    }

    /**
     * Create a 2D snapshot of the currently loaded model in 3D
     */
    public void export2DGraphic() {
        // The snapshot dialog works on the current view and canvas of the viewer.
        SnapshotDialog d = new SnapshotDialog(viewer.getSimpleView().getView(),
                viewer.getSimpleView().getCanvas3D(), this, true);
        d.setVisible(true);
    }

    /**
     * Prefixes relative entries in place with file: and the model's folder, leaving http, https
     * and file URLs alone; tex/wood.jpg with model path /home/m/chair.wrl becomes
     * file:/home/m/tex/wood.jpg.
     */
    private void checkURLs(String[] url, String modelPath) {
        String modelDirPath = modelPath.substring(0, modelPath.lastIndexOf("/") + 1);
        for (int i = 0; i < url.length; i++) {
            if (!url[i].startsWith("http:") && !url[i].startsWith("https:") && !url[i].startsWith("file:")) {
                url[i] = "file:" + modelDirPath + url[i];
            }
        }
    }

    //**************************************************************************
    // Window Listener
    //**************************************************************************
    @Override
    public void windowClosing(WindowEvent e) {
        // Closing the window goes through the same confirmation as Exit.
        doExit();
    }

    @Override
    public void windowActivated(WindowEvent e) {
        // The 3D view is repainted when the window is activated, opened or restored.
        viewer.repaint();
    }

    @Override
    public void windowClosed(WindowEvent e) {
    }

    @Override
    public void windowDeactivated(WindowEvent e) {
    }

    @Override
    public void windowDeiconified(WindowEvent e) {
        viewer.repaint();
        iconified = false;
    }

    @Override
    public void windowIconified(WindowEvent e) {
        iconified = true;
    }

    @Override
    public void windowOpened(WindowEvent e) {
        viewer.repaint();
    }

    protected boolean isIconified() {
        return iconified;
    }

    //**************************************************************************
    // HostChangedListener implementation
    //**************************************************************************
    /**
     * Reset GUI when host has been changed.
     */
    @Override
    public void hostChanged() {
        // A host change rebuilds the GUI for the new server's login state.
        resetGUI();
    }

    /**
     * Drops any loaded model and rebuilds panels for the login state. Logged out, catalog and
     * details are emptied and every model and catalog action disabled; logged in, details are
     * rebuilt from the server's template, the catalog is recreated and open, import, reload and
     * install are enabled. Both branches end with an empty viewer, a closed info dialog and a
     * saved state.
     */
    private void resetGUI() {
        if (!modelDatabase.isLoggedIn()) {
            modelBank.removeAll();
            modelBank.setEnabled(false);
            modelBank.repaint();

            commentsPanel.removeAll();
            commentsPanel.repaint();
            commentsTitledPanel.setVisible(false);

            openMenuItem.setEnabled(false);
            importImageMenuItem.setEnabled(false);
            importModelMenuItem.setEnabled(false);
            exportModelMenuItem.setEnabled(false);
            export2DGraphicMenuItem.setEnabled(false);
            installPackageMenuItem.setEnabled(false);
            reloadMBMenuItem.setEnabled(false);
            addCategoryMenuItem.setEnabled(false);
            renameCategoryMenuItem.setEnabled(false);
            deleteCategoryMenuItem.setEnabled(false);
            deleteItemMenuItem.setEnabled(false);
            cutCategoryMenuItem.setEnabled(false);
            cutItemMenuItem.setEnabled(false);
            pasteMenuItem.setEnabled(false);
            objectTagEditor.setEnabled(false);
        } else {
            commentsPanel.removeAll();
            commentsPanel.setTemplate(modelDatabase.getDetailsTemplate());
            commentsPanel.initComponents(); 
            commentsTitledPanel.setMinimumSize(new Dimension(232, 500));
            commentsTitledPanel.setPreferredSize(new Dimension(232, 700));
            commentsTitledPanel.setMaximumSize(new Dimension(232, 10000));            
            commentsTitledPanel.setVisible(true);
            commentsPanel.repaint();
            loadComments = true;
            divideHorizontalSplitPane.resetToPreferredSizes();
            divideHorizontalSplitPane.validate();
            // The divider sits left of the details column at frame width minus catalog preferred
            // width minus 256, so 1280 - 217 - 256 = 807 pixels.
            divideHorizontalSplitPane.setDividerLocation(getWidth() - modelBankTitledPane.getPreferredSize().width - 256);

            updateModelBank();

            openMenuItem.setEnabled(true);
            importImageMenuItem.setEnabled(true);
            importModelMenuItem.setEnabled(true);
            reloadMBMenuItem.setEnabled(true);
            installPackageMenuItem.setEnabled(true);
            addCategoryMenuItem.setEnabled(false);
            renameCategoryMenuItem.setEnabled(false);
            deleteCategoryMenuItem.setEnabled(false);
            deleteItemMenuItem.setEnabled(false);
            cutCategoryMenuItem.setEnabled(false);
            cutItemMenuItem.setEnabled(false);
            pasteMenuItem.setEnabled(false);
            objectTagEditor.setEnabled(true);
        }

        loadedModel = null;
        localModelFilePath = null;
        export2DGraphicMenuItem.setEnabled(false);
        saveMenuItem.setEnabled(false);
        updateWindowTitle();
        setViewControlsEnabled(false);
        modelStructureOverviewButton.setVisible(false);
        snapBoxButton.setVisible(false);
        viewer.clear();
        loadedDetails = null;
        // Re-applies the details toggle and closes the info dialog for the new state.
        showModelDetails();
        modelInfoMenuItem.setSelected(false);
        infoButton.setSelected(false);
        showModelInfo();
        modelInfoDialog.clear();
        setModelInfoButtonsEnabled(false);
        modelIsSaved = true;
        validate();
        repaint();
    }

    /**
     * Recreates the model bank panel.
     */
    public void updateModelBank() {
        // Builds a new catalog panel from the server's category structure URL, sized for three
        // large or four small icons, registers this frame on it as icon and bank listener and
        // swaps it into the titled pane.
        if (prefs == null) {
            System.err.println("MBT: MainFrame: updateModelBank(): Missing preferences");
            return;
        }

        int width;
        if (smallIcons) {
            width = (IconPanel.getSmallIconWidth() * 4) + 25;
        } else {
            width = (IconPanel.getLargeIconWidth() * 3) + 25;
        }

        modelBank = new MBTModelBankPanel(this, modelDatabase, modelDatabase.getCategoryStructureURL());
        modelBank.smallIcons(smallIcons);
        modelBank.iconText(iconText);
        modelBank.addModelIconListener(this);
        modelBank.addModelBankListener(this);
        modelBank.setMinimumSize(new Dimension(width, 600));
        modelBank.setPreferredSize(new Dimension(width, 600));
        modelBank.setMaximumSize(new Dimension(width, 600));
        modelBank.setEnabled(true);
        modelBankTitledPane.getContentPanel().removeAll();
        modelBankTitledPane.getContentPanel().add(modelBank, BorderLayout.CENTER);
    }

    private void updateDimensions() {
        // Raw x by y by z values are formatted with units and shown in both the info panel and the
        // details panel.
        Vector3d d = viewer.getModelDimensions();
        String s = d.x + "x" + d.y + "x" + d.z;
        // Format as: amount unit x amount unit x amount unit:
        String dimension = formatDimensionString(s);
        modelInfoDialog.getModelInfoPanel().setDimension(dimension);
        commentsPanel.setDimension(dimension);
    }

    private String formatDimensionString(String s) {
        return UnitConverter.formatDimensionString(s);
    }

    /**
     * Shows confirmation dialog to ask user if he wants to save the currently opened model.
     */
    private void showSaveConfirmationDialog() {

        // Ask user to save opened model if it has not been saved
        int nReturn = JOptionPane.showConfirmDialog(this,
                bundle.getString("The_opened_model_has_not_been_saved.") + "\n"
                + bundle.getString("Do_you_want_to_save_this_model?"),
                bundle.getString("Save_opened_model?"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        // Yes uploads the model with the type it had before the latest type choice, then restores
        // the new one; with type room and oldType normal, the model is saved as normal and type
        // returns to room.
        if (nReturn != JOptionPane.YES_OPTION) {
            return;
        } else {
            // If user wants to save the model, save it
            String saved = null;
            // Check if type has been changed
            if (!type.equals(oldType)) {
                // Save current type
                saved = type;
                // Restore oldtype
                type = oldType;
            }
            saveModel();
            // Restore new type here
            if (saved != null) {
                type = saved;
            }
        }
    }

    /**
     * Delete loaded model.
     */
    private void deleteModel() {
        // Ask user if loaded model should be deleted
        int nReturn = JOptionPane.showConfirmDialog(this,
                bundle.getString("Are_you_sure_you_want_to_delete_this_model?"),
                bundle.getString("Delete_model?"), JOptionPane.YES_NO_OPTION);
        // Deletes the loaded model after confirmation; menu items are disabled only when the
        // deletion succeeds.
        if (nReturn == JOptionPane.YES_OPTION) {
            if (loadedModel != null) {
                if (deleteModel(loadedModel)) {
                    loadedModel = null;
                    cutItemMenuItem.setEnabled(false);
                    deleteItemMenuItem.setEnabled(false);
                    exportModelMenuItem.setEnabled(false);
                }
            }
        }
    }

    /**
     * Delete a model.
     *
     * @param mInfo the model to delete
     *
     */
    private boolean deleteModel(Model mInfo) {
        // Success needs the database to return exactly 1. The category is then reread, and if the
        // deleted model's icon URL equals the loaded one, the scene is cleared and the catalog
        // returns to the library of the last load.
        boolean isSuccess = true;

        getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        getGlassPane().setVisible(true);
        if (modelDatabase.deleteModel(mInfo.getPath(), null) != 1) {
            isSuccess = false;
        }
        if (!isSuccess) {
            showError(bundle.getString("Error_deleting_model"),
                    bundle.getString("Delete_model_Error"));
        } else {
            // Reload model bank
            if (!modelBank.readLibrary(mInfo.getCategoryId())) {
                showError(
                        bundle.getString("Error_in_reading_library_on_server!") + "\n"
                        + bundle.getString("Check_that_you_are_connected_to_a_valid_server!"),
                        bundle.getString("Read_library_Error"));
            }
            if (loadedModel != null && loadedModel.getIconURL().equals(mInfo.getIconURL())) {
                // The loaded model was deleted, remove it from the workspace
                clear();
                // Set back the path to the last loaded object's library
                modelBank.setSelectedTreePath(pathToLoadedObjectsLibrary);

                loadedDetails = null;
            }
        }
        getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        getGlassPane().setVisible(false);

        return isSuccess;

    }

    /**
     * Cut a model.
     *
     * @param mInfo the model to cut
     */
    private void cutModel(Model mInfo) {
        // Stores the model on the catalog clipboard and enables Paste.
        modelBank.setClipboard(mInfo);
        pasteMenuItem.setEnabled(true);
    }

    /**
     * Compares stored details, trimmed and with null as empty, to the panel's current values over
     * the stored length; stored " chair " and shown "chair" count as equal, and so do stored null
     * and shown "". Null stored entries are replaced by "" as a side effect.
     */
    private boolean detailsChanged() {
        if (loadedDetails == null) {
            return false;
        }
        String[] newDetails = commentsPanel.getComments();
        for (int i = 0; i < loadedDetails.length; i++) {
            if (loadedDetails[i] == null) {
                loadedDetails[i] = "";
            }
            if (!loadedDetails[i].trim().equals(newDetails[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Yes writes the details through commitComments, and any other answer leaves the server
     * untouched.
     */
    private void showSaveDetailsConfirmationDialog() {
        int nReturn = JOptionPane.showConfirmDialog(this,
                bundle.getString("You_have_changed_some_details_for_this_model.") + "\n"
                + bundle.getString("Do_you_want_to_save_the_changes?"),
                bundle.getString("Save_details?"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (nReturn != JOptionPane.YES_OPTION) {
            return;
        } else {
            commitComments();
        }
    }

    /**
     * Checks if the model file and all the associated resource files have legal file names.
     *
     * @param name the model file name
     * @param resources a list of resource file names.
     * @return true if valid and false if not.
     */
    private boolean hasModelGotValidFilepaths(String name, String[] resources) {
        // Checks the model's base name first, then each resource's base name, and a resource
        // without an extension counts as invalid. The loop stops at the first bad resource and the
        // warning shows its full entry; resources [tex/wood.jpg, tex/oak] stop at tex/oak for
        // lacking an extension.
        boolean isValid = true;
        String[] tmp = new String[resources.length];
        System.arraycopy(resources, 0, tmp, 0, resources.length);
        String check = null;
        for (int i = 0; i < tmp.length + 1; i++) {
            if (i == 0) {
                check = name;
                name = FileUtils.getBaseName(name); // Ensure extension has been removed
                isValid = TextUtils.checkLegalFileName(name);
            } else {
                check = FileUtils.getName(tmp[i - 1]);
                if (check.lastIndexOf('.') != -1) {
                    check = FileUtils.getBaseName(check);
                    isValid = TextUtils.checkLegalFileName(check);
                } else {
                    // No extension
                    if (CREATEVersion.DEBUG) {
                        System.out.println("MBT: MainFrame : hasModelGotValidFilepaths() File " + tmp[i - 1] + " is missing extension");
                    }
                    isValid = false;
                }
                if (!isValid && check != null) {
                    // Set faulty check to be displayed below
                    check = tmp[i - 1];
                    break;
                }
            }
        }
        if (!isValid && check != null) {
            if (CREATEVersion.DEBUG) {
                System.out.println("MBT: MainFrame : checkLegalFileName() File " + check + " is illegal format");
            }
            showWarning(bundle.getString("This_model_uses_a_file_that_is_named_using_an_unsupported_naming_convention") + ":\n\n"
                    + "  "
                    + check + "\n\n"
                    + bundle.getString("Please_change_filenames_and_update_the_VRML_file."), bundle.getString("Model_Resource_Error"));
        }
        return isValid;
    }

    /**
     * Initializes the model structure overview button and dialog
     */
    private void initStructureOverview() {
        // Button and non-modal dialog stay in step: the button shows or hides the dialog, and
        // closing the dialog unselects the button.
        modelStructureOverviewButton = new RoomConfiguratorTreeButton();
        modelStructureOverview = new RoomConfiguratorTreeDialog(this, false); // non-modal
        modelStructureOverviewButton.addActionListener((ActionEvent ae) -> {
            modelStructureOverview.setVisible(((JToggleButton) ae.getSource()).isSelected());
        });
        modelStructureOverview.addWindowListener(new java.awt.event.WindowAdapter() {

            @Override
            public void windowClosing(java.awt.event.WindowEvent windowEvent) {
                modelStructureOverviewButton.setSelected(false);
            }
        });
    }

    /**
     * Only room and manikin models get a structure view: for them the tree is rebuilt from the
     * viewer's named objects and scene, title and tooltip match the type, and the button is shown;
     * for other types the button is hidden.
     */
    private void updateModelStructureOverview() {
        if (CREATEVersion.DEBUG) {
            if (type == null) {
                System.err.println("MBT: MainFrame: updateModelStructureOverview(): Model type not set");
            }
        }
        boolean structureInfoIsAvailable = false;

        if (type != null
                && (type.equals("room") || type.equals("manikin"))) {
            structureInfoIsAvailable = true;
        }

        if (modelStructureOverview != null && structureInfoIsAvailable) {
            if (CREATEVersion.DEBUG) {
                System.err.println("MBT: MainFrame: updateModelStructureOverview(): Preparing mode structure");
            }
            modelStructureOverviewButton.setSelected(false);
            modelStructureOverview.updateTree(viewer.getNamedObjects(),
                    viewer.getSceneBG(), commentsPanel.getModelName());
        }

        if (type != null) {
            if (type.equals("manikin")) {
                modelStructureOverview.setTitle(bundle.getString("Model_Structure"));
                modelStructureOverviewButton.setToolTipText(bundle.getString("Show_model_structure"));
            } else if (type.equals("room")) {
                modelStructureOverview.setTitle(bundle.getString("Room_Configuration"));
                modelStructureOverviewButton.setToolTipText(bundle.getString("Show_room_configuration"));
            }
        }
        // Show or hide the Model Structure Overview Button
        if (type != null
                && structureInfoIsAvailable) {
            modelStructureOverviewButton.setVisible(true);
        } else {
            modelStructureOverviewButton.setVisible(false);
        }
    }

    /**
     * Off means white and on means the saved colour; the choice is stored through ColorSelector.
     */
    private void showBackground(boolean selected) {
        if (!selected) {
            useBackgroundColor(Color.white);
        } else {
            Color newBackgroundColor = ColorSelector.getBackgroundColor(prefs);
            useBackgroundColor(newBackgroundColor);
        }
        ColorSelector.setShowBackground(selected, prefs);
    }

    /**
     * A new colour reaches the viewer only while the background option is on; otherwise the viewer
     * stays white.
     */
    private void selectBackgroundColor() {
        Color newBackgroundColor = ColorSelector.showDialog(this, prefs);
        if (ColorSelector.getShowBackground(prefs)) {
            // Use specified color only if background is enabled
            useBackgroundColor(newBackgroundColor);
        }
    }

    /**
     * Null is ignored; the colour goes to the 3D background as float components and to the Swing
     * component background.
     */
    private void useBackgroundColor(Color background) {
        if (null != background) {
            // Set background
            Color3f c3f = new Color3f(background.getColorComponents(null));
            viewer.setBackgroundColor(c3f);
            viewer.setBackground(background);
        }
    }

    private void reloadModelBank() {
        modelBank.updateTree();
    }

    /**
     * Snap objects are detected from the named objects right after each load; updateSnapObjGUI
     * then shows the button only for such models and re-shows their boxes if it is selected.
     */
    private void checkForSnapBoxes() {
        SnapObjectsHandler.checkIfSnapObject(viewer.getNamedObjects());
    }

    private void updateSnapObjGUI() {
        // Update the buttons visibility and state
        snapBoxButton.setVisible(SnapObjectsHandler.isSnapObject());
        if (snapBoxButton.isSelected()) {
            setSnapBoxesVisible(true);
        }
    }

    private void setSnapBoxesVisible(boolean visible) {
        SnapObjectsHandler.setSnapBoxesVisible(visible);
    }

    /**
     * Returns the organized folder, or null when organizing fails. For imported models the
     * original source file is added after organizing succeeds.
     */
    private File organizeLocalModelFiles() {
        File tmpModelDir = null;
        // Call setCopyZippedOriginalOnly() for the modelFilesOrganizer in advance
        // of the organizeVRMLFile call 
        modelFilesOrganizer.setCopyZippedOriginalOnly(modelIsImported);
        if (modelFilesOrganizer.organizeVRMLFile(localModelFilePath)) {
            if (modelIsImported && importedModelFile != null) {
                modelFilesOrganizer.addOriginal(importedModelFile.getAbsolutePath());
            }
            tmpModelDir = modelFilesOrganizer.getOrganizedDirectory();
        }
        return tmpModelDir;
    }

    /**
     * Info and details toggles are switched together, since both need a loaded model.
     */
    private void setModelInfoButtonsEnabled(boolean enabled) {
        infoButton.setEnabled(enabled);
        modelInfoMenuItem.setEnabled(enabled);
        detailsButton.setEnabled(enabled);
    }

    /**
     * On Mac OS X the choice is only saved and takes effect after a restart. Elsewhere both
     * catalog views switch at once, widths are recomputed and the selected library reread so icons
     * redraw at the new size; the titled pane gets 10 pixels more than the panel.
     */
    private void smallIcons(boolean active) {
        prefs.setBooleanProperty("create.mbt.smallIcons", active);
        prefs.savePreferencesFile();
        if (HostPlatform.isMacOSX()) {
            // Need to notify user to restart the application for the changes to take effect
            showInformationDialog(ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("This_application_must_be_restarted_for_changes_to_take_effect"),
                    bundle.getString("Catalog_Icons"));
            return;
        }

        smallIcons = active;
        modelBank.smallIcons(active);
        tagPanel.getModelBank().smallIcons(active);

        int width = (IconPanel.getLargeIconWidth() * 3) + 25;
        if (smallIcons) {
            width = (IconPanel.getSmallIconWidth() * 4) + 25;
        }
        modelBankTitledPane.setPreferredSize(new Dimension(width+10, 768));
        modelBank.setPreferredSize(new Dimension(width, 600));
        modelBank.setSize(new Dimension(width, 600));

        divideHorizontalSplitPane.revalidate();
        validate();
        repaint();

        modelBank.readLibrary(modelBank.getSelectedLibrary());
        tagPanel.getModelBank().readLibrary(modelBank.getSelectedLibrary());
    }

    /**
     * Saves the choice and rereads the selected library in both catalog views so icon labels
     * appear or disappear.
     */
    private void iconText(boolean selected) {
        iconText = selected;
        prefs.setBooleanPropertyAndSave("create.mbt.iconText", iconText);
        modelBank.iconText(iconText);
        modelBank.readLibrary(modelBank.getSelectedLibrary());
        tagPanel.getModelBank().iconText(iconText);
        tagPanel.getModelBank().readLibrary(modelBank.getSelectedLibrary());
    }

    /**
     * Switches the viewer between line and filled polygons for the structure tree's wireframe
     * nodes and tells the tree which polygon mode to reset to.
     */
    private void wireframeView(boolean active) {
        if (modelStructureOverview != null) {
            viewer.setWireframeView(active, modelStructureOverview.getRoomConfiguratorTree().getWireframeNodes());
            if (active) {
                modelStructureOverview.getRoomConfiguratorTree().setResetPolygonMode(PolygonAttributes.POLYGON_LINE);
            } else {
                modelStructureOverview.getRoomConfiguratorTree().setResetPolygonMode(PolygonAttributes.POLYGON_FILL);
            }
        }
    }

    /**
     * Update the states of menu items when a model has been loaded or unloaded. Menu items that are independent (or dependent) on the modelBank state should
     * *not* be updated here.
     *
     * @param enabled should be true if a model has been loaded
     */
    private void updateMBMenuStates(boolean enabled) {
        saveMenuItem.setEnabled(enabled);
        cutItemMenuItem.setEnabled(enabled);
        deleteItemMenuItem.setEnabled(enabled);
        exportModelMenuItem.setEnabled(enabled);
        showDimensionsViewMenuItem.setEnabled(enabled);
        showOriginViewMenuItem.setEnabled(enabled);
        setModelInfoButtonsEnabled(enabled);
    }
    
    protected synchronized void setArg(File file) {
        argFile = file;
    }

    protected synchronized File getArg() {
        return argFile;
    }
    
    // Check if a model loaded as a normal model contains a manikin, and if so,
    // let the user choose to treat it as a manikin.
    private void detectManikin(final String urlString) {
        // Acts only when the scene has a node named HumanoidRoot and the file passes the manikin
        // check. The question is posted with invokeLater because this runs on a loader worker, and
        // Yes switches type to manikin; a non-file URL makes new File(uri) throw
        // IllegalArgumentException, which is printed and ignored.
        if (viewer.getNamedObjects().containsKey("HumanoidRoot")) {
            try {
                final URI uri = new URI(urlString);
                final File file = new File(uri);
                final String filename = file.getCanonicalPath();
                if (manikinCheck.checkManikinFile(filename)) {
                    SwingUtilities.invokeLater(() -> {
                        Frame domFrame;
                        // Uses the second open frame as parent when more than one exists,
                        // otherwise no parent.
                        if (getFrames().length > 1) {
                            domFrame = getFrames()[1];
                        } else {
                            domFrame = null;
                        }
                        int response = JOptionPane.showConfirmDialog(
                            domFrame,
                            bundle.getString("THE MODEL LOADED CONTAINS A MANIKIN BUT HAS BEEN LOADED AS AN ORDINARY OBJECT.") + "\n"
                                    + bundle.getString("DO YOU WANT TO TREAT THIS MODEL AS A MANIKIN INSTEAD?"),
                                    bundle.getString("MANIKIN MODEL DETECTED"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

                        if (response == JOptionPane.YES_OPTION) {
                            type = "manikin";
                            commentsPanel.setType(2);
                        }
                    });
                }
            } catch (URISyntaxException | IOException | IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    // Handle a change in size of the frame, ensure the details window is not too small
    private class ResizeComponentListener extends ComponentAdapter {
        @Override
        public void componentResized(ComponentEvent evt) {
            // When details are shown and narrower than 100 pixels, clicking the details button
            // hides them, and its listener saves that choice.
            if (divideHorizontalSplitPane != null
                    && MainFrame.this.isVisible()
                    && divideHorizontalSplitPane.getRightComponent() != null
                    && divideHorizontalSplitPane.getRightComponent().getSize().width < 100) {
                // Close details component
                detailsButton.doClick();
            }
        }
    }
    
    /**
    * A class to enable drag and drop of model icons and model files on the 3D viewer
    */
    private class DTListener  implements DropTargetListener {
        
        @Override
        public void dragEnter(DropTargetDragEvent event) {
        }

        @Override
        public void dragExit(DropTargetEvent event) {
        }

        @Override
        public void dragOver(DropTargetDragEvent event) {
        }

        @Override
        public void dropActionChanged(DropTargetDragEvent event) {
        }
        
        /**
         * Accepts the drop, then reads only the first data flavor. A catalog icon event is handled
         * as if the icon were clicked; a file list opens its first file as a VRML model after
         * asking for a type, and other extensions show an error. Transfer failures are printed and
         * reported as an unsuccessful drop.
         */
        @Override
        public void drop(DropTargetDropEvent event) {
            Object data = null;
            DataFlavor theFlavor = null;
            try {
                // Accept copy drops
                event.acceptDrop(acceptableDNDActions); 
                if (event.getTransferable().getTransferDataFlavors() != null && event.getTransferable().getTransferDataFlavors().length > 0) {
                    theFlavor = event.getTransferable().getTransferDataFlavors()[0];
                    // Get data
                    data = event.getTransferable().getTransferData(theFlavor);
                }
                if (data != null) {

                    if (data instanceof ModelIconEvent) {
                        // setModelIconEvent to open the dropped model from a model icon drop
                        setModelIconEvent((ModelIconEvent) data);                        
                    } else if (theFlavor != null && theFlavor.isFlavorJavaFileListType() && data instanceof List
                            && ((List) data).size() > 0) {
                        // Load from a file list
                        List files = (List) data;
                        // Get first file only
                        File file = (File) files.get(0);
                        String path = file.getName();
                        // Only .wrl or .WRL endings are accepted, so a mixed-case ending such as
                        // .Wrl is rejected.
                        if (path.endsWith(".wrl") || path.endsWith(".WRL")) {

                            SelectModelTypeDialog dialog = new SelectModelTypeDialog(MainFrame.this, true);
                            dialog.setVisible(true);
                            if (dialog.getModelType() != null) {
                                if (type != null) {
                                    // Keep old:
                                    oldType = type;
                                }
                                imageName = null;
                                if (dialog.getModelType().equalsIgnoreCase(String.valueOf('R'))) {
                                    type = "room";
                                } else if (dialog.getModelType().equalsIgnoreCase(String.valueOf('M'))) {
                                    type = "manikin";
                                } else {
                                    type = "normal";
                                }
                                openLocalModel(file, false);
                            }
                        } else {
                            showError(bundle.getString("Could_not_open_file_because_it_is_not_the_right_kind_of_document."), bundle.getString("Wrong_File_Type"));
                        }
                    }
                }
                event.dropComplete(true);
            } catch (HeadlessException ex) {
                System.err.println("MBT: MainFrame: drop(): Failed to get TransferData (headless): " + ex.getMessage());
                ex.printStackTrace();
                event.dropComplete(false);
            } catch (IOException ex) {
                System.err.println("MBT: MainFrame: drop(): Failed to get TransferData (IO): " + ex.getMessage());
                ex.printStackTrace();
                event.dropComplete(false);
            } catch (UnsupportedFlavorException ex) {
                System.err.println("MBT: MainFrame: drop(): Failed to get TransferData (Flavor): " + ex.getMessage());
                ex.printStackTrace();
                event.dropComplete(false);
            } 
        }
    }    
}
