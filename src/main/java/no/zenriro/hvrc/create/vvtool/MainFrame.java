/*
 * MainFrame is the main window of the verification tool. It pairs a 3D model viewer with a
 * guideline handler, docked side by side in a split pane or with the guidelines in a separate
 * dialog, and builds the menus that drive both. After construction, initComponents must run once:
 * the guideline handler first, then the viewer, then the menus, which need the viewer's grid
 * action and camera handler. Choosing a project runs a background worker that picks the reviewer,
 * loads or creates the review document and sets layoutModel, which loadModel then loads. Most menu
 * items stay disabled until the viewer reports back through modelLoaded.
 */
package no.zenriro.hvrc.create.vvtool;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.application.ToolFrame;
import no.zenriro.hvrc.create.core.net.HttpUtils;
import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.create.core.net.SetPasswordDialog;
import no.zenriro.hvrc.create.core.preferences.HostChangedListener;
import no.zenriro.hvrc.create.core.preferences.PreferencesFrame;
import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.create.util.guideline.AnnotatedGuideline;
import no.zenriro.hvrc.create.util.modelbank.HttpModelDatabase;
import no.zenriro.hvrc.create.util.project.Project;
import no.zenriro.hvrc.create.util.project.ProjectDatabase;
import no.zenriro.hvrc.create.util.project.ProjectUser;
import no.zenriro.hvrc.create.util.project.browser.ProjectBrowser;
import no.zenriro.hvrc.create.util.project.browser.ProjectSelectedListener;
import no.zenriro.hvrc.create.util.project.layout.Layout;
import no.zenriro.hvrc.create.util.project.report.ReportWindow;
import no.zenriro.hvrc.create.util.project.review.Review;
import no.zenriro.hvrc.create.util.project.ui.MessageWindow;
import no.zenriro.hvrc.create.util.rules.RuleHandler;
import no.zenriro.hvrc.create.util.user.FileUserDatabase;
import no.zenriro.hvrc.create.util.user.HttpUserDatabase;
import no.zenriro.hvrc.create.util.user.User;
import no.zenriro.hvrc.create.util.user.UserDatabase;
import no.zenriro.hvrc.create.util.viewer.CreateViewerInterface;
import no.zenriro.hvrc.create.util.viewer.annotations.NeoAnnotationHandler;
import no.zenriro.hvrc.create.util.viewer.background.ColorSelector;
import no.zenriro.hvrc.create.util.viewer.camera.CameraI18N;
import no.zenriro.hvrc.create.util.viewer.camera.CameraMenuFactory;
import no.zenriro.hvrc.create.util.viewer.input.KeyMappings;
import no.zenriro.hvrc.create.util.viewer.loader.ModelLoaderListener;
import no.zenriro.hvrc.create.util.viewer.neoviewer.NeoViewerI18N;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.NeoViewer;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.RuleViewer;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools.OrbitCameraDistanceUpdater;
import no.zenriro.hvrc.create.util.viewer.print.Print3DUtils;
import no.zenriro.hvrc.create.util.viewer.shadows.ShadowSystem;
import no.zenriro.hvrc.create.util.viewer.shadows.ShadowSystem.ShadowComplexity;
import no.zenriro.hvrc.create.util.viewer.snapshot.SnapshotDialog;
import no.zenriro.hvrc.create.util.viewer.ui.FrameSizeHandler;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.create.vvtool.guideline.GuidelineHandler;
import no.zenriro.hvrc.database.modeldb.ModelDatabase;
import no.zenriro.hvrc.navigation.tools.fittoview.j3d.J3DFitToView;
import no.zenriro.hvrc.utils.annotation.AnnotationList;
import no.zenriro.hvrc.utils.grid.ui.GridMenuItem;
import no.zenriro.hvrc.utils.grid.ui.GridUIDialog;
import no.zenriro.hvrc.utils.preferences.HostPlatform;
import no.zenriro.hvrc.utils.progress.WaitDialog;
import no.zenriro.hvrc.utils.swing.UIUtils;
import no.zenriro.hvrc.utils.swingworker.SwingWorker;
import no.zenriro.hvrc.utils.util.PrintUtilities;
import no.zenriro.hvrc.vreng.project.BlockingSchemeToUrlArchive;

import org.jogamp.java3d.Canvas3D;
import org.jogamp.vecmath.Color3f;

/**
 * <p>The application's main frame.</p>
 */
public class MainFrame extends ToolFrame implements HostChangedListener,
  ModelLoaderListener, ProjectSelectedListener {
    /**
     * Created lazily on first use and reused after that; closeWindows disposes it and sets it to
     * null, so the next open builds a fresh one.
     */
    private MessageWindow messageFrame = null;
    /**
     * Rebuilt each time the Project Details item is chosen; any earlier instance is hidden and
     * disposed first.
     */
    private ReportWindow projectInfoFrame = null;
    private ReportWindow reviewInfoFrame = null;
    /**
     * Replaced on every selectProject call. projectSelected reads its reviewer id to decide whose
     * review to open.
     */
    private ProjectBrowser projectBrowser = null;
    private GuidelineHandler guidelineHandler;
    /**
     * Each loadModel call with a usable URL puts a new thread here that runs the viewer as a
     * Runnable; the previous reference is simply overwritten.
     */
    private Thread modelViewerThread = null;
    /**
     * Stays null until initModelViewer runs. initComponents treats a non-null value as "already
     * initialised" and returns at once.
     */
    private CreateViewerInterface modelViewer = null;
    /**
     * Set in initModelViewer to the same NeoViewer object as modelViewer, so rule handling and
     * viewing share one instance.
     */
    private RuleHandler ruleHandler = null;

    /**
     * Holds the viewer panel in the centre of a BorderLayout. It goes to the right side of the
     * split pane when docked, or straight into the content pane otherwise.
     */
    private javax.swing.JPanel modelViewerPane = new javax.swing.JPanel();

    private JMenuBar mainMenubar = new JMenuBar();

    private JMenu menuFile = new JMenu();
    private JMenuItem menuFileOpen = new JMenuItem();
    private JMenuItem menuFileSave = new JMenuItem();
    private JMenuItem menuFileViewReport = new JMenuItem();
    private JMenuItem menuFileExport2DGraphic = new JMenuItem();
    private JMenuItem menuFileExportReportData = new JMenuItem();
    private JMenuItem menuFilePageSetup = new JMenuItem();
    private JMenuItem menuFilePrint = new JMenuItem();
    private JMenuItem menuFilePrint3D = new JMenuItem();
    private JMenuItem menuFileQuit = new JMenuItem();

    private JMenu menuEdit = new JMenu();
    private JMenuItem menuEditUndo = new JMenuItem();
    // CUT, Copy, Paste
    private JMenuItem menuEditCut = new JMenuItem();
    private JMenuItem menuEditCopy = new JMenuItem();
    private JMenuItem menuEditPaste = new JMenuItem();
    private JMenuItem menuEditSetPassword = new JMenuItem();
    private JMenuItem menuEditPreferences = new JMenuItem();

    private JMenu menuView = new JMenu();
    /**
     * Added to the View menu only when the guidelines are undocked, because docked guidelines are
     * part of the split pane and cannot be hidden separately.
     */
    private JCheckBoxMenuItem menuViewGuidelines = new JCheckBoxMenuItem();
    private JCheckBoxMenuItem menuViewShowBackground = new JCheckBoxMenuItem();
    private JMenuItem menuViewSetBGColor = new JMenuItem();
    /**
     * Built in initMenu rather than here, because it needs the viewer's grid action, which does
     * not exist until initModelViewer has run.
     */
    private GridMenuItem menuViewShowGrid;
    private JMenuItem menuViewGridOptions = new JMenuItem();
    private JCheckBoxMenuItem menuViewCameraCompass = new JCheckBoxMenuItem();
    private JCheckBoxMenuItem menuViewCameraOrigo = new JCheckBoxMenuItem();
    private JCheckBoxMenuItem menuViewAnnotations = new JCheckBoxMenuItem();
    private JCheckBoxMenuItem menuViewInfoBanners = new JCheckBoxMenuItem();
    private JMenu menuViewShadows = new JMenu();
    private JCheckBoxMenuItem menuViewNoShadows = new JCheckBoxMenuItem();
    private JCheckBoxMenuItem menuViewSimpleShadows = new JCheckBoxMenuItem();
    private JCheckBoxMenuItem menuViewComplexShadows = new JCheckBoxMenuItem();
    private JMenuItem menuViewSceneExplorer = new JMenuItem();
    private JMenuItem menuViewRuleExplorer = new JMenuItem();
    /**
     * Disabled until a model loads. setMenusEnabled ticks the indoor-lights item again on every
     * call.
     */
    private final JMenu    lightMenu               = new JMenu();
    private final JCheckBoxMenuItem viewMenuIndoorLights = new JCheckBoxMenuItem();
    /**
     * Supplies the Camera menu. Its menu's position in the menu bar is also the anchor after which
     * the guideline menu is inserted.
     */
    private CameraMenuFactory cameraMenuFactory;

    private JMenu menuWindow = new JMenu();
    private JMenuItem menuWindowAnnotationManager = new JMenuItem();
    private JMenuItem menuWindowReviewInfo = new JMenuItem();
    private JMenuItem menuWindowProjectInfo = new JMenuItem();
    private JMenuItem menuWindowProjectMessages = new JMenuItem();

    /**
     * Built at the end of initComponents from the viewer's grid. Its OK button also saves the grid
     * spacing and colour to the user preferences.
     */
    private GridUIDialog gridUIDialog;

    /**
     * Published layout URL for the current project and layout. A null value makes
     * loadModel(String) clear the scene instead of loading. The value also appears in the
     * load-failure warning.
     */
    private String layoutModel = null;
    /**
     * Set and cleared in projectSelected together with layoutModel; the two are always reset
     * together.
     */
    private String annotationsUrl = null;

    /** URL to the tool's help pages. */
    public static final String TOOL_HOMEPAGE = "no/zenriro/hvrc/create/vvtool/about/index.html";

    /** URL to the tool's 16x16 icon. */
    public static final String TOOL_ICON16 = "no/zenriro/hvrc/create/vvtool/images/verificationtool16.gif";

    /** URL to the tool's 32x32 icon. */
    public static final String TOOL_ICON32 = "no/zenriro/hvrc/create/vvtool/images/verificationtool32.gif";

    /**
     * HTTP-backed model database, passed to ProjectDatabase when the manikin configuration for a
     * model load is filtered.
     */
    public ModelDatabase modelDatabase;
    /**
     * Chooses between the docked split-pane layout and a separate guidelines dialog. It also
     * decides whether the Show Guidelines toggle exists.
     */
    private boolean isDocked;
    /**
     * Created in initComponents with ruleHandler. Only the rule explorer menu item shows it, and
     * destroy and closeWindows tear it down or hide it.
     */
    public RuleViewer ruleViewer;
    /**
     * Annotation handler in read-only mode. It listens to viewer selections and gets the loaded
     * world in modelLoaded; clearAnnotations takes the world away again.
     */
    private NeoAnnotationHandler annotationHandler;
    /**
     * Applies the saved frame size in initFrame and is told the frame is closing in doExit.
     */
    private FrameSizeHandler frameSizeHandler;

    /**
     * Makes addNotify's menu-bar height adjustment happen once only, even if the frame becomes
     * displayable again later.
     */
    private boolean mShown = false;

    /**
     * Wait dialog shown while projectSelected's worker runs; the worker's finished step hides it.
     */
    private JDialog busy = null;

    /** Creates new form MainFrame */
    public MainFrame() {
        super(7);

        // Every menu label and message below is read from this bundle, so it must be loaded before
        // initMenu. A key that is not in it makes getString throw MissingResourceException.
        bundle = ResourceBundle.getBundle("no/zenriro/hvrc/create/vvtool/vvtool");

        // Registers the shared preferences before the docking decision below reads prefs.
        setUserPreferences(UserPreferences.getPrefs());

        setToolSplashLoc("no/zenriro/hvrc/create/vvtool/images/splash.gif");

        this.modelDatabase = new HttpModelDatabase();
        // Release builds are always docked. In a DEBUG build the frame is undocked only when the
        // boolean preference create.lt.undockedEditors is true; for example, DEBUG with the
        // preference false still gives the docked layout.
        this.isDocked = !CREATEVersion.DEBUG || !prefs.getBooleanProperty("create.lt.undockedEditors");
    }

    /**
     * Builds the whole window. Call it once after the constructor and before showing the frame.
     * The order inside matters: the guideline handler, then the viewer (which asks the handler for
     * a snapshot image handler), then the frame and the menus (which need the viewer), then layout
     * and wiring.
     */
    public void initComponents() throws Exception {

        // A second call is a no-op because modelViewer is only set by initModelViewer.
        if (modelViewer != null)
            return;  // already initialized

        // create guideline handler before setup menu, since model viewer needs it for snapshot handler
        guidelineHandler = new GuidelineHandler(this);

        // initialise model viewer
        initModelViewer();

        // initialize application window
        initFrame();
        initSystemNotifications(TOOL_ICON32);

        // initialize menu items
        initMenu();

        // set menu
        setJMenuBar(mainMenubar);

        // initialise guideline viewer components
        int width = getContentPane().getWidth();
        // The content pane size at this point comes from the frame size that initFrame applied
        // from the preferences. Both layout branches below size the viewer pane from it.
        int height = getContentPane().getHeight();
        // The guideline handler builds either its split-pane component or its dialog, depending on
        // isDocked, sized from the content pane.
        guidelineHandler.initComponents(isDocked, width, height);

        // insert the guideline menu after the camera menu
        this.mainMenubar
                .add(this.guidelineHandler.guidelineViewerPane.getMenu(), this.mainMenubar
                        .getComponentIndex(this.cameraMenuFactory.menuCamera) + 1);
        // The menu bar holds File, Edit, View, Camera, Window and Help at indices 0 to 5. With the
        // camera menu at index 3, the guideline menu goes to index 4, ahead of Window. validate
        // then lays the bar out again with the new menu.
        this.mainMenubar.validate();

        if (isDocked) {
            JComponent guiComponent = guidelineHandler.getGuidelineComponent();
            // Only a JSplitPane receives the viewer pane as its right component; any other
            // component is added to the content pane without the viewer.
            if (guiComponent instanceof JSplitPane)
                guiComponent.add(modelViewerPane, JSplitPane.RIGHT);
            // The viewer pane's preferred width is the content width minus 650; for example, a
            // 1600-pixel-wide content pane gives a preferred viewer width of 950.
            modelViewerPane.setPreferredSize(new Dimension(width-650, height));
            // minimum size
            modelViewerPane.setMinimumSize(new Dimension(650, 400));
            // The maximum is the full content size, so the split divider can give the viewer the
            // whole width.
            modelViewerPane.setMaximumSize(new Dimension(width, height));

            getContentPane().add(guiComponent);
        } else {
            // Undocked, the viewer fills the content pane and the guidelines live in their own
            // dialog, positioned below.
            getContentPane().add(modelViewerPane);
            modelViewerPane.setPreferredSize(new Dimension(width, height));
            // position the guidelines dialog at the top left corner beneath the menu
            double x = getLocation().getX();
            double y = getLocation().getY();
            // The dialog is offset 10 pixels right and 100 down from the frame's corner; a frame
            // at (200, 50) puts it at (210, 150).
            guidelineHandler.getGuidelinesDialog().setLocation((int)(x + 10), (int)(y + 10 + 90));
        }

        // Besides setting the title, this also runs postFinishInit on the viewer UI.
        updateWindowTitle();

        // ruleHandler was set during initModelViewer, so the rule viewer attaches to the same
        // NeoViewer.
        ruleViewer = new RuleViewer(this, ruleHandler);

        // Annotations can be browsed and selected here but not edited.
        annotationHandler = new NeoAnnotationHandler(this, true);
        annotationHandler.setReadOnly(true);

        // The rule viewer's listener, the selection listener and fit-to-view all need the concrete
        // NeoViewer editor, so they are wired only when the viewer is one.
        if (modelViewer instanceof NeoViewer) {
            ruleViewer.addNeoRuleListener(((NeoViewer)modelViewer).getNeoEditor());
            ((NeoViewer)modelViewer).getNeoEditor().getSelection().addListener(annotationHandler);

            // Fit-to-view works on the training viewer's view and navigation transform group.
            J3DFitToView fitToView = new J3DFitToView(((NeoViewer)modelViewer).getNeoEditor().getTrainingViewer().getView(),
                    ((NeoViewer)modelViewer).getNeoEditor().getTrainingViewer().getNavigationTG());
            // An OrbitCameraDistanceUpdater tied to the editor's input manager is registered as a
            // frame-update listener on fit-to-view.
            fitToView.addFrameUpdateListener(new OrbitCameraDistanceUpdater(((NeoViewer)modelViewer).getNeoEditor().getUI().inputManager));
            annotationHandler.setFitToView(fitToView);
        }

        // Loads the current project's published layout, or just clears the scene when the URL is
        // null or no guidelines are loaded yet.
        loadModel();

        // The grid dialog is bound to the viewer's grid, which it reads and changes.
        gridUIDialog = new GridUIDialog(this, true, modelViewer.getGrid());
        // The title-bar close button does nothing on this dialog, so it is left only through its
        // own buttons.
        gridUIDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        // The existing OK listeners are taken off, the preference-saving listener is added, and
        // the old ones are re-added after it. This puts the saver ahead of them in the button's
        // listener list.
        ActionListener[] okButtonActionListeners = gridUIDialog.getGridUI().getOKButton().getActionListeners();
        Arrays.stream(okButtonActionListeners).forEach(actionListener -> gridUIDialog.getGridUI().getOKButton().removeActionListener(actionListener));
        gridUIDialog.getGridUI().getOKButton().addActionListener(actionEvent -> {
            // Without a grid there is nothing to store, so the preferences are left as they are.
            if (gridUIDialog.getGridUI().getGrid() != null) {
                // Spacing is stored as a float string under create.grid.cellDistance. The colour
                // is built from the first three entries of the grid colour array and saved under
                // create.grid.color. The file is then written at once.
                UserPreferences.getPrefs().setProperty("create.grid.cellDistance", Float.toString(gridUIDialog.getGridUI().getGrid().getSpacing()));
                UserPreferences.getPrefs().setColourProperty("create.grid.color", new java.awt.Color(gridUIDialog.getGridUI().getGrid().getGridColor()[0], gridUIDialog.getGridUI().getGrid().getGridColor()[1], gridUIDialog.getGridUI().getGrid().getGridColor()[2]));
                UserPreferences.getPrefs().savePreferencesFile();
            }
        });
        Arrays.stream(okButtonActionListeners).forEach(actionListener -> gridUIDialog.getGridUI().getOKButton().addActionListener(actionListener));
    }

    /** Initialize frame variables. */
    private void initFrame() {
        // Sets the 16- and 32-pixel icons, then has FrameSizeHandler apply the saved size for this
        // tool.
        HostPlatform.setFrameIcons(this, new String[]{TOOL_ICON16, TOOL_ICON32});
        this.frameSizeHandler = new FrameSizeHandler(this, this.prefs, Server.Tool.VerificationTool);
        this.frameSizeHandler.applyUserPreferences();
        // The close button does nothing by itself; every close goes through thisWindowClosing and
        // so through the quit checks in menuFileQuitActionPerformed.
        this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent windowEvent) {
                thisWindowClosing(windowEvent);
            }
        });
    }

    /**
     * Creates and initialises the NeoViewer, registers this frame for load callbacks, and uses the
     * same object as the rule handler. It also hands the viewer to the guideline handler, so
     * guidelineHandler must already exist.
     */
    private void initModelViewer() throws IOException {
        NeoViewer neoViewer = new NeoViewer(this);
        neoViewer.initComponents();
        this.modelViewer = neoViewer;

        // Registering here is what makes modelLoaded run after each background load.
        modelViewer.addModelLoaderListener(this);

        this.ruleHandler = neoViewer;
        // Gives the guideline handler's snapshot image handler access to the viewer.
        guidelineHandler.initSnapshotImageHandler(modelViewer);

        // set background color
        boolean showBackground = ColorSelector.getShowBackground(prefs);
        // When the show-background preference is off, the viewer is white whatever colour is
        // stored; when it is on, the stored colour from ColorSelector is used.
        Color bg = showBackground ? ColorSelector.getBackgroundColor(prefs)
                : Color.white;
        this.menuViewShowBackground.setSelected(showBackground);
        // getColorComponents(null) returns a new float array with values from 0 to 1, so white
        // becomes (1, 1, 1) in the Color3f.
        this.modelViewer.setBackgroundColor(new Color3f(bg.getColorComponents(null)));

        this.modelViewerPane.setLayout(new java.awt.BorderLayout());
        // The viewer must also be a JPanel for this cast to succeed; it fills the centre of
        // modelViewerPane.
        this.modelViewerPane.add((javax.swing.JPanel) this.modelViewer,
                java.awt.BorderLayout.CENTER);
    }

    /**
     * Builds the menu bar, labels, accelerators and listeners. Nearly every item that needs a
     * loaded model starts disabled and is switched on by setMenusEnabled from modelLoaded. This
     * must run after initModelViewer, because it reads the viewer's camera handler and grid
     * action.
     */
    private void initMenu() {
        // heavyweight popups so menus are not hidden behind heavyweight components
        javax.swing.JPopupMenu.setDefaultLightWeightPopupEnabled(false);

        this.cameraMenuFactory = new CameraMenuFactory(getViewer().getCameraHandler());
        this.cameraMenuFactory.setParentComponent(this);
        // Users can use the stored camera viewpoints but cannot change them.
        this.cameraMenuFactory.setViewpointsReadOnly(true);

        // menubar
        this.mainMenubar.add(this.menuFile);
        // The add order fixes the indices that initComponents relies on when it places the
        // guideline menu after the camera menu.
        this.mainMenubar.add(this.menuEdit);
        this.mainMenubar.add(this.menuView);
        this.mainMenubar.add(this.cameraMenuFactory.menuCamera);
        this.mainMenubar.add(this.menuWindow);
        // menuHelp is inherited; initCommonHelpMenu fills it further down.
        this.mainMenubar.add(this.menuHelp);

        // file menu
        this.menuFile.setRequestFocusEnabled(false);
        this.menuFile.setText(this.bundle.getString("File"));
        this.menuFile.add(this.menuFileOpen);
        this.menuFile.add(new javax.swing.JSeparator());
        this.menuFile.add(this.menuFileSave);
        this.menuFile.add(new javax.swing.JSeparator());
        this.menuFile.add(this.menuFileExport2DGraphic);
        this.menuFile.add(this.menuFileViewReport);
        // DEBUG-only items are still labelled and given listeners in every build, and
        // setMenusEnabled toggles them too; they are just not placed in the menu.
        if(CREATEVersion.DEBUG) {
            this.menuFile.add(this.menuFileExportReportData);
        }
        this.menuFile.add(new javax.swing.JSeparator());
        this.menuFile.add(this.menuFilePageSetup);
        this.menuFile.add(this.menuFilePrint);
        if(CREATEVersion.DEBUG) {
            this.menuFile.add(this.menuFilePrint3D);
        }
        // On macOS no Quit item is added here; its accelerator and listener are still set below.
        if (!HostPlatform.isMacOSX()) {
            // add Quit menu item, except on Mac.
            this.menuFile.add(new javax.swing.JSeparator());
            this.menuFile.add(this.menuFileQuit);
        }

        this.menuFileOpen.setText(this.bundle.getString("Open..."));
        this.menuFileSave.setText(this.bundle.getString("Save"));
        // Save stays disabled until a model loads and the review is writable, as setMenusEnabled
        // decides.
        this.menuFileSave.setEnabled(false);
        this.menuFileViewReport.setText(this.bundle.getString("Export_Report..."));
        this.menuFileViewReport.setEnabled(false);
        this.menuFileExport2DGraphic.setText(this.bundle
                .getString("Export_2D_Graphic..."));
        this.menuFileExport2DGraphic.setEnabled(false);
        this.menuFileExportReportData.setText(this.bundle
          .getString("Export_Report_Data..."));
        this.menuFileExportReportData.setEnabled(false);
        this.menuFilePageSetup.setText(this.bundle.getString("Page_Setup..."));
        this.menuFilePrint.setText(this.bundle.getString("Print..."));
        this.menuFilePrint3D.setText(this.bundle.getString("Print3D"));
        this.menuFilePrint3D.setEnabled(false);
        this.menuFileQuit.setText(this.bundle.getString("Exit"));

        // edit menu
        this.menuEdit.setRequestFocusEnabled(false);
        this.menuEdit.setText(this.bundle.getString("Edit"));
        this.menuEdit.add(this.menuEditUndo);
        this.menuEdit.add(new javax.swing.JSeparator());
        this.menuEdit.add(this.menuEditCut);
        this.menuEdit.add(this.menuEditCopy);
        this.menuEdit.add(this.menuEditPaste);
        this.menuEdit.add(new javax.swing.JSeparator());
        this.menuEdit.add(this.menuEditSetPassword);
        // On macOS no Preferences item is added to the Edit menu.
        if (!HostPlatform.isMacOSX()) {
            // add Preferences menu item, except on Mac
            this.menuEdit.add(this.menuEditPreferences);
        }

        this.menuEditUndo.setEnabled(false);
        this.menuEditUndo.setText(this.bundle.getString("Undo"));
        this.menuEditCut.setText(this.bundle.getString("Cut"));
        this.menuEditCopy.setText(this.bundle.getString("Copy"));
        this.menuEditPaste.setText(this.bundle.getString("Paste"));
        this.menuEditSetPassword.setText(this.bundle.getString("Set_Password..."));
        this.menuEditPreferences.setText(this.bundle.getString("Preferences..."));

        // view menu
        this.menuView.setRequestFocusEnabled(false);
        this.menuView.setText(this.bundle.getString("View"));
        this.menuView.add(this.menuViewShowBackground);
        this.menuView.add(this.menuViewSetBGColor);
        this.menuView.add(new javax.swing.JSeparator());
        // The grid item is driven by the viewer's grid action, and a keystroke from
        // KeyMappings.getChar(71) is attached through UIUtils.addShortcutOnly.
        menuViewShowGrid = new GridMenuItem(modelViewer.getGridAction());
        UIUtils.addShortcutOnly(menuViewShowGrid, KeyStroke.getKeyStroke(KeyMappings.getChar(71)));
        this.menuView.add(this.menuViewShowGrid);
        this.menuView.add(this.menuViewGridOptions);
        this.menuView.add(new javax.swing.JSeparator());
        this.menuView.add(this.menuViewAnnotations);
        this.menuView.add(this.menuViewInfoBanners);
        // Shadow controls and the scene and rule explorers appear in the View menu only in DEBUG
        // builds.
        if(CREATEVersion.DEBUG) {
            this.menuView.add(new javax.swing.JSeparator());
            this.menuView.add(this.menuViewShadows);
            this.menuViewShadows.add(this.menuViewNoShadows);
            this.menuViewShadows.add(this.menuViewSimpleShadows);
            this.menuViewShadows.add(this.menuViewComplexShadows);

            this.menuView.add(new javax.swing.JSeparator());
            this.menuView.add(this.menuViewSceneExplorer);
            this.menuView.add(this.menuViewRuleExplorer);
        }

        this.menuViewShowBackground.setText(this.bundle
                .getString("Show_Background"));
        this.menuViewSetBGColor.setText(this.bundle
                .getString("Set_Background_Color"));

        // A separate guidelines dialog needs a way to show or hide it; the checkbox state is
        // passed straight to the guideline handler.
        if (!isDocked) {
            this.menuViewGuidelines.setText(this.bundle.getString("Show_Guidelines"));
            this.menuViewGuidelines.addActionListener(this::menuViewGuidelinesActionPerformed);
            this.menuView.add(this.menuViewGuidelines);
        }

        this.menuView.add(new JSeparator());
        this.menuView.add(this.menuViewCameraCompass);
        this.menuView.add(this.menuViewCameraOrigo);
        this.menuView.add(new JSeparator());
        this.menuView.add(this.lightMenu);
        // Lighting labels come from NeoViewerI18N, not from this tool's bundle. The indoor item
        // starts ticked and the whole submenu stays disabled until a model loads.
        this.lightMenu.setText(NeoViewerI18N.get("Default_Lighting"));
        this.viewMenuIndoorLights.setText(NeoViewerI18N.get("Indoor_Lighting"));
        this.viewMenuIndoorLights.setSelected(true);
        this.lightMenu.add(this.viewMenuIndoorLights);
        this.lightMenu.setEnabled(false);

        // The grid, compass, pivot-point, annotation and name-banner items start from the boolean
        // preferences read through getProperty. They stay disabled until a model loads.
        this.menuViewShowGrid.setIcon(null);
        this.menuViewShowGrid.setSelected(this.getProperty("create.showGrid"));
        this.menuViewShowGrid.setEnabled(false);
        this.menuViewGridOptions.setText(this.bundle.getString("Grid_Options..."));
        this.menuViewGridOptions.setEnabled(false);
        this.menuViewCameraCompass.setText(CameraI18N.getString("Show_Compass"));
        this.menuViewCameraCompass
                .setSelected(this.getProperty("create.showCompass"));
        this.menuViewCameraCompass.setEnabled(false);
        // The label joins two CameraI18N strings, with the second in parentheses.
        this.menuViewCameraOrigo.setText(CameraI18N.getString("Show_Camera_Pivot_Point")+" (" +
                CameraI18N.getString("Orbit")+")");
        this.menuViewCameraOrigo
                .setSelected(this.getProperty("create.showOrigo"));
        this.menuViewCameraOrigo.setEnabled(false);
        this.menuViewAnnotations
                .setText(this.bundle.getString("Show_Annotations"));
        this.menuViewAnnotations.setSelected(this.getProperty("create.showAnnotations"));
        this.menuViewAnnotations.setEnabled(false);
        this.menuViewInfoBanners
                .setText(this.bundle.getString("Show_Name_of_Selection"));
        this.menuViewInfoBanners.setSelected(
                this.getProperty("create.showNameOfSelection"));
        this.menuViewInfoBanners.setEnabled(false);
        if(CREATEVersion.DEBUG) {
            this.menuViewShadows.setText(this.bundle.getString("Shadows"));
            this.menuViewShadows.setEnabled(false);
            this.menuViewNoShadows.setText(this.bundle.getString("Show_No_Shadows"));
            this.menuViewNoShadows.setEnabled(false);
            this.menuViewNoShadows.setSelected(true);
            this.menuViewSimpleShadows.setText(this.bundle.getString("Show_Simple_Shadows"));
            this.menuViewSimpleShadows.setEnabled(false);
            this.menuViewComplexShadows.setText(this.bundle.getString("Show_Complex_Shadows"));
            this.menuViewComplexShadows.setEnabled(false);

            // The group makes the three shadow items mutually exclusive; No Shadows is the first
            // one ticked.
            ButtonGroup shadowButtonGroup = new ButtonGroup();
            shadowButtonGroup.add(this.menuViewNoShadows);
            shadowButtonGroup.add(this.menuViewSimpleShadows);
            shadowButtonGroup.add(this.menuViewComplexShadows);
        }
        this.menuViewSceneExplorer.setText(this.bundle.getString("Show_Scene_Explorer"));
        this.menuViewSceneExplorer.setEnabled(false);
        this.menuViewRuleExplorer.setText(this.bundle.getString("Show_Rule_Viewer"));
        this.menuViewRuleExplorer.setEnabled(false);

        // window menu
        this.menuWindow.setRequestFocusEnabled(false);
        this.menuWindow.setText(this.bundle.getString("Window"));
        this.menuWindow.add(this.menuWindowAnnotationManager);
        this.menuWindow.add(new javax.swing.JSeparator());
        this.menuWindow.add(this.menuWindowReviewInfo);
        this.menuWindow.add(new javax.swing.JSeparator());
        this.menuWindow.add(this.menuWindowProjectInfo);
        this.menuWindow.add(new javax.swing.JSeparator());
        this.menuWindow.add(this.menuWindowProjectMessages);
        this.menuWindowReviewInfo.setText(this.bundle.getString("Review_Info"));
        this.menuWindowReviewInfo.setEnabled(false);
        this.menuWindowProjectInfo.setText(this.bundle
                .getString("Project_Details"));
        this.menuWindowProjectInfo.setEnabled(false);
        this.menuWindowAnnotationManager.setText(this.bundle
                .getString("Annotation_Manager"));
        this.menuWindowAnnotationManager.setEnabled(false);
        this.menuWindowProjectMessages.setText(this.bundle
                .getString("Project_Messages"));
        this.menuWindowProjectMessages.setEnabled(false);

        // help menu
        super.initCommonHelpMenu();

        // keyboard shortcuts
        int platformModifier = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        // getMenuShortcutKeyMaskEx gives the platform's menu modifier, Command on macOS and
        // Control elsewhere, so the same code makes Cmd+O on a Mac and Ctrl+O on other systems.
        KeyStroke openKeyStroke       = KeyStroke.getKeyStroke(KeyEvent.VK_O, platformModifier);
        KeyStroke saveKeyStroke       = KeyStroke.getKeyStroke(KeyEvent.VK_S, platformModifier);
        KeyStroke reportKeyStroke     = KeyStroke.getKeyStroke(KeyEvent.VK_R, platformModifier);
        KeyStroke printKeyStroke      = KeyStroke.getKeyStroke(KeyEvent.VK_P, platformModifier);
        KeyStroke quitKeyStroke       = KeyStroke.getKeyStroke(KeyEvent.VK_Q, platformModifier);
        KeyStroke undoKeyStroke       = KeyStroke.getKeyStroke(KeyEvent.VK_Z, platformModifier);
        KeyStroke cutKeyStroke        = KeyStroke.getKeyStroke(KeyEvent.VK_X, platformModifier);
        KeyStroke copyKeyStroke       = KeyStroke.getKeyStroke(KeyEvent.VK_C, platformModifier);
        KeyStroke pasteKeyStroke      = KeyStroke.getKeyStroke(KeyEvent.VK_V, platformModifier);
        // The comma shortcut opens Preferences, even though on macOS that item is not in the Edit
        // menu.
        KeyStroke prefsKeyStroke      = KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, platformModifier);

        menuFileOpen.setAccelerator(openKeyStroke);
        menuFileSave.setAccelerator(saveKeyStroke);
        menuFileViewReport.setAccelerator(reportKeyStroke);
        menuFilePrint.setAccelerator(printKeyStroke);
        menuFileQuit.setAccelerator(quitKeyStroke);
        menuEditUndo.setAccelerator(undoKeyStroke);
        menuEditCut.setAccelerator(cutKeyStroke);
        menuEditCopy.setAccelerator(copyKeyStroke);
        menuEditPaste.setAccelerator(pasteKeyStroke);
        menuEditPreferences.setAccelerator(prefsKeyStroke);

        // add listeners to menu items
        this.menuFileOpen.addActionListener(this::menuFileProjectActionPerformed);
        // Each item gets one listener, mostly method references to the handlers below.
        this.menuFileSave.addActionListener(this::menuFileSaveActionPerformed);
        this.menuFileViewReport.addActionListener(this::menuFileViewReportActionPerformed);
        this.menuFileExport2DGraphic.addActionListener(this::menuFileExport2DGraphicActionPerformed);
        this.menuFileExportReportData.addActionListener(this::menuFileExportReportDataActionPerformed);
        this.menuFilePageSetup.addActionListener(this::menuFilePageSetupActionPerformed);
        this.menuFilePrint.addActionListener(this::menuFilePrintActionPerformed);
        this.menuFilePrint3D.addActionListener(this::menuFilePrint3DActionPerformed);
        this.menuFileQuit.addActionListener(this::menuFileQuitActionPerformed);
        this.menuEditSetPassword.addActionListener(this::menuEditSetPasswordActionPerformed);
        this.menuEditCut.addActionListener(this::menuEditCutActionPerformed);
        this.menuEditCopy.addActionListener(this::menuEditCopyActionPerformed);
        this.menuEditPaste.addActionListener(this::menuEditPasteActionPerformed);
        this.menuEditPreferences.addActionListener(this::menuEditPreferencesActionPerformed);
        this.menuViewShowGrid.addActionListener(this::menuViewShowGridActionPerformed);
        this.menuViewGridOptions.addActionListener(this::menuViewGridOptionsActionPerformed);
        this.menuViewCameraCompass.addActionListener(this::menuViewCameraCompassActionPerformed);
        this.menuViewCameraOrigo.addActionListener(this::menuViewCameraOrigoActionPerformed);
        // getState is read after the click has toggled the checkbox, so the editor receives the
        // new on or off state for its lights.
        this.viewMenuIndoorLights.addActionListener(actionEvent -> ((NeoViewer) this.modelViewer).getNeoEditor().enableLights(this.viewMenuIndoorLights.getState()));
        this.menuViewAnnotations.addActionListener(this::menuViewAnnotationsActionPerformed);
        this.menuViewInfoBanners.addActionListener(this::menuViewInfoBannersActionPerformed);
        this.menuViewShowBackground.addActionListener(this::menuViewShowBackgroundActionPerformed);
        this.menuViewSetBGColor.addActionListener(this::menuViewSetBGColorActionPerformed);
        if(CREATEVersion.DEBUG) {
            // Each shadow item sets its own complexity; the DEBUG guard matches the one that put
            // these items in the menu.
            this.menuViewNoShadows.addActionListener(actionEvent -> setShadowComplexity(ShadowComplexity.NONE));
            this.menuViewSimpleShadows.addActionListener(actionEvent -> setShadowComplexity(ShadowComplexity.SIMPLE));
            this.menuViewComplexShadows.addActionListener(actionEvent -> setShadowComplexity(ShadowComplexity.COMPLEX));
        }
        this.menuViewSceneExplorer.addActionListener(this::menuViewSceneExplorerActionPerformed);
        this.menuViewRuleExplorer.addActionListener(this::menuViewRuleExplorerActionPerformed);
        this.menuWindowProjectMessages.addActionListener(this::menuWindowProjectMessagesActionPerformed);
        this.menuWindowReviewInfo.addActionListener(this::menuWindowReviewInfoActionPerformed);
        this.menuWindowProjectInfo.addActionListener(this::menuWindowProjectInfoActionPerformed);
        this.menuWindowAnnotationManager.addActionListener(this::menuWindowAnnotationManagerActionPerformed);

        // register with the desktop where supported
        if (Desktop.isDesktopSupported()) {
            // Registration with java.awt.Desktop happens only where the platform supports it.
            DesktopAdapter.registerDesktopApplication(this);
        }
    }

    /**
     * Reads a boolean preference used for a menu item's initial checked state.
     */
    private boolean getProperty(String key) {
        return this.prefs.getBooleanProperty(key);
    }

    /**
     * The first time the frame becomes displayable, its height grows by the menu bar's preferred
     * height. The content area then keeps the size that was set before the menu bar was counted;
     * for example, a 1024x768 frame with a 22-pixel bar becomes 1024x790.
     */
    @Override
    public void addNotify() {
        super.addNotify();

        // addNotify can run again if the frame is made displayable again, and without this flag
        // the height would grow each time.
        if (this.mShown) {
            return;
        }

        // enlarge the window by the height of the menu bar
        JMenuBar menuBar = this.getJMenuBar();
        if (menuBar != null) {
            // A menu bar with zero preferred height leaves the size unchanged.
            int menuBarHeight = menuBar.getPreferredSize().height;
            Dimension windowSize = this.getSize();
            windowSize.height += menuBarHeight;
            this.setSize(windowSize);
        }

        this.mShown = true;
    }

    /** Asks to quit when the window is closed. */
    private void thisWindowClosing(WindowEvent e) {
        // The quit handler ignores its event argument, so passing null is enough here.
        menuFileQuitActionPerformed(null);
    }

    /** Update window title according to users selection and access rights. */
    public void updateWindowTitle() {
                // With no guidelines loaded the title is just the tool name. Otherwise it has the
                // form "name: (user@host) project/layout/reviewer (read-only)". The "user@" part
                // is dropped when no user is logged in, the reviewer part when there is no review,
                // and the suffix when the review is writable.
                if (guidelineHandler.guidelineViewerPane.getNumberOfGuidelines() == 0) {
                    this.setTitle(bundle.getString("Verification_Tool"));
                } else {
                    // The current project and layout are read here, so a project must be selected
                    // when guidelines are present.
                    Review review = getCurrentReview();
                    String username = Server.getUsername();
                    this.setTitle(bundle.getString("Verification_Tool")+": ("+
                      (username == null ? "" :
                        (username + "@")) + Server.getHost()+") "+
                            getCurrentProject().getId()+"/"+
                            getCurrentLayout().getId()+
                            (review == null ? "" : ("/"+review.getReviewerId())) +
                            (isReadOnly() ? (" ("+bundle.getString("Read_Only")+")") : ""));
                }

        // Every title update also runs postFinishInit, so the viewer UI and the annotation list
        // dialog are refreshed each time.
        postFinishInit();
    }

    /**
     * Lets the NeoViewer UI finish its own setup and recentres the annotation list dialog on this
     * frame when that dialog exists.
     */
    public void postFinishInit() {
        if (modelViewer instanceof NeoViewer) {
            ((NeoViewer)modelViewer).getNeoEditor().getUI().createViewerUI.postFinishInit();
        }
        // annotationHandler is null before initComponents creates it, and its list dialog may not
        // exist yet either.
        if (annotationHandler != null && annotationHandler.listDialog != null) {
            annotationHandler.listDialog.setLocationRelativeTo(this);
        }
    }

    /** Initialise default Guideline page with instructions. */
    public void initialiseDefaultPage() {
        // The title is refreshed afterwards so that it matches what the guideline pane now holds.
        guidelineHandler.initialiseDefaultPage();
        updateWindowTitle();
    }

    /** Allow user to browse projects and choose another one. */
    public void selectProject() {
        // destroy previous project browser
        if (this.projectBrowser != null) {
            // The old browser is hidden and disposed before anything else, so it is gone even if
            // login or the version check below ends this call early.
            this.projectBrowser.setVisible(false);
            this.projectBrowser.dispose();
        }

        // log onto server (check version, client cert expiry, etc.)
        if (!Server.isLoggedIn()){
            // loginCheck returns whether OK was pressed. If after that the user is still not
            // logged in and OK was not pressed, the stored authenticator is reset, the session is
            // logged off, and no browser is shown.
            final boolean okPressed = Server.loginCheck(7);
           
          // If OK was pressed but the login still failed, the code goes on to the version check
          // and the browser anyway.
          if(!Server.isLoggedIn() && !okPressed) {
                        
              //clearing the password authenticator
              UserPreferences.getPrefs().getAuthenticator().resetAuthenticator();                
              Server.logoff();                    
              return;            
              
           }
          
        }
        
        // The version check runs only for a logged-in session; a failed check shows a warning and
        // no browser is opened.
        if (Server.isLoggedIn() &&
          !Server.checkServerVersion("4.0.0")) {

            // The warning title and text come from the tool bundle.
            showWarning(this.bundle.getString("This_version_of_the_server_is_not_supported_by_this_tool"),
              this.bundle.getString("Warning"));
        } else {
                        
          // choose project of interest
          this.projectBrowser = new ProjectBrowser(this, this,
              2, 1002, true);
          // If the browser fails to initialise, the error is printed and the method returns
          // without showing anything.
          try {
              this.projectBrowser.initComponents();
              this.projectBrowser.setLocationRelativeTo(this);
          } catch (Exception ex) {
              System.err.println("ERROR: Failed to initialise Project Chooser");
              ex.printStackTrace();
              return;
          }
          
        // Firstly, try to find any Projects assigned to the logged onto user..
          if(this.projectBrowser.retrievedList())
              this.projectBrowser.setVisible(true);
          else {
              // no project assignments found
              this.projectBrowser.dispose();

              // When retrievedList reports no projects for the user, the browser is disposed and
              // the user only sees this message.
              JOptionPane.showMessageDialog(this,                        
                        this.bundle.getString("You_are_not_assigned_to_any_projects_on_this_server"));
          }
        }
    }

    /**
     * The preferences window is created on first use and registered so that this frame's
     * hostChanged runs when the host changes. Later calls only refresh its fields before showing
     * it.
     */
    public void showPreferencesWindow() {

        // If creation fails, an error is shown and prefsWindow stays null, so the next call tries
        // again.
        if(this.prefsWindow == null) {
          try {
              // The window is built from the same prefs object this frame uses.
              this.prefsWindow = new PreferencesFrame(this.prefs, 7);
              this.prefsWindow.addHostChangedListener(this);
              this.prefsWindow.setLocationRelativeTo(this);
          } catch(Exception ex) {
              ex.printStackTrace();
              this.showError(this.bundle
                .getString("Failed_to_create_preferences_window."),
                this.bundle.getString("Error"));
              return;
          }
        } else {
          // update fields (e.g., if username changed)
          this.prefsWindow.updateFields();
        }
        // Reached both after creating the window and after refreshing an existing one.
        this.prefsWindow.setVisible(true);
    }

    /**
     * Closes all windows and exits the application.
     */
    public void doExit() {
        // Child windows are closed first and FrameSizeHandler is told the frame is closing, both
        // before the frame is hidden.
        closeWindows();
        this.frameSizeHandler.notifyIsClosing();
        setVisible(false); /* remove frame */
        // System.exit ends the JVM, so nothing after this call runs.
        System.exit(0);
    }

    /**
     * Asks for confirmation only while logged in, since only then can a review be open. The
     * project browser is then opened later on the event thread.
     */
    private void menuFileProjectActionPerformed(ActionEvent evt) {
        // ask users if they really intend to open a new project and
        // possibly lose unsaved data or not..
        if(Server.isLoggedIn()) {
          // showOptionDialog returns 0 for Yes. No, or closing the dialog (which returns -1),
          // cancels the switch.
          if (JOptionPane.showOptionDialog(this,
            this.bundle.getString("Do_you_really_want_to_open_a_new_review?") + "\n" +
            this.bundle.getString("Any_unsaved_work_will_be_lost."),
            this.bundle.getString("Confirmation_Request"),
            JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null,
            null) != 0) {
            return;
          }
        }
        // invokeLater makes selectProject run after the current menu event has finished.
        SwingUtilities.invokeLater(this::selectProject);
    }

    private void menuFileSaveActionPerformed(ActionEvent evt) {
        // The save result is not checked here. If the review info window is showing, its handler
        // is run again, which disposes and rebuilds it with fresh data.
        guidelineHandler.saveReviewDocument(getCurrentReview());

        // refresh review information window
        if (this.reviewInfoFrame != null && this.reviewInfoFrame.isShowing())
            this.menuWindowReviewInfoActionPerformed(evt);
    }

    /**
     * Report generation is handled entirely by the guideline handler.
     */
    private void menuFileViewReportActionPerformed(ActionEvent evt) {
        guidelineHandler.generateReport();
    }

    /**
     * Opens the shared page-setup dialog from PrintUtilities.
     */
    private void menuFilePageSetupActionPerformed(ActionEvent evt) {
        PrintUtilities.pageSetup();
    }

    /**
     * Printing works on the guideline content through the guideline handler, not on the 3D view.
     */
    protected void menuFilePrintActionPerformed(ActionEvent evt) {
        guidelineHandler.performPrint(evt);
    }

    /**
     * The 3D print path needs a Java 3D canvas. Its View is logged to standard output and passed
     * to Print3DUtils; any other canvas type is only reported, and only in DEBUG builds.
     */
    protected void menuFilePrint3DActionPerformed(ActionEvent evt) {
        // getViewer returns modelViewer, so this canvas belongs to the NeoViewer.
        Canvas canvas = this.getViewer().getCanvas();
        if (canvas instanceof Canvas3D) {
            System.out.println("((Canvas3D)canvas).getView() = " + ((Canvas3D)canvas).getView());
            Print3DUtils.print( ((Canvas3D)canvas).getView());
        } else if(CREATEVersion.DEBUG) {
            System.err.println("Could not print 3D view because canvas not Canvas3D");
        }
    }

    private void menuEditCutActionPerformed(ActionEvent evt) {
        guidelineHandler.cutAction(evt);
    }

    private void menuEditCopyActionPerformed(ActionEvent evt) {
        guidelineHandler.copyAction(evt);
    }

    private void menuEditPasteActionPerformed(ActionEvent evt) {
        guidelineHandler.pasteAction(evt);
    }

    private void menuFileExportReportDataActionPerformed(ActionEvent evt) {
        guidelineHandler.exportReportData();
    }

    private void menuFileExport2DGraphicActionPerformed(ActionEvent evt) {
        // The snapshot is taken from the view's first Canvas3D, index 0, with this frame as the
        // dialog's owner.
        new SnapshotDialog(getViewer().getView(), getViewer().getView().getCanvas3D(0), this, true).setVisible(true);
    }

    /**
     * Asks for confirmation and exits; see {@link #doExit()}.
     */
    protected void menuFileQuitActionPerformed(ActionEvent evt) {
        // There are four cases. With the guideline handler locked, a warning is shown and nothing
        // exits. When read-only, the tool exits without asking. When writable and logged in, it
        // asks first. When writable and not logged in, it exits at once.
        if (this.getGuidelineHandler().isLocked()) {
            showWarning(
                    bundle.getString("You_are_not_permitted_to_exit_this_application_until_you_have_finished")+ "\n"+
                        bundle.getString("working_on_a_procedure_or_comment.")+ "\n\n"+
                        bundle.getString("Click_on_the_appropriate_Save_or_Reset_button_to_confirm_or_reject")+ "\n"+
                        bundle.getString("the_changes_you_have_made_and_try_again."),
                        bundle.getString("Unsaved_Work_Warning"));
                return;
        }

        // ask users if they really intend to quit and possibly lose
        // unsaved data or not..
        if(!isReadOnly()) {
          // Nothing can be saved without a login, so the unsaved-work question is asked only for a
          // logged-in, writable session.
          if(Server.isLoggedIn()) {
            if (JOptionPane.showOptionDialog(this,
              this.bundle.getString("Do_you_really_want_to_quit?") + "\n" +
                this.bundle.getString("Any_unsaved_work_will_be_lost."),
              this.bundle.getString("Confirmation_Request"),
              JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null,
              null) != 0) {
              return;
            }
          }
        }

        // doExit closes windows, notifies the size handler and stops the JVM.
        doExit();
    }

    /**
     * A password can be changed only for a logged-in user; otherwise the user gets a warning
     * instead of the dialog.
     */
    private void menuEditSetPasswordActionPerformed(ActionEvent evt) {
        String username = Server.getUsername();
        if (username != null)
            new SetPasswordDialog(this, prefs, true);
        else
            showWarning(
              this.bundle.getString("You_must_log_onto_a_server_before_you_can_change_your_password."),
              this.bundle.getString("Set_Password_Denied"));
    }

    /**
     * The checkbox's new state directly shows or hides the undocked guidelines dialog.
     */
    private void menuViewGuidelinesActionPerformed(ActionEvent evt) {
        guidelineHandler.setVisible(menuViewGuidelines.getState());
    }

    /**
     * Finds the ShadowSystem in the viewer's world and sets its complexity. It switches the system
     * off only for NONE, so SIMPLE or COMPLEX also activate it. Nothing happens if no world is
     * loaded or the world has no shadow system.
     */
    private void setShadowComplexity(ShadowComplexity complexity) {
        NeoWorld neoWorld = this.modelViewer.getNeoWorld();
        if (neoWorld != null) {
            ShadowSystem shadowSystem = neoWorld.getSystem(ShadowSystem.class);
            if(shadowSystem != null) {
                shadowSystem.setShadowComplexity(complexity);
                // The system's active flag is the result of comparing against NONE.
                shadowSystem.setActive(ShadowComplexity.NONE != complexity);
            }
        }
    }

    /**
     * The scene explorer is shown through the viewer; closeWindows hides it again.
     */
    private void menuViewSceneExplorerActionPerformed(ActionEvent evt) {
        modelViewer.setSceneExplorerVisible(true);
    }

    private void menuViewRuleExplorerActionPerformed(ActionEvent evt) {
        this.ruleViewer.setVisible(true);
    }

    /**
     * Only the create.showGrid preference is written in this method; the viewer call here is
     * absent, unlike the compass handler below.
     */
    private void menuViewShowGridActionPerformed(ActionEvent evt) {
        // update config property
        setAndSaveProperty("create.showGrid", menuViewShowGrid.getState());
    }

    /**
     * The dialog is recentred on this frame each time before it is shown.
     */
    private void menuViewGridOptionsActionPerformed(ActionEvent evt) {
        this.gridUIDialog.setLocationRelativeTo(this);
        this.gridUIDialog.setVisible(true);
    }

    /**
     * The compass is updated in the viewer first, and then the choice is saved so the next session
     * starts with it.
     */
    private void menuViewCameraCompassActionPerformed(ActionEvent evt) {
        // update viewer setting
        this.modelViewer.setCompassVisible(menuViewCameraCompass.getState());

        // update config property
        setAndSaveProperty("create.showCompass", menuViewCameraCompass.getState());
    }

    /**
     * Only create.showOrigo is saved in this method; the viewer is not called here.
     */
    private void menuViewCameraOrigoActionPerformed(ActionEvent evt) {
        // update config property
        setAndSaveProperty("create.showOrigo", menuViewCameraOrigo.getState());
    }

    /**
     * Only the viewer is updated. The create.showAnnotations preference that set the initial tick
     * is not written back in this method.
     */
    private void menuViewAnnotationsActionPerformed(ActionEvent evt) {
        // update viewer setting
        getViewer().setAnnotationVisualisationVisible(menuViewAnnotations.getState());
    }

    /**
     * The banners are updated in the viewer, and the choice is saved under
     * create.showNameOfSelection.
     */
    private void menuViewInfoBannersActionPerformed(ActionEvent evt) {
        // update viewer setting
        modelViewer.setInfoBannersVisible(menuViewInfoBanners.getState());

        // update config property
        setAndSaveProperty("create.showNameOfSelection", menuViewInfoBanners
                                                                        .getState());
    }

    /**
     * Turning the background off switches the viewer to white; turning it on restores the colour
     * stored in the preferences. The show-background flag is saved either way.
     */
    private void menuViewShowBackgroundActionPerformed(ActionEvent evt) {
        boolean showBackground = this.menuViewShowBackground.isSelected();
        // For example, unticking gives Color.white, and ticking gives whatever ColorSelector has
        // stored.
        Color bg = !showBackground ? Color.white : ColorSelector
                .getBackgroundColor(this.prefs);
        if (bg != null)
            modelViewer.setBackgroundColor(new Color3f(bg.getColorComponents(null)));

        // Saving the flag here makes initModelViewer pick up the same choice at the next start.
        ColorSelector.setShowBackground(showBackground, this.prefs);
    }

    /**
     * ColorSelector's dialog returns the chosen colour, or null when there is none.
     */
    private void menuViewSetBGColorActionPerformed(ActionEvent evt) {
        Color bg = ColorSelector.showDialog(this, this.prefs);
        // A new colour is applied to the viewer only while the background is shown; otherwise the
        // viewer stays white and the colour is only stored.
        if (ColorSelector.getShowBackground(this.prefs) && bg != null)
            this.modelViewer.setBackgroundColor(new Color3f(bg.getColorComponents(null)));
    }

    /**
     * The messages window is created on first use and then reused.
     */
    private void menuWindowProjectMessagesActionPerformed(ActionEvent evt) {
        if (this.messageFrame == null) {
            // The reviewer is read once, when the window is created. closeWindows discards the
            // window on project or host changes, so the next open uses the new reviewer.
            this.messageFrame = new MessageWindow(this,
                    this.guidelineHandler.guidelineViewerPane.getReviewer());
            this.messageFrame.setLocationRelativeTo(this);
            UIUtils.hideDialogOnEsc(this.messageFrame);
        }
        this.messageFrame.setVisible(true);
    }

    /**
     * Always builds a new report window from the current project's details-report URL. If
     * initialisation throws, the stack trace is printed and the window is still configured and
     * shown.
     */
    private void menuWindowProjectInfoActionPerformed(ActionEvent evt) {
        // destroy old window
        if (this.projectInfoFrame != null) {
            this.projectInfoFrame.setVisible(false);
            this.projectInfoFrame.dispose();
        }

        // create report window for project information
        this.projectInfoFrame = new ReportWindow(this, ProjectDatabase.getInstance()
                .getProjectDetailsReportURL(getCurrentProject()));
        try {
            this.projectInfoFrame.initComponents();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // configure report window
        this.projectInfoFrame.setTitle(this.bundle.getString("Project_Details"));
        // Fixed size of 512x380 pixels, centred on this frame.
        this.projectInfoFrame.setSize(new Dimension(512, 380));
        this.projectInfoFrame.setLocationRelativeTo(this);
        UIUtils.hideDialogOnEsc(this.projectInfoFrame);
        this.projectInfoFrame.setVisible(true);
    }

    /**
     * Rebuilds the review info window with no report URL and fills its editor pane with HTML from
     * the current review. This needs a current review; menu items only enable it after a
     * successful load.
     */
    private void menuWindowReviewInfoActionPerformed(ActionEvent evt) {
        // destroy old window
        if (this.reviewInfoFrame != null) {
            this.reviewInfoFrame.setVisible(false);
            this.reviewInfoFrame.dispose();
        }

        // create report window for review info
        this.reviewInfoFrame = new ReportWindow(this, null);
        try {
            this.reviewInfoFrame.initComponents();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // configure report window
        this.reviewInfoFrame.setTitle(this.bundle.getString("Review_Info"));
        this.reviewInfoFrame.setSize(new Dimension(450, 160));
        this.reviewInfoFrame.setLocationRelativeTo(this);
        // centre report window horizontally, a fifth of the way down this window
        Point loc = this.getLocation();
        Dimension size = this.getSize();
        // This replaces the centring done just above. For a frame at (100, 50) of size 1200x900,
        // the window lands at x = 100 + 600 - 225 = 475 and y = 50 + 180 = 230.
        this.reviewInfoFrame.setLocation(new Point(loc.x + size.width / 2 - 450 / 2,
          loc.y + size.height / 5));

        // The HTML combines the review with the current project and layout; the border is removed
        // so the text sits flush.
        this.reviewInfoFrame.getReportPanel().getEditorPane()
          .setText(getCurrentReview().getInfoHtml(getCurrentProject(), getCurrentLayout()));
        this.reviewInfoFrame.getReportPanel().getEditorPane()
                .setBorder(new EmptyBorder(0, 0, 0, 0));

        UIUtils.hideDialogOnEsc(this.reviewInfoFrame);
        this.reviewInfoFrame.setVisible(true);
    }

    /**
     * Shows the read-only annotation handler's window.
     */
    private void menuWindowAnnotationManagerActionPerformed(ActionEvent evt) {
        this.annotationHandler.setVisible(true);
    }

    /**
     * The viewer's host is always updated. A model is loaded only when the URL is non-null and at
     * least one guideline is loaded; otherwise the scene is cleared. The actual loading happens on
     * a new thread, and the result arrives through modelLoaded.
     */
    public void loadModel(String modelUrlWithAnnotations) {
        // only load the model when guidelines are available
        modelViewer.setHost(ProjectDatabase.getInstance().getHost());
        // Before loading, the viewer gets the manikin configuration filtered for the current
        // project, then the model URL itself.
        if (modelUrlWithAnnotations != null && guidelineHandler.guidelineViewerPane.getNumberOfGuidelines() != 0) {
            modelViewer.setManikinConfigString(ProjectDatabase.getInstance().getFilteredProjectManikins(getCurrentProject(), this, this.modelDatabase));
            modelViewer.setModel(modelUrlWithAnnotations);
            // Archive mappings are set only when ProjectDatabase knows an IP address and a host
            // name can be taken from its host URL; otherwise the viewer keeps whatever archives it
            // already had.
            String ipLocation = ProjectDatabase.getInstance().getIpAddress();
            if (ipLocation != null) {
                String hostname = HttpUtils.extractHost(ProjectDatabase.getInstance().getHost());
                if (hostname != null) {
                    boolean needsIpFix = !(ipLocation.equals(hostname));

                    BlockingSchemeToUrlArchive mbArchive =
                            new BlockingSchemeToUrlArchive(
                                    Server.getModelBankHome(), "mbt",
                                    new String[]{needsIpFix ? Server.getModelBankHome().replace(hostname, ipLocation) : ""});

                    // The layout archive's base is the model URL up to and including its last
                    // slash, so ".../layouts/L1/model" gives ".../layouts/L1/". A URL without a
                    // slash gives an empty base, because lastIndexOf returns -1.
                    BlockingSchemeToUrlArchive layoutModelArchive =
                            new BlockingSchemeToUrlArchive(
                                    modelUrlWithAnnotations.substring(0, modelUrlWithAnnotations.lastIndexOf("/") + 1), "mbt",
                                    new String[]{needsIpFix ? modelUrlWithAnnotations.substring(0, modelUrlWithAnnotations.lastIndexOf("/") + 1).replace(hostname, ipLocation) : ""});

                    // The manikin archive's base is the project host joined with the relative
                    // document URL.
                    BlockingSchemeToUrlArchive manikinModelArchive =
                            new BlockingSchemeToUrlArchive(
                                    ProjectDatabase.getInstance().getHost() + ProjectDatabase.getInstance().getRelativeDocumentUrl(), "mbt",
                                    new String[]{needsIpFix ? ProjectDatabase.getInstance().getHost().replace(hostname, ipLocation) + ProjectDatabase.getInstance().getRelativeDocumentUrl() : ""});
                    // The arguments are passed in the order model bank, manikin, layout, which is
                    // not the order they were built in.
                    modelViewer.setArchives(mbArchive, manikinModelArchive, layoutModelArchive);
                }
            }

            // The viewer object itself is run on this thread. Every load starts a new thread over
            // the same viewer, and the old thread reference is dropped.
            this.modelViewerThread = new Thread((Runnable) modelViewer);
            this.modelViewerThread.start();
        } else {
            modelViewer.clearScene();
        }
    }

    /** Load model for current project. */
    public void loadModel() {
        // layoutModel is stored as well as passed on, so a failed load can name it in its warning.
        Project currentProject = getCurrentProject();
        this.layoutModel = ProjectDatabase.getInstance().getPublishedLayoutURL(currentProject, currentProject.getCurrentLayout());
        loadModel(this.layoutModel);
    }

    /**
     * Called by the viewer after a load attempt. Menus follow the result. On success, the
     * guideline HTML browser is enabled again and annotations get the loaded world. On failure,
     * the user is warned, the default page is shown and the scene is cleared.
     */
    @Override
    public void modelLoaded(boolean success) {
        // Runs first, so menus are updated whichever branch follows.
        setMenusEnabled(success);

        if (success) {
            // enable browser
            guidelineHandler.guidelineViewerPane.setHtmlBrowserEnabled(success);
            // This is where the annotation handler gets back the world that clearAnnotations set
            // to null.
            annotationHandler.setWorld(getViewer().getNeoWorld().getWorld());
        } else {
            // The message names the layout URL that failed; it is null if no layout was set.
            showWarning(bundle.getString("Failed_to_load_layout")+":\n" + this.layoutModel,
              bundle.getString("Warning"));

            // initialise with default page with instructions
            initialiseDefaultPage();

            // clear scene (e.g., in the model viewer still showing last model..)
            getViewer().clearScene();
        }
    }

    /**
     * Open and Preferences are always enabled. Save needs both a loaded model and a writable
     * review. Every other model-dependent item, the guideline handler's own items and the camera
     * menu simply follow the flag.
     */
    private void setMenusEnabled(boolean booleanVal) {
        // we enable File>Open Project menu item, regardsless of whether in read only mode or not..
        this.menuFileOpen.setEnabled(true);

        // we enable the File>Save menu item only if not in read only mode...
        this.menuFileSave.setEnabled(!isReadOnly() && booleanVal);

        // we enable the Edit>Preferences menu item, regardsless of whether in read only mode or not..
        this.menuEditPreferences.setEnabled(true);

        this.menuFileViewReport.setEnabled(booleanVal);
        this.menuFileExportReportData.setEnabled(booleanVal);
        this.menuFileExport2DGraphic.setEnabled(booleanVal);

        this.menuFilePrint3D.setEnabled(booleanVal);

        this.menuViewShowGrid.setEnabled(booleanVal);
        this.menuViewGridOptions.setEnabled(booleanVal);
        this.menuViewCameraCompass.setEnabled(booleanVal);
        this.menuViewCameraOrigo.setEnabled(booleanVal);
        this.lightMenu.setEnabled(booleanVal);
        // setSelected does not fire the action listener, so this only resets the check mark and
        // leaves the viewer's lights untouched.
        this.viewMenuIndoorLights.setSelected(true);
        this.menuViewAnnotations.setEnabled(booleanVal);
        this.menuViewInfoBanners.setEnabled(booleanVal);
        // The shadow items are toggled only in DEBUG builds, the same builds that put them in the
        // menu.
        if(CREATEVersion.DEBUG) {
            this.menuViewShadows.setEnabled(booleanVal);
            this.menuViewNoShadows.setEnabled(booleanVal);
            this.menuViewSimpleShadows.setEnabled(booleanVal);
            this.menuViewComplexShadows.setEnabled(booleanVal);
        }
        this.menuViewRuleExplorer.setEnabled(booleanVal);
        this.menuViewSceneExplorer.setEnabled(booleanVal);
        
        // The guideline handler enables or disables its own menu items with the same flag.
        this.guidelineHandler.setMenuItemsEnabled(booleanVal);

        this.menuWindowAnnotationManager.setEnabled(booleanVal);
        this.menuWindowProjectInfo.setEnabled(booleanVal);
        this.menuWindowProjectMessages.setEnabled(booleanVal);
        this.menuWindowReviewInfo.setEnabled(booleanVal);
        
        // The camera menu factory switches its items on or off with the same flag.
        this.cameraMenuFactory.setEnabled(booleanVal);
    }

    /**
     * The review is read-only when the server is in read-only mode, or when a user is logged in
     * whose name differs, ignoring case, from the guideline pane's reviewer. For example, a user
     * "smith" viewing reviewer "SMITH" can edit; with no user logged in, only the server flag
     * counts.
     */
    public boolean isReadOnly() {
        // read only if the server is in read only mode, or if the logged on
        // user is not the reviewer
        return (Server.isReadOnly()
                || (Server.getUsername() != null
                && Server.getUsername().compareToIgnoreCase(guidelineHandler.guidelineViewerPane.getReviewer()) != 0));
    }

    /**
     * Message and report windows are disposed and set to null so they are rebuilt with fresh data
     * next time. The rule viewer and scene explorer are only hidden, because their objects are
     * reused.
     */
    public void closeWindows() {
        // destroy message window
        if (this.messageFrame != null) {
            this.messageFrame.setVisible(false);
            this.messageFrame.dispose();
            this.messageFrame = null;
        }

        // destroy report windows
        if (this.projectInfoFrame != null) {
            this.projectInfoFrame.setVisible(false);
            this.projectInfoFrame.dispose();
            this.projectInfoFrame = null;
        }

        if (this.reviewInfoFrame != null) {
            this.reviewInfoFrame.setVisible(false);
            this.reviewInfoFrame.dispose();
            this.reviewInfoFrame = null;
        }

        // ruleViewer and modelViewer are null before initComponents, so both are checked.
        if (this.ruleViewer != null) {
            this.ruleViewer.setVisible(false);
        }

        // The scene explorer belongs to the viewer and is hidden through it.
        if (this.modelViewer != null) {
            this.modelViewer.setSceneExplorerVisible(false);
        }
    }

    /**
     * Called by the preferences window after a host change. Old windows, the current review and
     * the scene are cleared, and menus are disabled until a new project loads. This needs a
     * current project, since its review is set to null.
     */
    @Override
    public void hostChanged() {
        // close windows that may be impacted or that require init
        closeWindows();

        // if host has changed, no current project nor review is
        // possible
        this.getCurrentProject().setCurrentReview(null);

        // clear scene
        modelViewer.clearScene();

        // properly enable/disable menu items and title
        setMenusEnabled(false);

        // add text information
        initialiseDefaultPage();
    }

    /**
     * Called when a project is chosen. Dependent windows are closed and the viewer, rule viewer
     * and guideline data are torn down. A worker then picks the reviewer and loads or creates the
     * review, while a wait dialog is shown.
     */
    @Override
    public void projectSelected() {

        // The preferences fields are refreshed later on the event thread, for instance to show the
        // new user name.
        if (this.getPreferencesWindow() != null)
          SwingUtilities.invokeLater(() -> getPreferencesWindow().updateFields());

        // close all windows that may be affected by this change or to
        // gain performance
        closeWindows();

        // destroy old data
        destroy();

        // busy is hidden by the worker's finished step.
        this.busy = new WaitDialog(this, bundle.getString("Loading_Data") + "...");
        // construct works out the reviewer context, and finished uses it to set up the review,
        // layoutModel and annotationsUrl.
        SwingWorker t = new SwingWorker() {

            // Shared between construct and finished; a null value means there is no reviewer to
            // edit for.
            private String context = null;

            // The reviewer is chosen in this order: the reviewer id chosen in the browser, then
            // the logged-in user if the server is writable, and otherwise none, with an access
            // warning.
            public Object construct() {

                // Runs the server's project login check for the current project before any review
                // data is read.
                Server.loginProjectCheck(
                        Server.getHost(),
                        "CREATEscripts",
                        getCurrentProject().getId(),
                        7,
                        true);

                // load document information depending on mode
                if (MainFrame.this.projectBrowser != null && MainFrame.this.projectBrowser.getReviewerId() != null) {
                    // we have a user name and we wouldn't have it unless
                    // the user requested select project (to that
                    // result)...
                    context = MainFrame.this.projectBrowser.getReviewerId();
                } else if (!Server.isReadOnly() && Server.getUsername() != null) {
                    // When the server is writable, the logged-in user reviews their own work.
                    context = Server.getUsername(); // current user is reviewer
                } else {
                    context = null;
                    // The licence line is left empty when reviewing is allowed, so the warning
                    // then only explains the read-only access.
                    showWarning(
                            (Server.getLicense().isReviewingAllowed() ? ""
                                    : bundle.getString("This_server_is_not_licensed_for_reviewing_tools")) + "\n" +
                                    bundle.getString("You_have_been_granted_read_only_access_to_existing_reviews_on_this_serverproject") +
                                    "\n" +
                                    bundle.getString("Reviews_if_any_can_be_viewed_by_selecting_the_review_by_name_only"),
                            bundle.getString("Access_Denied"));
                }
                // The context field already holds the value; it is also returned as the worker's
                // result.
                return context;
            }

            // Sets up the review for the chosen context, or resets everything when there is none.
            // Whenever the layout, the review or the guidelines are missing at the end, the
            // default page is shown.
            public void finished() {
                Review review = null;
                ProjectUser user = null;

                // Annotations from the previous layout are cleared only when a new review context
                // exists.
                if (context != null) {
                    // clear annotations from previous layout
                    clearAnnotations();

                    Project project = getCurrentProject();
                    // Both URLs come from the project's current layout.
                    layoutModel = ProjectDatabase.getInstance().getPublishedLayoutURL(project, project.getCurrentLayout());
                    annotationsUrl = ProjectDatabase.getInstance().getPublishedAnnotationsURL(project, project.getCurrentLayout());
                    // The reviewer starts as a ProjectUser built from the context name alone; it
                    // may be replaced with full details from the user database below.
                    user = new ProjectUser(context, context);
                    URL reviewDataURL = null;
                    try {
                        // A MalformedURLException from here skips to the catch block, which clears
                        // both URLs.
                        reviewDataURL = ProjectDatabase.getInstance().getReviewDataURL(
                                project, project.getCurrentLayout(), user);

                        // check whether a review document exists
                        URLConnection reviewDocumentConnection;
                        try {
                            // Opening the connection and reading one byte only tests whether the
                            // document exists; any IOException, such as an HTTP not-found, counts
                            // as no document.
                            reviewDocumentConnection = reviewDataURL.openConnection();
                            reviewDocumentConnection.getInputStream().read();
                            reviewDocumentConnection.getInputStream().close();
                        } catch (IOException e) {
                            reviewDocumentConnection = null;
                        }

                        // No document yet: fetch the reviewer's details, set up the guidelines for
                        // that context, and start a new Review stamped with the current time.
                        if (reviewDocumentConnection == null) {
                            if (CREATEVersion.DEBUG)
                                System.out.println("MainFrame.projectSelected: No review document found");

                            // address actual user...
                            UserDatabase userDatabase;
                            // The local-filesystem preference decides whether user details come
                            // from files or over HTTP.
                            if (UserPreferences.getPrefs().useLocalFilesystem()) {
                                userDatabase = new FileUserDatabase();
                            } else {
                                userDatabase = new HttpUserDatabase();
                            }
                            // The user list is refreshed before the lookup, so getUser sees the
                            // current list.
                            userDatabase.refreshUserList();

                            User userDetails = userDatabase.getUser(context);
                            // If the lookup finds no user, the simple ProjectUser built from the
                            // context name is kept.
                            if (userDetails != null) // if we cannot identify user, leave as is
                                user = new ProjectUser(userDetails);

                            // initialise the guideline(s) for this reviewer
                            guidelineHandler.initialiseGuidelineSet(context);
                            // The new review takes the guideline set that initialiseGuidelineSet
                            // just prepared.
                            review = new Review(user, guidelineHandler.guidelineViewerPane.getGuidelineSet(), System.currentTimeMillis());

                            // only write template if we have all necessary data
                            if (guidelineHandler.guidelineViewerPane.getNumberOfGuidelines() != 0) {
                                // migrate if an old save exists
                                if (ProjectDatabase.getInstance().hasStartedReview(project, project.getCurrentLayout(), context)) {
                                    // An earlier review is migrated first. Because ||
                                    // short-circuits, the save is tried only after a successful
                                    // migration; either failure clears layoutModel and
                                    // annotationsUrl, which leads to the reset further down.
                                    if (CREATEVersion.DEBUG)
                                        System.out.println("projectSelected: MainFrame: Migrating review from HVRC CREATE 3...");

                                    // save after migration if it succeeded, or reset if migration or saving failed
                                    if (!guidelineHandler.migrateReviewData() || ! guidelineHandler.saveReviewDocument(review)) {
                                        layoutModel = null; // reset layout to clear up the document
                                        annotationsUrl = null; // reset url to clear up the annotations
                                    }
                                } else { // fresh review data
                                    if (CREATEVersion.DEBUG)
                                        System.out.println("projectSelected: MainFrame: Starting new review...");
                                }

                                // only update if we have all necessary data
                                project.setCurrentReview(review);
                                // set active guidelineSet and guidelinesDatabase
                                getRuleHandler().getRuleSetHandler().setActiveGuidelineSet(guidelineHandler.guidelineViewerPane.getGuidelineSet());
                                // The rule set handler is pointed at the guideline set and
                                // database now shown, so rules match this review.
                                getRuleHandler().getRuleSetHandler().setActiveGuidelinesDatabase(guidelineHandler.guidelineViewerPane.getGuidelinesDatabase());
                            } else { // clear for next review not to show previous user guidelines
                                // With no guidelines for this reviewer, the URLs are cleared so
                                // the previous reviewer's guidelines and model are not kept.
                                layoutModel = null; // reset layout to clear up the document
                                annotationsUrl = null; // reset url to clear up the annotations
                            }
                        } else {
                            // call load template to insert the review data
                            if (CREATEVersion.DEBUG)
                                System.out.println("MainFrame.projectSelected: Loading review document...");

                            // An existing document is loaded from the same URL that was probed
                            // above; a null result means loading failed.
                            review = guidelineHandler.loadReviewDocument(reviewDataURL);

                            // On failure, review stays null, so the reset below also clears the
                            // scene.
                            if (review == null) {
                                showWarning(bundle.getString("Failed_to_load_review_document"),
                                        bundle.getString("Load_Review_Document"));
                            } else { // only update if we have all necessary data
                                // The loaded review is given the ProjectUser built from the
                                // context, and its guideline set is finished from the review's own
                                // content.
                                review.setReviewer(user);
                                // finish initialisation of guideline: master content already loaded
                                guidelineHandler.initialiseGuidelineSet(review);

                                // update state of that selected project
                                project.setCurrentReview(review);
                                // set active guidelineSet and guidelinesDatabase
                                getRuleHandler().getRuleSetHandler().setActiveGuidelineSet(guidelineHandler.guidelineViewerPane.getGuidelineSet());
                                getRuleHandler().getRuleSetHandler().setActiveGuidelinesDatabase(guidelineHandler.guidelineViewerPane.getGuidelinesDatabase());
                            }
                        }
                    } catch (MalformedURLException ex) {
                        // reset layout to clear up the document
                        layoutModel = null;
                        annotationsUrl = null; // reset url to clear up the annotations
                    }
                } else { // not a user context for editing...
                    layoutModel = null; // reset layout to clear up the document
                    annotationsUrl = null; // reset url to clear up the annotations
                }

                // reset to the default page unless model, review and guidelines are complete
                if (layoutModel == null || review == null || guidelineHandler.guidelineViewerPane.getNumberOfGuidelines() == 0) {
                    // Any one missing piece, a null layout, a null review or zero guidelines,
                    // drops the current review, clears the scene and shows the default page.
                    getCurrentProject().setCurrentReview(null);
                    modelViewer.clearScene();
                    initialiseDefaultPage();
                    // The HTML browser was disabled before the worker started, and on this path no
                    // successful modelLoaded call turns it back on.
                    guidelineHandler.guidelineViewerPane.setHtmlBrowserEnabled(true);
                }
                // busy is checked for null before it is hidden.
                if (busy != null)
                    busy.setVisible(false);
            }
        };
        // The guideline HTML browser is disabled while data loads; modelLoaded, or the reset
        // above, enables it again.
        guidelineHandler.guidelineViewerPane.setHtmlBrowserEnabled(false);
        // The worker starts here and runs construct first, then finished.
        t.start();
        // The wait dialog is shown after the worker has started.
        busy.setVisible(true);
        // The model is loaded from whatever layoutModel holds once showing the wait dialog
        // returns; a null value only clears the scene.
        loadModel(layoutModel);
    }

    /**
     * Clicking the checked annotations item runs its own listener, which hides the visuals and
     * unticks it. The handler window is then hidden and the shared AnnotationList is emptied.
     * Finally the handler loses its world until the next successful modelLoaded.
     */
    private void clearAnnotations() {
        // close menu option and remove annotation visuals
        if (menuViewAnnotations.isSelected())
            menuViewAnnotations.doClick();

        // hide annotation handler
        annotationHandler.setVisible(false);

        // clear annotation list and handlers
        AnnotationList.getInstance().clear();
        // update is called right after clear on the shared list.
        AnnotationList.getInstance().update();
        annotationHandler.clear();
        // A null world detaches the handler from the previous layout's scene.
        annotationHandler.setWorld(null);
    }

    /**
     * Tears down the rule viewer, model viewer and guideline data in that order. The objects
     * themselves are kept and reused for the next project.
     */
    private void destroy() {
        ruleViewer.destroy();
        modelViewer.destroy();
        // The guideline handler is torn down last, after both viewers.
        guidelineHandler.destroy();
    }

    public GuidelineHandler getGuidelineHandler() {
        return guidelineHandler;
    }

    public RuleHandler getRuleHandler() {
        return ruleHandler;
    }

    public CreateViewerInterface getViewer() {
        return modelViewer;
    }

    /**
     * Each call asks the ProjectDatabase singleton again, so this frame never caches the current
     * project.
     */
    public Project getCurrentProject() {
        return ProjectDatabase.getInstance().getCurrentProject();
    }

    /**
     * The layout and review getters both go through getCurrentProject, so they follow any project
     * change at once.
     */
    public Layout getCurrentLayout() {
        return getCurrentProject().getCurrentLayout();
    }

    public Review getCurrentReview() {
        return getCurrentProject().getCurrentReview();
    }

    /**
     * The guideline pane's current guideline is cast to AnnotatedGuideline; any other type throws
     * ClassCastException.
     */
    public AnnotatedGuideline getCurrentGuideline() {
        return (AnnotatedGuideline) guidelineHandler.guidelineViewerPane.getGuideline();
    }
}
