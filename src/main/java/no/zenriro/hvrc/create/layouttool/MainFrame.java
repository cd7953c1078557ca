/*
 * Builds and runs the main Swing window of the layout tool, arranging a model catalogue, the 3D
 * viewer and the selected-object editors either inside nested split panes or, when the model marks
 * editors as undocked at construction time, in two floating dialogs beside the viewer. Controller
 * actions arrive as property change events in modelPropertyChange, which dispatches on the
 * property name to save, publish, load, import, export and window handling, and then forwards
 * every event to the registered child views. Server access, locks and the current project go
 * through the Server and ProjectDatabase singletons. The expected call order is constructor,
 * initComponents, then setViewer, setSceneTree and setMenuBar (which use panes created there),
 * finishInit and finally postFinishInit. initComponents hands layoutLoaderHandler to
 * AddToSceneFactory, so the loader is only registered there if setLayoutLoader ran first.
 */
package no.zenriro.hvrc.create.layouttool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.application.ToolFrame;
import no.zenriro.hvrc.create.core.application.mvc.AbstractView;
import no.zenriro.hvrc.create.core.license.License;
import no.zenriro.hvrc.create.core.net.HttpUtils;
import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.create.core.net.SetPasswordDialog;
import no.zenriro.hvrc.create.core.net.SnapshotHelper;
import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.create.core.tags.ModelTags;
import no.zenriro.hvrc.create.core.tags.Tag;
import no.zenriro.hvrc.create.core.tags.TagsI18N;
import no.zenriro.hvrc.create.layouttool.annotations.AnnotationHandler;
import no.zenriro.hvrc.create.layouttool.application.LTModel;
import no.zenriro.hvrc.create.layouttool.application.LayoutToolController;
import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.SceneModel;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.io.inventory.ui.InventoryReportUI;
import no.zenriro.hvrc.create.layouttool.layout.io.modelloader.LayoutLoaderHandler;
import no.zenriro.hvrc.create.layouttool.layout.io.modelsaver.LayoutSaverHandler;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.create.layouttool.layout.snaptogrid.SnapToGrid;
import no.zenriro.hvrc.create.layouttool.layout.snaptogrid.SnapToGridComponent;
import no.zenriro.hvrc.create.layouttool.layout.snaptogrid.ui.LocalGridUI;
import no.zenriro.hvrc.create.layouttool.layout.snaptogrid.ui.SnapToGridOptions;
import no.zenriro.hvrc.create.layouttool.room.RoomBuilder;
import no.zenriro.hvrc.create.layouttool.room.wizard.RoomWizard;
import no.zenriro.hvrc.create.layouttool.ui.LayoutLoader;
import no.zenriro.hvrc.create.layouttool.ui.guidelines.DesignGuidelineFrame;
import no.zenriro.hvrc.create.layouttool.ui.mbview.LTModelBankPanel;
import no.zenriro.hvrc.create.layouttool.ui.menu.LTMenuBar;
import no.zenriro.hvrc.create.layouttool.ui.objectinfo.ObjectInfoUI;
import no.zenriro.hvrc.create.layouttool.ui.objectinfo.ObjectNamePanel;
import no.zenriro.hvrc.create.layouttool.ui.parametric.ParametricObjectPanel;
import no.zenriro.hvrc.create.layouttool.ui.scenetree.LTSceneTree;
import no.zenriro.hvrc.create.layouttool.ui.tags.TagPanel;
import no.zenriro.hvrc.create.layouttool.ui.versions.RevisionSelectedListener;
import no.zenriro.hvrc.create.layouttool.ui.versions.VersionDialog;
import no.zenriro.hvrc.create.layouttool.viewer.MainViewer;
import no.zenriro.hvrc.create.util.project.Project;
import no.zenriro.hvrc.create.util.project.ProjectDatabase;
import no.zenriro.hvrc.create.util.project.browser.ProjectSelectedListener;
import no.zenriro.hvrc.create.util.project.layout.Layout;
import no.zenriro.hvrc.create.util.project.layout.Revision;
import no.zenriro.hvrc.create.util.project.report.ReportWindow;
import no.zenriro.hvrc.create.util.project.review.report.ReportGenerator;
import no.zenriro.hvrc.create.util.project.ui.MessageWindow;
import no.zenriro.hvrc.create.util.viewer.CreateViewerInterface;
import no.zenriro.hvrc.create.util.viewer.background.ColorSelector;
import no.zenriro.hvrc.create.util.viewer.print.Print3DUtils;
import no.zenriro.hvrc.create.util.viewer.snapshot.SnapshotDialog;
import no.zenriro.hvrc.create.util.viewer.ui.DialogSizeHandler;
import no.zenriro.hvrc.create.util.viewer.ui.FrameSizeHandler;
import no.zenriro.hvrc.database.modeldb.ModelDatabase;
import no.zenriro.hvrc.utils.annotation.AnnotationList;
import no.zenriro.hvrc.utils.annotation.io.AnnotationIO;
import no.zenriro.hvrc.utils.file.FileUtils;
import no.zenriro.hvrc.utils.gui.TitledPanel;
import no.zenriro.hvrc.utils.preferences.HostPlatform;
import no.zenriro.hvrc.utils.progress.ProgressMonitor;
import no.zenriro.hvrc.utils.progress.WaitDialog;
import no.zenriro.hvrc.utils.swing.UIUtils;
import no.zenriro.hvrc.utils.swingworker.SwingWorker;
import no.zenriro.hvrc.utils.util.ArrayUtils;
import no.zenriro.hvrc.utils.util.Pair;
import no.zenriro.hvrc.utils.util.PrintUtilities;
import no.zenriro.hvrc.utils.util.TextUtils;
import no.zenriro.hvrc.vreng.project.BlockingSchemeToUrlArchive;

import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Transform3D;

/**
 * Main window for the CREATE Layout Tool
 */

public final class MainFrame extends ToolFrame implements AbstractView, ProjectSelectedListener,
RevisionSelectedListener, LayoutLoader {
	private static final Logger   log          = Logger.getLogger(MainFrame.class.getName());
	/** Path to Layout Tool Icon for window decorations 16x16 */
	final static String           LT_ICON_16_PATH = "no/zenriro/hvrc/create/layouttool/images/layouttool16.gif";
	/** Path to Layout Tool Icon for window decorations 32x32 */
	final static String           LT_ICON_32_PATH = "no/zenriro/hvrc/create/layouttool/images/layouttool32.gif";
	/**
	 * Image shown as the tool's splash screen, passed to the base frame in the constructor.
	 */
	final static String 		  LT_SPLASH_IMAGE_PATH = "no/zenriro/hvrc/create/layouttool/images/splash.gif";
	/**
	 * These three values are sent unchanged as the last query argument to the setPublish script in
	 * saveLayout(Layout, int); publishLayout saves with SAVE and later sends the literal 1 itself
	 * when it uploads the published world.
	 */
	final static int SAVE_OPTION_SAVE = 0;
	final static int SAVE_OPTION_PUBLISH = 1;
	final static int SAVE_OPTION_SAVEAS = 2;

	/**
	 * Root of the content pane. In docked mode it holds modelBankSplitPane in its centre; in
	 * undocked mode setViewer puts the viewer panel directly in its centre and the catalogue and
	 * editors live in mbDialog and editorDialog.
	 */
	private JPanel                mainPanel    = null;
	/**
	 * Applies the stored size and position of the main window at start-up and is told when the
	 * frame is closing in doQuit.
	 */
	private FrameSizeHandler      frameSizeHandler;

	/**
	 * The info panels for both docked and undocked mode
	 */
	private final String                editorDialogName        = "editor";
	/**
	 * Created only in undocked mode, in initComponents_, so it stays null whenever the editors are
	 * docked; postFinishInit and doQuit only touch it under the undocked branch.
	 */
	private DialogSizeHandler     editorDialogSizeHandler;
	/** (Position) info panels in a Dialog for undocked mode */
	private JDialog               editorDialog = null;
	/**
	 * Initial editor dialog width if popped out of the main window
	 * @see #postFinishInit()
	 * @see #resetWindowPositions()
	 */
	private int                   editorDialogInitialWidth  = 0;
	/**
	 * Both initial editor dialog dimensions stay zero until postFinishInit copies the catalogue
	 * width and the fixed height 600 into them, and only when the size handler exists;
	 * resetWindowPositions applies them as the dialog size.
	 */
	private int                   editorDialogInitialHeight = 0;


	/**
	 * Name under which the catalogue dialog's size and position are kept in the user preferences
	 * by its DialogSizeHandler.
	 */
	private final String                mbDialogName        = "mbpanel";
	/**
	 * Like editorDialogSizeHandler, this is only created for undocked mode and is null otherwise.
	 */
	private DialogSizeHandler     mbDialogSizeHandler;
	/**(Catalogue) Model Library panel in a Dialog for undocked mode */
	private JDialog               mbDialog = null;
	/**
	 * Initial model bank dialog width if popped out of the main window
	 * @see #postFinishInit()
	 * @see #resetWindowPositions()
	 */
	private int                   mbDialogInitialWidth  = 0;
	/**
	 * Filled in by postFinishInit with the catalogue width and 600; read back by
	 * resetWindowPositions.
	 */
	private int                   mbDialogInitialHeight = 0;

	/**
	 * Containers for layout editors in docked mode
	 */
	/** Catalog, Viewer, and Info Panel */
	private JSplitPane			  layoutSplitPane;

	/** A list of design objects in the scene */
	private JPanel				  layoutEditorsPane;
	/**
	 * Holds three tabs in this order: Position (objectInfoUI), Attributes (parametricObjectPanel)
	 * and Tags (tagPanel's panel).
	 */
	private JTabbedPane			  selectedObjectTabbedPane;
	private ParametricObjectPanel parametricObjectPanel = null;
	private ObjectInfoUI		  objectInfoUI;
	private ObjectNamePanel		  selectedObjectNamePane;
	private TagPanel			  tagPanel;
	private SnapToGridOptions	  snapToGridOptions;
	private LocalGridUI 		  globalGridUI;
	/**
	 * Empty titled container for the scene tree; setSceneTree fills it after initComponents has
	 * created it.
	 */
	private TitledPanel           sceneOverviewTitledPane;

	/**
	 * Created in initComponents_ before the catalogue is configured, so smallIcons and iconText
	 * act on it instead of only resizing the titled pane.
	 */
	private LTModelBankPanel      modelBank    = null;
	private JPanel                modelBankPane;
	private TitledPanel           modelBankTitledPane;

	/** Pane that handles the model bank and the layout editors pane **/
	private JSplitPane            modelBankSplitPane;
	/**
	 * width of the model bank pane. This can be changed by changing the size of the icons
	 * Note: the height is dynamic so it is not stored explicitly
	 */
	private int modelBankPaneWidth;

	/** Specify if the main window is iconified or not */
	private boolean               isIconified = false;


	/**
	 * Read once from the model in the constructor as the inverse of its undocked flag; every later
	 * layout branch in this class depends on it, so a later change of the model flag does not
	 * rearrange an existing window.
	 */
	private final boolean         isDocked;
	/**
	 * File to import as a layout package; when it is set before postFinishInit an import is
	 * scheduled there, and loadLayout passes it to the loader when the chooser asks for an import.
	 */
	private File                  layoutDataPackage = null;

	private AnnotationHandler     annotationHandler;

	private MessageWindow messageWindow = null;
	private ReportWindow projectInfoWindow = null;
	private DesignGuidelineFrame  designGuidelineFrame;
	private LayoutLoaderHandler   layoutLoaderHandler;
	private LayoutSaverHandler    layoutSaverHandler;
	/**
	 * These four publish fields are written inside the background worker in publishLayout and read
	 * on the calling side only after the progress dialog's setVisible(true) has returned.
	 */
	private String publishWarning = null;
	private String publishTmpFile = null;
	private URL publishLayoutURL = null;
	private boolean publishResult = false;

	/**
	 * busy and loginAllowed carry the outcome of the permission check started in loadLayout from
	 * the worker's finished() back to the code that follows busy.setVisible(true).
	 */
	private JDialog busy = null;
	private boolean loginAllowed = false;

	private final LTModel layoutToolModel;
	private final LayoutToolController layoutToolController;
	/**
	 * Scene variables
	 */
	private final SceneModel          		sceneModel;
	private final SceneController			sceneController;
	/**
	 * Only set by setViewer when the viewer is a MainViewer; thumbnail upload, printing and 2D
	 * image export check it for null and log instead of acting.
	 */
	private Canvas3D 						canvas3D = null;

	/**
	 * Set by setViewer; updateArchives, the COLLADA and USD exports and the ShowAnnotations event
	 * all use it, so they need setViewer to have run.
	 */
	private CreateViewerInterface         viewer;

	/** A Layout Info window */
	private ReportWindow layoutInfoFrame = null;

	/**
	 * Created lazily the first time newProjectOpened asks for room dimensions and reused for every
	 * later room wizard.
	 */
	private RoomBuilder			roomBuilder;

    /**
     * All child views notified of model property changes
     */
    private List<AbstractView> views = new ArrayList<>();

    /**
     * Becomes true after the first smallIcons call; on macOS any later icon size change is refused
     * with a restart notice instead of being applied.
     */
    boolean isModelBankPaneConfigured = false;

    /**
	 * Construct the Layout Tool main window frame
	 */
	public MainFrame(LTModel layoutToolModel, LayoutToolController layoutToolController, SceneModel sceneModel,
			SceneController sceneController) {
		super(6);

		this.layoutToolModel = layoutToolModel;
		this.layoutToolController = layoutToolController;
		this.sceneModel = sceneModel;
		this.sceneController = sceneController;
		this.bundle = LayoutToolI18N.getBundle();
		this.setUserPreferences(UserPreferences.getPrefs());
		setToolSplashLoc(LT_SPLASH_IMAGE_PATH);
		// Stored from the model here so that initComponents_ and initMainPanel, which run later,
		// already know which of the two layouts to build.
		isDocked = !layoutToolModel.isEditorsUndocked();

	}

    /**
     * Builds the widgets, sets up system notifications with the 32 pixel icon, and only then fills
     * the view list, because initViews adds panels and the annotation handler that initComponents_
     * creates.
     */
    public void initComponents() {
		initComponents_();
		initSystemNotifications(LT_ICON_32_PATH);
		initViews();
	}

	/**
	 * The catalogue panel is made first, then initMainPanel creates the panes and dialogs, then
	 * initModelBank sizes them; setModelBankPaneWidth touches modelBankTitledPane and mbDialog, so
	 * initModelBank must not run before initMainPanel.
	 */
	private void initComponents_() {
		this.setAutoRequestFocus(true);

		modelBank = new LTModelBankPanel(this, sceneModel.getModelDatabase());
		mainPanel = new JPanel();
		initMainPanel();
		initModelBank();

		// Any earlier content is dropped so that only the current catalogue panel sits in the
		// pane's centre.
		if (modelBankPane.getComponentCount() > 0)
			modelBankPane.removeAll();
		modelBankPane.add(modelBank, BorderLayout.CENTER);
		// updateUI refreshes the pane after its children were replaced.
		modelBankPane.updateUI(); // required after removeAll()

		// The frame size handler is created after the panels exist and applies the stored window
		// geometry from the preferences.
		frameSizeHandler = new FrameSizeHandler(this, prefs, Server.Tool.LayoutTool);
		frameSizeHandler.applyUserPreferences();

        getContentPane().add(mainPanel);

		// The design guideline window is built once here and stays hidden until a DesignGuideline
		// event shows it.
		designGuidelineFrame = new DesignGuidelineFrame(this);
		designGuidelineFrame.setVisible(false);

		// Registers whatever loader is set at this point; if setLayoutLoader has not run yet, the
		// value passed here is null.
		AddToSceneFactory.addLoadErrorListener(layoutLoaderHandler);
		layoutSaverHandler = new LayoutSaverHandler();
		// The resize listener is attached to the content pane, so ResizeComponentListener sees
		// size changes of the frame's inner area.
		this.getContentPane().addComponentListener(new ResizeComponentListener());
        // With DO_NOTHING_ON_CLOSE the window's close button only triggers
        // LTWindowAdapter.windowClosing, which routes through doQuit and its confirmation.
        this.setDefaultCloseOperation(MainFrame.DO_NOTHING_ON_CLOSE);
        // Created here, after initMainPanel, so that initViews can add it to the view list and
        // postFinishInit can position its list dialog.
        annotationHandler = new AnnotationHandler(this, sceneController);

        if (Desktop.isDesktopSupported()) {
			// The desktop adapter is only registered where java.awt.Desktop reports support for
			// the running platform.
			DesktopAdapter.registerDesktopApplication(this);
        }

		// Update the Dialog size handlers to use info from the users preferences
		if (!this.isDocked) {
			// Both dialog size handlers wrap the dialogs built in initMainPanel, which only exist
			// in undocked mode, so they are created under the same condition.
			this.mbDialogSizeHandler = new DialogSizeHandler(this.mbDialog, prefs, Server.Tool.LayoutTool, this.mbDialogName, this);
			this.editorDialogSizeHandler = new DialogSizeHandler(this.editorDialog, prefs, Server.Tool.LayoutTool, this.editorDialogName, this);
		}
		// Hooks closing, iconifying and de-iconifying of the main frame to LTWindowAdapter.
		this.addWindowListener(new LTWindowAdapter());
	}

	/**
	 * This method sets up all the components in the Model Bank panel and adds editor controls in Layout mode
	 */
	private void initMainPanel() {
		// Builds the catalogue, scene overview and selected-object panels, then arranges them
		// either in split panes inside mainPanel (docked) or in two floating dialogs (undocked).
		this.mainPanel.setLayout(new BorderLayout());

		// Model Bank
		this.modelBankTitledPane = new TitledPanel(LayoutToolI18N.getString("Catalog"));
		this.modelBankPane = this.modelBankTitledPane.getContentPanel();
		this.modelBankPane.setLayout(new BorderLayout());
		// modelBankPaneWidth is still zero on this first call; initModelBank later sets the real
		// width through smallIcons and setModelBankPaneWidth.
		this.modelBankPane.setPreferredSize(new Dimension(this.modelBankPaneWidth, 768));
		this.modelBankPane.setMinimumSize(new Dimension(this.modelBankPaneWidth, 768));
		this.modelBankPane.setMaximumSize(new Dimension(this.modelBankPaneWidth, 768));
		this.modelBankTitledPane.add(this.modelBankPane, BorderLayout.CENTER);

		this.sceneOverviewTitledPane = new TitledPanel(LayoutToolI18N.getString("Object_Overview"));
		this.snapToGridOptions = new SnapToGridOptions(this.sceneController, this.sceneModel, this);
		// Grid configuration used by the GridOptions event; it works on the TEMPORARY snap
		// component type and gets its own dialog title.
		this.globalGridUI = new LocalGridUI(this.sceneController, this.sceneModel, this,
				SnapToGridComponent.SnapObjType.TEMPORARY, false);
		this.globalGridUI.setDialogTitle(LayoutToolI18N.getString("Global_Grid_Configuration"));
		objectInfoUI = new ObjectInfoUI(this.snapToGridOptions, this.sceneController, this.sceneModel);

		JPanel objectInfoPanel = new JPanel(); // Info Panel
		objectInfoPanel.setLayout(new BorderLayout());
		objectInfoPanel.add(this.objectInfoUI, BorderLayout.CENTER);

		// The Selected Object panel wraps objectInfoPanel and gets a preferred size of 295 by 270
		// pixels.
		final TitledPanel selectedObjectPanel = new TitledPanel(LayoutToolI18N.getString("Selected_Object"), objectInfoPanel);
		// The same 295 pixel width is used for the selected-object panel and for the whole editors
		// column below.
		final int panelWidth = 295;
		selectedObjectPanel.setPreferredSize(new Dimension(panelWidth, 270));

		selectedObjectTabbedPane = new JTabbedPane();
		// An AWT component has one parent, so this add moves objectInfoUI out of objectInfoPanel
		// and makes it the content of the Position tab.
		selectedObjectTabbedPane.add(this.objectInfoUI, LayoutToolI18N.getString("Position"));

		this.parametricObjectPanel = new ParametricObjectPanel(this.sceneController, this.sceneModel);
		this.parametricObjectPanel.setOwner(this);
		selectedObjectTabbedPane.add(this.parametricObjectPanel, LayoutToolI18N.getString("Attributes"));

		tagPanel = new TagPanel(this, this.sceneController, this.sceneModel);
		// The tag panel exposes its Swing panel through getJPanel and is titled from the tags
		// resource bundle rather than the layout tool bundle.
		selectedObjectTabbedPane.add(tagPanel.getJPanel(), TagsI18N.getString("Tags"));
		selectedObjectTabbedPane.validate();

		// Initialise layout editors pane
		layoutEditorsPane = new JPanel();
		layoutEditorsPane.setPreferredSize(new Dimension(panelWidth, 768));
		layoutEditorsPane.setMinimumSize(new Dimension(panelWidth, 768));
		layoutEditorsPane.setSize(new Dimension(panelWidth, 768));
		layoutEditorsPane.setLayout(new BorderLayout());
		layoutEditorsPane.add(this.sceneOverviewTitledPane, BorderLayout.CENTER);
		layoutEditorsPane.add(selectedObjectPanel, BorderLayout.SOUTH);

		JPanel selectedObjectContent = new JPanel();
		selectedObjectContent.setLayout(new BorderLayout());
		selectedObjectContent.add(selectedObjectTabbedPane, BorderLayout.CENTER);
		selectedObjectNamePane = new ObjectNamePanel();
		// The object name panel sits above the tabs, so the selected object's name stays visible
		// whichever tab is open.
		selectedObjectContent.add(selectedObjectNamePane, BorderLayout.NORTH);

		selectedObjectPanel.getContentPanel().add(selectedObjectContent);

		// Docked layout: modelBankSplitPane holds the catalogue on the left and layoutSplitPane on
		// the right; layoutSplitPane holds the editors on the right and gets the viewer on its
		// left later from setViewer.
		if (this.isDocked) {
			layoutSplitPane = new JSplitPane();
			// With resize weight 1.0 all extra width goes to the left side, which will be the
			// viewer, so the editors column keeps its width when the window grows.
			layoutSplitPane.setResizeWeight(1.0); // Right component is fixed
			// A disabled split pane cannot be dragged, so the editor column width can only change
			// through showEditorPanes adding or removing it.
			layoutSplitPane.setEnabled(false); // Cannot resize editor panel
			layoutSplitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
			layoutSplitPane.setContinuousLayout(false);
			layoutSplitPane.setOneTouchExpandable(false);

			layoutSplitPane.add(layoutEditorsPane, JSplitPane.RIGHT);
			layoutSplitPane.resetToPreferredSizes();

			modelBankSplitPane = new JSplitPane();
			// Resize weight 0.0 gives all extra width to the right side, keeping the catalogue at
			// its own width.
			modelBankSplitPane.setResizeWeight(0.0); // first component is fixed
			if (HostPlatform.isMacOSX()) {
				// One touch expandable splitpane does not work with Model Bank panels on MacOS X,
				// working around a JOGL 2.3.2 bug
				this.modelBankSplitPane.setOneTouchExpandable(false);
				// The one-touch expand buttons stay disabled on macOS; elsewhere they let the user
				// collapse the catalogue, and resetSplitPanesToPreferredSizes respects such a
				// collapse.
				log.log(Level.FINE, "Disablng Model Bank split plane to work around JOGL 2.3.2 bug");
			}
			else {
				this.modelBankSplitPane.setOneTouchExpandable(true);
			}
			modelBankSplitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
			modelBankSplitPane.setVisible(true);
			modelBankSplitPane.setContinuousLayout(false);
			modelBankSplitPane.setDoubleBuffered(true);

			// A divider 10 pixels wide; resetSplitPanesToPreferredSizes and updateDockedPanels
			// compare the divider location with this size to tell a collapsed catalogue from an
			// open one.
			modelBankSplitPane.setDividerSize(10);
			modelBankSplitPane.add(this.modelBankTitledPane, JSplitPane.LEFT);
			modelBankSplitPane.add(this.layoutSplitPane, JSplitPane.RIGHT);
			modelBankSplitPane.resetToPreferredSizes();
			// Only the outer split pane goes into mainPanel; the viewer is added into the inner
			// one by setViewer.
			this.mainPanel.add(modelBankSplitPane, BorderLayout.CENTER);
		} else {
			// Catalogue in its own non-focusable Dialog
			this.mbDialog = new JDialog(this, false);
			this.mbDialog.setFocusable(false);
			this.mbDialog.setFocusableWindowState(false);
			this.mbDialog.setAutoRequestFocus(false);
			this.mbDialog.add(this.modelBankTitledPane);
			// modelBankPaneWidth is still zero on this first call; setModelBankPaneWidth later
			// changes this dialog's width and postFinishInit applies the stored or default size.
			this.mbDialog.setSize(this.modelBankPaneWidth, 600); // All icons must be visible
			this.mbDialog.getRootPane().putClientProperty("Window.style", "small"); // give the window a hint on what style to apply
			// Closing the dialogs from their title bars does nothing; their visibility is driven
			// by the ShowCatalogue and ShowEditors events and by resetWindowPositions.
			this.mbDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

			// ===== Editor pane and Dialog =====
			// Contains Selected Object and Object Overview
			this.editorDialog = new JDialog(this, false);
			this.editorDialog.setFocusable(false);
			this.editorDialog.setFocusableWindowState(true);
			this.editorDialog.setAutoRequestFocus(false);
			this.editorDialog.add(layoutEditorsPane);
			this.editorDialog.setSize(modelBankPaneWidth, 600); // All icons must be visible
			// The editor dialog starts non-resizable; resetWindowPositions turns resizing on for
			// both dialogs.
			this.editorDialog.setResizable(false);
			this.editorDialog.getRootPane().putClientProperty("Window.style", "small"); // give the window a hint on what style to apply
			// pack sizes the dialog to its content's preferred size, so the editors column's 295
			// pixel width decides the dialog size rather than the setSize call above.
			this.editorDialog.pack();

			this.editorDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		}

		// Revalidate and updateUI make the new arrangement take effect on the already existing
		// main panel.
		this.mainPanel.revalidate();
		this.mainPanel.updateUI();
	}

	/**
	 * Initialise the Model Bank icon size and icon text from the model
	 */
	private void initModelBank() {
		// The model stores large icons, so the flag is inverted: a model value of true for large
		// icons becomes smallIcons(false).
		smallIcons(!this.layoutToolModel.isLargeCatalogueIcons());
		iconText(this.layoutToolModel.isShowCatalogueIconText());
	}

	/***********************************************************************************************
	 * Carry out actions to set Model Bank to use small icons
	 * @param value true if small icons should be use
	 */
	void smallIcons(boolean value) {
		// On macOS only the first configuration goes through; once isModelBankPaneConfigured is
		// true the change is refused with a message that the application must be restarted, and
		// nothing is resized.
		if (HostPlatform.isMacOSX()) {
			if (isModelBankPaneConfigured) {
				log.log(Level.FINE, "Deferring any change to icon size to work around JOGL 2.3.2 bug");
				showInformationDialog(
						ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("This_application_must_be_restarted_for_changes_to_take_effect"),
						bundle.getString("Catalog_Icons")); // use base bundle title
				return;
			}
		}
		final int THUMBNAIL_PANE_WIDTH = 205;
		final int ICON_PANE_WIDTH = 280;
		int width;

		// Small icons give a 205 pixel wide pane, large icons 280; for example smallIcons(false)
		// sets the catalogue width to 280.
		width = value?THUMBNAIL_PANE_WIDTH:ICON_PANE_WIDTH;
		// With a catalogue panel present its icon size is switched and the selected library is
		// read again so the icons are rebuilt at the new size; without one only the titled pane is
		// resized.
		if (this.modelBank != null) {
			this.modelBank.smallIcons(value);
			this.modelBank.setSize(new Dimension(width, 500));
			// Read the library to display the library using the smaller/larger icons
			this.modelBank.readLibrary(this.modelBank.getSelectedLibrary());
		}
		else { // Set the size of the controlling TitledPane
			this.modelBankTitledPane.setSize(new Dimension(width, 768));
		}
		// Applies the width to the docked pane or the undocked dialog and marks the catalogue as
		// configured, which arms the macOS restart check above.
		setModelBankPaneWidth(width);
		this.isModelBankPaneConfigured = true;
	}

	/**
	 * Sets the width for the pane displaying the model bank. Used to change the size of icons
	 * @param width in pixels
	 */
	void setModelBankPaneWidth(int width) {
		// Docked mode fixes the titled pane's width through preferred, minimum and maximum sizes
		// (heights 768, 500 and 768) and re-lays the split panes; undocked mode only changes the
		// dialog width and keeps its current height.
		this.modelBankPaneWidth = width;
		if (this.isDocked) {
			this.modelBankTitledPane.setPreferredSize(new Dimension(this.modelBankPaneWidth, 768));
			this.modelBankTitledPane.setMinimumSize(new Dimension(this.modelBankPaneWidth, 500));
			this.modelBankTitledPane.setMaximumSize(new Dimension(this.modelBankPaneWidth, 768));
			resetSplitPanesToPreferredSizes();
		}
		else { // set the size of the dialog where the model bank pane is displayed
			this.mbDialog.setSize(width, this.mbDialog.getSize().height);
		}
	}

	/**
	 * Re-applies preferred sizes and then, if the split pane is on screen, puts the divider at the
	 * catalogue width; a divider at or below the 10 pixel divider size means the catalogue was
	 * collapsed and is left that way.
	 */
	private void resetSplitPanesToPreferredSizes() {
		// This sets the divider to its preferred size, which is the pane's size
		// See javadoc for JSplitPane.resetToPreferredSizes
		this.modelBankSplitPane.resetToPreferredSizes();
		this.modelBankSplitPane.revalidate();
		if (this.modelBankSplitPane.isShowing()) { // The split plane can be invisible
			// For example, with the catalogue open at a divider location of 205 and large icons
			// chosen, the divider moves to 280; with the divider at 0 it stays at 0.
			if (this.modelBankSplitPane.getDividerLocation() > this.modelBankSplitPane.getDividerSize())
				this.modelBankSplitPane.setDividerLocation(this.modelBankPaneWidth); // Set the divider location to the pane width
		}
		this.mainPanel.revalidate();
	}

	/**
	 * Show or hide the icon text in the catalogue pane.
	 * @param value true iff text should be displayed
	 */
	void iconText(boolean value) {
		// Without a catalogue panel the request is ignored; otherwise the setting is passed on and
		// the current library is read again to redraw the icons with or without text.
		if (this.modelBank != null) {
			this.modelBank.iconText(value);
			// Read the library to display the library using the changes
			this.modelBank.readLibrary(this.modelBank.getSelectedLibrary());
		}
	}


	/**
	 * Setup the SceneTree
	 */
	public void setSceneTree(LTSceneTree sceneTree) {
		// Uses the overview pane created in initMainPanel, so it must be called after
		// initComponents.
		this.sceneOverviewTitledPane.add(sceneTree);
	}


	/**
	 * Set the Menu bar for the MainWindow
	 */
	public void setMenuBar(LTMenuBar menuBar) {
        initMenuBar(menuBar);
	}

	private void initMenuBar(LTMenuBar menuBar) {
		// The help menu from the base frame is appended after the menus already in the bar, and
		// the bar is then told its owner frame.
		menuBar.add(getHelpMenu());
		this.setJMenuBar(menuBar);
		menuBar.setOwner(this);
	}

	/**
	 * These six views receive every property change after MainFrame's own handling in
	 * modelPropertyChange, in the order they are added here.
	 */
	private void initViews() {
		views.add(objectInfoUI);
		views.add(selectedObjectNamePane);
		views.add(snapToGridOptions);
		views.add(parametricObjectPanel);
		views.add(tagPanel);
		views.add(annotationHandler);
	}

    protected void finishInit() {
		// Sets the 16 and 32 pixel window icons and the title, then shows the frame; dialogs and
		// the viewer are finished afterwards in postFinishInit.
		HostPlatform.setFrameIcons(this, new String[] {LT_ICON_16_PATH, LT_ICON_32_PATH});
		updateWindowTitle();
		this.setVisible(true);
	}

	void updateWindowTitle() {
		// When logged in the title reads, for example, "<Layout_Tool>: (u1@host) project/layout
		// <Published>  (<Read_Only>) (<Locked_by> u2)", with each bracketed part only present when
		// it applies; when logged out it is the plain tool name. The logged-in branch needs a
		// current project with a current layout.
		if (Server.isLoggedIn()) {
			setTitle(LayoutToolI18N.getString("Layout_Tool")+": (" + Server.getUsername() + "@" + Server.getHost() + ") " +
					ProjectDatabase.getInstance().getCurrentProject() + "/"+ ProjectDatabase.getInstance().getCurrentProject().getCurrentLayout()+
					(ProjectDatabase.getInstance().getCurrentProject().getCurrentLayout().isPublished() ?
					" " + LayoutToolI18N.getString("Published") + " " : "") +
					(Server.isReadOnly() ? " ("+LayoutToolI18N.getString("Read_Only")+")" : "") +
					(ProjectDatabase.getInstance().getCurrentProject().getCurrentLayout().isLocked() ?
					" ("+LayoutToolI18N.getString("Locked_by")+" "
					+ ProjectDatabase.getInstance().getCurrentProject().getCurrentLayout().getLockOwnerId()+")" : ""));
		} else {
			setTitle(LayoutToolI18N.getString("Layout_Tool"));
		}
	}

	/**
	 * Finish setting up the dialogs and the viewer.
	 * This should be called by the app wrapper once the main window frame has been constructed.
	 */
	public void postFinishInit() {
		// In undocked mode the dialog size handlers get default positions relative to the main
		// window and then apply the stored preferences; the docked layout needs none of this.
		if (!this.isDocked) {
			// Apply the Dialog size handlers to get the dialogs into the last used size & location
			if (this.mbDialogSizeHandler != null) {
				this.mbDialogInitialWidth = this.modelBankPaneWidth;
				this.mbDialogInitialHeight = 600;

				// Set default location and size because user preferences position may depend on multiple screen setup
				// and could be completely off the screen if the multiple screen set up is no longer available
				this.mbDialogSizeHandler.setDefaultLocation( getLocation().x + 10, getLocation().y + 150);
				this.mbDialogSizeHandler.setDefaultSize(this.mbDialogInitialWidth, this.mbDialogInitialHeight, 100, 100);
				this.mbDialogSizeHandler.applyUserPreferences();
			}
			// The catalogue dialog's visibility follows the model's ShowCatalogue flag at
			// start-up.
			this.mbDialog.setVisible( layoutToolModel.isShowCatalogue() );
			if(editorDialogSizeHandler != null) {
				this.editorDialogInitialWidth  = this.modelBankPaneWidth;
				this.editorDialogInitialHeight = 600;

				// The editor dialog defaults to the right edge: for a frame at x 0 that is 1200
				// wide and a 205 pixel dialog, x is 1200 - 205 - 10 = 985, and y is 150 below the
				// frame's top.
				editorDialogSizeHandler.setDefaultLocation(getLocation().x + this.getWidth() - this.editorDialogInitialWidth - 10, getLocation().y + 150);
				editorDialogSizeHandler.setDefaultSize(this.editorDialogInitialWidth, this.editorDialogInitialHeight, this.editorDialogInitialWidth, 100);
				editorDialogSizeHandler.applyUserPreferences();
			}
		}

		// Only a MainViewer has its own post-initialisation step; other viewer types skip it.
		if (this.viewer instanceof MainViewer) {
			((MainViewer)this.viewer).postFinishInit();
		}

		// Editor visibility is applied after the dialogs are positioned, using the model's
		// ShowEditors flag.
		showEditorPanes(this.layoutToolModel.isShowEditors());

		this.designGuidelineFrame.setLocationRelativeTo(this);
		this.annotationHandler.listDialog.setLocationRelativeTo(this);

		// A data package set before start-up is imported through invokeLater, so the import starts
		// after the work currently queued on the event thread.
		if (this.layoutDataPackage != null) {
			final Runnable invoker = new Runnable() {
				@Override
                public void run() {doImportLayout(layoutDataPackage);}
			};
			SwingUtilities.invokeLater(invoker);
		}
	}

	/**
	 * Show or hide the editor panes, docked in the split pane or in the editor dialog.
	 * @param value
	 */
	void showEditorPanes(Boolean value) {
		// Docked: showing re-inserts the editors column if an earlier hide removed it, and hiding
		// removes it from the split pane; undocked: only the editor dialog's visibility changes.
		if (this.isDocked) {
			if (value) {
				// A component removed from its container has no parent, which is how an earlier
				// hide is detected.
				if (layoutEditorsPane.getParent() == null) { // the editors pane has not been inserted
					layoutSplitPane.add(layoutEditorsPane, JSplitPane.RIGHT); // insert the controls
					layoutSplitPane.resetToPreferredSizes();
				}
				else {
					layoutSplitPane.resetToPreferredSizes();
				}
			}
			else {
				layoutSplitPane.remove(layoutEditorsPane);
				layoutSplitPane.resetToPreferredSizes();
			}
		} else {
			this.editorDialog.setVisible(value);
		}
	}

    /**
     * Keeps the loader and registers this frame as its listener, so layoutOpened, newProjectOpened
     * and the other listener callbacks below are driven by it.
     */
    public void setLayoutLoader(LayoutLoaderHandler loader) {
		this.layoutLoaderHandler = loader;
		loader.addLayoutLoaderListener(this);
	}

	public SceneController getSceneController() {
		return sceneController;
	}

	@Override
    public void modelPropertyChange( final PropertyChangeEvent event ) {
		// Update the window title
		if (event.getPropertyName().equals("WasPublished") ||
				event.getPropertyName().equals("LockReleased"))
			updateWindowTitle();

        // Exactly one branch of this chain runs per event, chosen by the property name; unknown
        // names fall through to the view notification at the end.
        if (event.getPropertyName().equals("ProjectSelected")) {
        	// Ensure lock is released before selected project is changed
			releaseLock((Project)event.getOldValue());
			sceneController.setClearScene(false);
        }
        else if (event.getPropertyName().equals("ClearScene"))
        	reset();
        else if (event.getPropertyName().equals( "NewLayout" ))
        	layoutLoaderHandler.doOpen(0);
        else if (event.getPropertyName().equals( "OpenLayout" ))
        	layoutLoaderHandler.doOpen(1);
        else if (event.getPropertyName().equals( "OpenLocalLayout" ))
        	openLocalLayout();
        else if (event.getPropertyName().equals("SaveLayout"))
        	doSave();
        else if (event.getPropertyName().equals("SaveLayoutAs"))
        	doSaveAs();
        else if (event.getPropertyName().equals( "SaveLayoutLocal" ))
        	saveLayoutLocal();
        else if (event.getPropertyName().equals( "Revert" ))
        	doRevert();
        else if (event.getPropertyName().equals("ReleaseLock"))
        	releaseLayoutLock();
		else if (event.getPropertyName().equals( "Publish" ))
        	doPublish();
        else if (event.getPropertyName().equals( "Revisions" ))
        	showRevisions(true);
        else if (event.getPropertyName().equals( "Revision" ))   {
        	// The new value carries the revision id to load for the current layout; the same
        	// loadLayout path is used by revert with -1.
        	sceneController.setClearScene(false);
        	loadLayout(ProjectDatabase.getInstance().getCurrentProject().getCurrentLayout().getId(), ((Integer)event.getNewValue()).intValue());
        }
        else if (event.getPropertyName().equals( "Import" ))
        	doImportLayout();
        else if (event.getPropertyName().equals( "ExportVRML" ))
        	doExportVRML();
        else if (event.getPropertyName().equals( "ExportOGRE" ))
        	doExportOgre();
        else if (event.getPropertyName().equals( "ExportCollada" ))
        	doExportCollada();
        else if (event.getPropertyName().equals( "ExportUsd" ))
        	doExportUsd();
        else if (event.getPropertyName().equals( "ExportLayout" ))
           	doExportLayout();
        else if (event.getPropertyName().equals( "Export2DImage" ))
        	doExport2DImage();
        else if (event.getPropertyName().equals( "PageSetup" ))
        	PrintUtilities.pageSetup();
        else if (event.getPropertyName().equals( "Print" ))
        	doPrint();
        else if (event.getPropertyName().equals( "OpenPreferences" )){
			// This will open the preferences Dialog or update it if it is not displayed
			menuEditPreferencesActionPerformed(null);
		}
        else if (event.getPropertyName().equals( "Password" ))
        	changePassword();
        else if (event.getPropertyName().equals( "InventoryReport" ))
        	showInventoryReport();
        else if (event.getPropertyName().equals( "ReviewerReport" ))
        	viewReviewerReport();
        else if (event.getPropertyName().equals( "DesignGuideline" ))
        	this.designGuidelineFrame.setVisible(true);
        else if (event.getPropertyName().equals( "ProjectMessages" )) {
        	// The message window is created on first use and kept; closeWindows disposes it and
        	// sets it to null, so the next request builds a new one.
        	if (this.messageWindow == null) {
        		this.messageWindow = new MessageWindow(this);
        		messageWindow.setLocationRelativeTo(this);
				UIUtils.hideDialogOnEsc(this.messageWindow);
        	}
        	this.messageWindow.setVisible(true);
        }
        else if (event.getPropertyName().equals( "LayoutInfo" ))
        	menuWindowLayoutInfoActionPerformed();
        else if (event.getPropertyName().equals( "ProjectDetails" ))
        	menuViewProjectInfoActionPerformed();
        else if (event.getPropertyName().equals( "Annotations" ))
        	this.annotationHandler.annotate();
        else if (event.getPropertyName().equals( "ExportWorld" )) {
        	// An IOException from the world export is only printed when DEBUG is set; otherwise it
        	// passes silently.
        	try {
				LayoutSaverHandler.exportWorld(this);
			} catch (IOException e) {
				if (CREATEVersion.DEBUG)
					e.printStackTrace();
			}

        }
        else if (event.getPropertyName().equals( "ModelInfo" ))
        	updateModelInfo();
        else if (event.getPropertyName().equals("GridOptions")) {
        	// The room's TEMPORARY grid component is looked up first; if none exists yet the event
        	// does nothing.
        	TransformObject room = SnapToGrid.getObjectForGlobalComponent();
        	SnapToGridComponent roomGrid = SnapToGridComponent.getType(room, SnapToGridComponent.SnapObjType.TEMPORARY);
        	if (roomGrid != null) { // Grid may not have been created yet
        		// The grid's visibility and transform are captured before the dialog can change
        		// them.
        		boolean showRoomGrid = roomGrid.visible.get().booleanValue();
        		Transform3D gridTransform = roomGrid.gridTransform.get();
        		// The global grid is forced onto the room object and the dialog is filled from it
        		// before it is opened.
        		SnapToGrid.showGlobalComponentOnObject(AddToSceneFactory.getRoomTO(), true);
        		this.globalGridUI.updateSelection(AddToSceneFactory.getRoomTO()); // Call update before dialog is opened
        		this.globalGridUI.getDialog().setLocationRelativeTo(this);
        		this.globalGridUI.setVisible(true);
        		// Return grid to original visibility
        		if (this.sceneModel.isShowGrid() && showRoomGrid) {
    				SnapToGrid.showGlobalComponentOnObject(room, true);
    				roomGrid.gridTransform.set(gridTransform); // Revert grid settings to values kept before
        		}
        	}
        }
        else if (event.getPropertyName().equals("RefreshCatalogue"))
        	refreshModelBank();
        else if (event.getPropertyName().equals("SmallCatalogueIcons"))
            setSmallIcons(true);
        else if (event.getPropertyName().equals("LargeCatalogueIcons"))
        	setSmallIcons(false);
        else if (event.getPropertyName().equals("ShowCatalogueIconText"))
			iconText((Boolean)(event.getNewValue()));
		else if (event.getPropertyName().equals("ShowBackground"))
			showBackground((Boolean)event.getNewValue());
		else if (event.getPropertyName().equals("BackgroundOptions"))
			chooseBackgroundColor();
       else if (event.getPropertyName().equals("ShowEditors"))
    	   this.showEditorPanes((Boolean)event.getNewValue());
       else if (event.getPropertyName().equals("ShowCatalogue"))
    	   this.mbDialog.setVisible((Boolean)event.getNewValue());
       else if (event.getPropertyName().equals("ShowAnnotations"))
    	   this.viewer.setAnnotationVisualisationVisible((Boolean)event.getNewValue());
       else if (event.getPropertyName().equals("HostChanged")) {
           // The window-side reset runs first and the scene clear request follows it.
           hostHasChanged();
           sceneController.setClearScene(true);
       }
       else if (event.getPropertyName().equals( "ResetWindowPositions" ))
    	   this.resetWindowPositions();
       else if (event.getPropertyName().equals( "Exit" ))
       	doQuit();

        // Notify all the views which should now be updated
        for (AbstractView view: views)
        	view.modelPropertyChange(event);
	}

	/**
	 * Reset the Layout Tool window
	 */
	private void reset() {
		// Used for the ClearScene event: auxiliary windows close, the catalogue is emptied and the
		// title is rebuilt for the current login state.
		closeWindows();
		clearModelBank();
		updateWindowTitle();
	}

	/**
	 * Sets the host to be offline, in the Layout Tool
	 */
	void hostHasChanged() {
		// Closes windows, empties the catalogue, resets stored credentials and logs off; the title
		// refresh then shows the plain tool name because the session is no longer logged in, and
		// the guideline window returns to its default page.
		closeWindows();
		clearModelBank();
		prefs.getAuthenticator().resetAuthenticator();
		Server.logoff();
        updateWindowTitle();  // Remove hostname
        designGuidelineFrame.initialiseDefaultPage();
	}


	/**
	 * Each auxiliary window is hidden, disposed and set to null so the next request recreates it;
	 * annotation windows are closed by their handler.
	 */
	void closeWindows() {
	 	if (messageWindow != null) {
	 		messageWindow.setVisible(false);
	 		messageWindow.dispose();
	 		messageWindow = null;
	 	}

	 	if (projectInfoWindow != null) {
	 		projectInfoWindow.setVisible(false);
	 		projectInfoWindow.dispose();
	 		projectInfoWindow = null;
	 	}

	 	if (annotationHandler != null)
	 		annotationHandler.closeWindows();
	 	if (layoutInfoFrame != null) {
	 		layoutInfoFrame.setVisible(false);
	 		layoutInfoFrame.dispose();
	 		layoutInfoFrame = null;
	 	}
	}



	/**
	 * Safe before the catalogue panel exists because of the null check.
	 */
	void clearModelBank() {
		if (modelBank != null)
			modelBank.clearPanel();
	}

	private boolean openLocalLayout() {
		// Hands this frame to the loader, which handles choosing and loading a local layout file.
		layoutLoaderHandler.loadLayout(this);
		return false;
	}

	void doSave() {
		// Any false result from saveLayout, including a failed XML write, ends in the same generic
		// warning.
		if (!saveLayout())
			showWarning(LayoutToolI18N.getString("Failed_to_save_the_layout."),LayoutToolI18N.getString("Warning"));
	}

	boolean saveLayout() {
		// Saves the project's current layout with the plain save option.
		return saveLayout(ProjectDatabase.getInstance().getCurrentProject().getCurrentLayout(), SAVE_OPTION_SAVE);
	}

	/*
	 * Save the layout to the server.
	 * @param layout
	 * @param saveOption Editor option (SAVE, PUBLISH, SAVEAS)-> (0, 1, 2)
	 * @return
	 */
	boolean saveLayout(Layout layout, int saveOption) {
		// Writes the layout XML through the saver, sends it with the save option to the setPublish
		// script, sets the layout current, uploads a thumbnail, uploads annotations on servers
		// from version 3.3, and sets the revision id; true is returned only when all of this ran
		// without an exception and the XML write succeeded.
		boolean successfulSave = false;

		try {
			Project project = ProjectDatabase.getInstance().getCurrentProject();

			// The saver's boolean result decides everything: when it is false nothing is sent and
			// the method returns false without an error dialog.
			if (layoutSaverHandler.saveXMLFile(this, project, layout, sceneController, sceneModel.getLocalAssetHandler())) {
				/* save publish option to server */
				HttpUtils.transferText(URI.create(Server.getHost() +
						"CREATEscripts/projectdb/setPublish.pl?"+project.getId()+'+'+layout.getId()+'+'+saveOption).toURL(),
						layoutSaverHandler.getXMLContent());
				project.setCurrentLayout(layout);
				addThumbnailToProjectDatabase();

				// Annotation upload needs server 3.3 or later; an upload result other than 1 shows
				// an error but the save still counts as successful.
				if (Server.checkServerVersion("3.3")) {
					String xml = AnnotationIO.toXML(AnnotationList.getInstance().getAnnotations());	//save annotations
					if (HttpUtils.transferText(URI.create(Server.getHost() +
									"CREATEscripts/projectdb/setAnnotationFile.pl?"+project+'+'+layout).toURL(),
							xml) != 1) {
						//report failure to upload annotations
						showError(LayoutToolI18N.getString("Failed_to_upload_annotations_on_server"),LayoutToolI18N.getString("Error"));
					}
				}
				// The revision id becomes the index of the last revision in the list; with four
				// revisions on the server it is set to 3.
				layout.setRevisionId(ProjectDatabase.getInstance().getLayoutRevisions(project, layout).size()-1);	//FIXME: is there easier way to get last revision?

				successfulSave = true;
			}
		} catch (Exception e) {
			if (CREATEVersion.DEBUG)
				e.printStackTrace();
			// Any exception while saving, including URL building and transfers, shows an error
			// with the exception text and leaves the result false.
			showError(LayoutToolI18N.getString("Failed_to_upload_the_layout_(failed_to_locate_server_database)")+"\n"+e, LayoutToolI18N.getString("Error"));
		}
		return successfulSave;
	}

	void doSaveAs() {
		// Add version to existing layout
		if (saveLayoutAs())
			updateWindowTitle();
	}

	boolean saveLayoutAs() {
        // Asks for confirmation, then loops until a name is accepted or the user cancels, and
        // finally saves a copy of the current layout under that name with the SAVEAS option.
        boolean acceptedName = false;
		String layoutName = null;

		int result = JOptionPane.showOptionDialog(this, LayoutToolI18N.getString("Are_you_sure_you_want_to_save_this_layout_as_a_new_version?"),
                LayoutToolI18N.getString("Confirmation_Request"), JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, null, null);
		if (result != JOptionPane.YES_OPTION) {
            return false; // cancel the action on user's request
        }

		// Each pass takes a name, compares it without regard to case against the two layout lists,
		// and either accepts it, explains why it cannot be used and asks again, or asks whether to
		// add a version to the existing layout.
		while (acceptedName != true) {
			layoutName = getValidLayoutName();
			// Cancelling the name dialog leaves acceptedName false, so nothing is saved and false
			// is returned.
			if (layoutName == null) { // user has cancelled out
				break;
            }
			// Spaces become underscores, so "new layout" is compared and saved as "new_layout".
			layoutName = layoutName.replace(' ', '_');

			String[] layouts = getLayouts(false);
			String[] pubLayouts = getLayouts(true);
			boolean nameExists = false;
			boolean pubNameExists = false;

			for (String name: layouts)
				if (name.equalsIgnoreCase(layoutName))
					nameExists = true;
			for (String name: pubLayouts)
				if (name.equalsIgnoreCase(layoutName))
					pubNameExists = true;
			// A name absent from the first list is accepted at once, even if it appears in the
			// second list.
			if (!nameExists) {
                acceptedName = true;
            }
			else if (pubNameExists) {
				// layout exists
				showMessageDialog(LayoutToolI18N.getString("A_layout_with_the_name")+" "+layoutName+" "+
						LayoutToolI18N.getString("already_exists.")); // OK
			} else {
                // layout exists, possibly locked
				Layout layout = new Layout(layoutName);
				// A temporary Layout with only the name is used to query the server for that
				// layout's lock state.
				ProjectDatabase.getInstance().refreshLockStatus(ProjectDatabase.getInstance().getCurrentProject(), layout);
				// A layout locked by another user cannot be used; a layout locked by the current
				// user or not locked at all leads to the add-version question.
				if (layout.isLocked() && layout.getLockOwnerId().compareTo(ProjectDatabase.getInstance().getUsername()) != 0)
					showMessageDialog(LayoutToolI18N.getString("A_locked_layout_with_the_name")+" "+ layoutName +" "+
							LayoutToolI18N.getString("already_exists.") +"\n"+
							LayoutToolI18N.getString("Locked_by")+" " + layout.getLockOwnerId());
				else {
					// layout not locked or locked by user
					result = JOptionPane.showOptionDialog(this,
							LayoutToolI18N.getString("A_layout_with_the_name")+" "+layoutName+" "+
							LayoutToolI18N.getString("already_exists.") +"\n"+
							LayoutToolI18N.getString("Do_you_want_to_add_a_new_version_to_this_layout?"),
							LayoutToolI18N.getString("Confirmation_Request"), JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE, null, null, null);

					// Answering no to adding a version returns to the name prompt instead of
					// ending the loop.
					if (result != JOptionPane.YES_OPTION) {
						// ask for another name
						continue;
                    }

					// user wants to add revision to layout
                    acceptedName = true;
				}
			}
		}

		boolean successfulSave = false;

        if (acceptedName) {
            // The new Layout is built from the chosen name and the current layout, and is saved
            // with the SAVEAS option.
            Layout layout = new Layout(layoutName, ProjectDatabase.getInstance().getCurrentProject().getCurrentLayout());

            if (successfulSave = saveLayout(layout, SAVE_OPTION_SAVEAS)) {
                // A lock on the newly saved layout is requested, and the controller is told only
                // when it was granted.
                if (ProjectDatabase.getInstance().requestLock(ProjectDatabase.getInstance().getCurrentProject(), layout)) {
                    layoutToolController.setLockSet();
                }
            }
            else
                showWarning(LayoutToolI18N.getString("Failed_to_save_the_layout."), LayoutToolI18N.getString("Warning"));
        }

		return successfulSave;
	}

	/**
	 * Prompts until the user cancels or enters a legal name; blank input re-prompts without a
	 * message, and an illegal name shows a warning first.
	 */
	private String getValidLayoutName() {
		String layoutName = null;
		boolean validName = false;

		while (!validName) {
			layoutName = JOptionPane.showInputDialog(this, LayoutToolI18N.getString("Please_enter_a_layout_name")+":");
			if (layoutName == null) {
				// Cancel
				validName = true;
			} else {
				// Input is trimmed and its spaces replaced before the legality check, so "  a b "
				// is checked as the replaced form of "a b".
				layoutName = layoutName.trim();

				if (!layoutName.equalsIgnoreCase("")) {
					layoutName = TextUtils.replaceSpaces(layoutName);

					if (TextUtils.checkLegalFileName(layoutName))
						validName = true;
					else
						showWarning(LayoutToolI18N.getString("The_name_supplied_is_not_a_legal_layout_name")+"\n",LayoutToolI18N.getString("Illegal_Layout_Name"));
				}
			}
		}
		return layoutName;
	}

	private String[] getLayouts(boolean showLayoutsMode) {
		// The flag is passed through to the project database, which returns the layout names of
		// the current project for that mode.
		return ProjectDatabase.getInstance().getLayouts(ProjectDatabase.getInstance().getCurrentProject(), this, showLayoutsMode);
	}

    /* Returns true on success, false if error occurs. */
	private boolean saveLayoutLocal() {
		// Saves the current layout to a local file through the saver; an IOException makes the
		// method return false and is printed only when DEBUG is set.
		try {
			layoutSaverHandler.saveLayout(this, ProjectDatabase.getInstance().getCurrentProject(), ProjectDatabase.getInstance().getCurrentProject().getCurrentLayout());
			return true;
		} catch (IOException e) {
			if (CREATEVersion.DEBUG)
				e.printStackTrace();
			return false;
		}
	}

	public ModelDatabase getModelDatabase() {
		// Delegates to the catalogue panel, so it needs initComponents to have run.
		return modelBank.getModelDatabase();
	}

	private boolean addThumbnailToProjectDatabase() {
		// Takes a 320 by 180 pixel snapshot of the 3D view and sends it to the saveSnapshot script
		// for the current project and layout; it returns false when there is no canvas or the URL
		// cannot be formed.
		SnapshotHelper helper = new SnapshotHelper();
		String thumbnailUrl = Server.getHost() + "CREATEscripts/projectdb/saveSnapshot.pl?" +
		ProjectDatabase.getInstance().getCurrentProject() + "+" + ProjectDatabase.getInstance().getCurrentProject().getCurrentLayout();

		boolean successfullyCreatedSnapshot = false;

		if (canvas3D != null) {
			try {
				successfullyCreatedSnapshot = helper.createSnapshot(canvas3D.getView(), 320, 180, URI.create(thumbnailUrl).toURL());
			} catch (MalformedURLException e) {
				log.log(Level.SEVERE, e.toString(), e);
			}
		}
		else {
			log.log(Level.SEVERE, "Cannot do 2D Image Export because Canvas3D is not set");
		}
		return successfullyCreatedSnapshot;
	}

	private boolean createColladaExportAndUpload() throws IOException {
		// Exports the room to a temporary COLLADA file, uploads it and its PNG textures, removes
		// the temporary files and reports success only if the main upload and every texture upload
		// returned 1.
		boolean success = true;
		boolean textureTransferOk = true;

		// Generate server URLS
		String pathToColladaExport = Server.getHost() + "CREATEscripts/projectdb/saveCollada.pl?" +
		ProjectDatabase.getInstance().getCurrentProject() + "+" + ProjectDatabase.getInstance().getCurrentProject().getCurrentLayout();
		String pathToColladaTextures = Server.getHost() + "CREATEscripts/projectdb/saveColladaTexture.pl?" +
		ProjectDatabase.getInstance().getCurrentProject() + "+" + ProjectDatabase.getInstance().getCurrentProject().getCurrentLayout();
		URL colladaScript = URI.create(pathToColladaExport).toURL();

		// Create temporary area on disk for method exportCollada
		String tmpDir = System.getProperty("java.io.tmpdir");
		// On Windows-style paths backslashes are turned into the platform separator before the
		// directory name is appended.
		if(tmpDir == null)
			log.log(Level.SEVERE, "Failed to access temporary directory");
		else
			tmpDir = tmpDir.replace('\\', File.separatorChar);

		// A fresh directory named "create_collada_export_" plus the current time in milliseconds
		// keeps the exported files of each run apart.
		String tmpDirPath = tmpDir+File.separatorChar+"create_collada_export_"+System.currentTimeMillis();
		final File colladaExportTmpDir = new File(tmpDirPath);
		if(!colladaExportTmpDir.mkdirs())
			log.log(Level.SEVERE, "Failed to create temporary directory: "+colladaExportTmpDir);

		// Create local COLLADA file that has to be transferred to server
		File colladaFile = File.createTempFile("collada", ".dae", colladaExportTmpDir);
		List objects = new ArrayList();
		objects.add(AddToSceneFactory.getRoomTO());

		// The flags follow the parameter order used in doExportCollada: no snap boxes, lighting,
		// viewpoints and manikins on, no origin centring or rotation reset, no Mitsuba profile,
		// and the output goes to colladaFile.
		LayoutSaverHandler.exportCollada(this, viewer.getViewTracker().getViewData(), objects, false, true, true, true, false, false, false, Optional.of(colladaFile));

		// Upload COLLADA file
		if(HttpUtils.transferBinary(colladaScript, colladaFile) != 1)
			success = false;

		// Upload related texture files, and clean up
		for(File file: colladaExportTmpDir.listFiles()){
			String name = file.getName();
			if(file.isDirectory())
				log.log(Level.SEVERE, "Texture sub-folders are not supported");
			else if(file == colladaFile){
				// Skip this one
			}
			else{
				// Only PNG files are uploaded, each to the texture script with "+" and its file
				// name appended; other files are only logged.
				if(name.endsWith(".png")) {
                    URL textureUploadScript = URI.create(pathToColladaTextures + "+" + name).toURL();

                    if (HttpUtils.transferBinary(textureUploadScript, file) != 1) {
                        textureTransferOk = false;
                        log.log(Level.SEVERE, "Failed to upload all collada file textures to server: " + name);
                    }
                }
                else {
                    log.log(Level.FINE, "Skipping unknown file during cleanup: " + name);
                }
			}
			// Clean up
			FileUtils.delete(file);
		}
		// The temporary directory is removed last, once its files have been deleted.
		if(!FileUtils.delete(colladaExportTmpDir))
			log.log(Level.SEVERE, "Failed to clean up temporary files directory after finished collada export");

		return success && textureTransferOk;
	}

	/**
	 * Reload the latest saved revision of the current layout, after confirmation
	 */
	void doRevert() {
		// Reverting reloads the current layout at revision -1, meaning the latest saved revision,
		// after the user confirms that unsaved changes will be lost.
		int result = JOptionPane.showOptionDialog(this,
				LayoutToolI18N.getString("Do_you_really_want_to_revert_to_the_latest_saved_revision")+"?"+"\n"+
				LayoutToolI18N.getString("All_unsaved_changes_to_the_current_revision_will_be_lost."),
				LayoutToolI18N.getString("Confirmation_Request"), JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, null, null);

		if (result != JOptionPane.YES_OPTION) {
			// cancel the action on user's request
            return;
        }

		sceneController.setClearScene(false);
		loadLayout(ProjectDatabase.getInstance().getCurrentProject().getCurrentLayout().getId(), -1);

	}

	private void loadLayout(String layoutId, int revisionId) {
		// The permission result is reset first, so a true value from an earlier load cannot carry
		// over.
		loginAllowed = false;
		// An open preferences window is refreshed before the load begins.
		if (prefsWindow != null) {
			prefsWindow.updateFields();
		}

		closeWindows();
		updateWindowTitle();
		// A wait dialog is shown while a background worker asks the server whether the user may
		// access the current project.
		busy = new WaitDialog(this, LayoutToolI18N.getString("Checking_Permissions")+"...");
		(new SwingWorker() {
			Boolean status = null;

			@Override
            public Object construct() {
				status = Server.loginProjectCheck(Server.getHost(),
						"CREATEscripts", ProjectDatabase.getInstance().getCurrentProject().getId(), 6, true);
				return status;
			}

			@Override
            public void finished() {
				// A null status is treated the same as a refusal.
				if (status == null) {
					loginAllowed = false;
				}
				else {
					loginAllowed = status.booleanValue();
				}
				if (busy != null) {
					busy.setVisible(false);
				}
			}
		}).start();

		// loginAllowed is read right after this call returns, so the result relies on the call not
		// returning before the worker's finished() has hidden the dialog.
		busy.setVisible(true);

		// Without permission the session is ended in the same way as on a host change: windows
		// close, the catalogue is emptied, credentials are reset and the user is logged off.
		if (!loginAllowed) {
			// User does not have permission to open the layout
			closeWindows();
			clearModelBank();
			updateWindowTitle();
			prefs.getAuthenticator().resetAuthenticator();
			Server.logoff();
			return;
		}

		// Archive URLs, allowed manikins and guideline tags are refreshed for the checked project
		// before any layout content is loaded.
		updateArchives();
		updateManikinConfig();
		updateGuidelineTags();

		// A non-null layout id loads that layout at the given revision; a failed load shows a
		// warning and empties the windows and catalogue.
		if (layoutId != null && !layoutLoaderHandler.loadLayout(ProjectDatabase.getInstance().getCurrentProject(), revisionId)) {
			showWarning(LayoutToolI18N.getString("Failed_to_load_model")+" "+
					ProjectDatabase.getInstance().getCurrentProject().getCurrentLayout(), LayoutToolI18N.getString("Warning"));
			closeWindows();
			clearModelBank();
			updateWindowTitle();
		} else {
			// A null layout id starts a new, empty layout instead of loading one.
			if (layoutId == null) {
				// Clear editor fields
				ProjectDatabase.getInstance().getCurrentProject().setCurrentLayout(new Layout());

				License license = Server.getLicense();
				// For an import the room wizard is skipped because the package is imported on top
				// of the empty layout; with an invalid license, or when the import fails, the
				// package is cleared and the wizard is shown instead.
				if (layoutLoaderHandler.getChooser().getImportLayout()) {
			    	newProjectOpened(false); // False because layout will be imported on top of the empty default
			    	if (license.isValid()) {
			    		if (!layoutLoaderHandler.importLayout(ProjectDatabase.getInstance().getCurrentProject(), layoutDataPackage)) {
			    			setLayoutDataPackage(null);
							closeWindows();
							clearModelBank();
			    			newProjectOpened(true);
			        	}
			    	}
			    	else {// If invalid license
			    		newProjectOpened(true);
			    	}
				}
				else {
					newProjectOpened(true);
				}
			} else {
				// The requested revision id is stored on the layout; -1 stays -1, meaning the
				// latest revision.
				ProjectDatabase.getInstance().getCurrentProject().getCurrentLayout().setRevisionId(revisionId);
			}
			updateWindowTitle();

		    // After either path the guideline set is reinitialised and the catalogue is opened for
		    // the current project.
		    designGuidelineFrame.initialiseGuidelineSet();
		    openModelBank();
		}
	}

	/**
	 * Set a data package to be imported in the layout loading  process
	 * @param _layoutDataPackage
	 */
	protected void setLayoutDataPackage(File _layoutDataPackage) {
		this.layoutDataPackage  = _layoutDataPackage;
	}


	private void updateManikinConfig() {
		// Ensure that we only use the manikins available for this project on the given server
		String manikinConfig = ProjectDatabase.getInstance().getFilteredProjectManikins(ProjectDatabase.getInstance().getCurrentProject(), this, getModelDatabase());
		layoutToolController.setManikinConfigChanged(manikinConfig);
	}


	/**
	 * Joins the general model tags with the project's guideline tags into one array, sorts it with
	 * Arrays.sort, which needs Tag to be comparable, and hands it to the scene controller.
	 */
	private void updateGuidelineTags() {
		List tagList = ModelTags.getTags();

		List projectTagList = (List)ProjectDatabase.getInstance().getGuidelineTags(ProjectDatabase.getInstance().getCurrentProject());

		Tag[] generalTags = (Tag[])tagList.toArray(new Tag[tagList.size()]);
		Tag[] projectTags = (Tag[])projectTagList.toArray(new Tag[projectTagList.size()]);

		// Merge the tag arrays
		Tag[] inputTags = ArrayUtils.concat(generalTags, projectTags);

		// Sort the array of allowed tags
		java.util.Arrays.sort(inputTags);

		sceneController.setTagListChanged(inputTags);
	}

	private void updateArchives() {
		// Builds the model bank and document archives with optional alternative base URLs for the
		// server's IP address and DNS entry, and gives them to the viewer; nothing is set when the
		// IP address is null or the host cannot be extracted.
		String server = ProjectDatabase.getInstance().getHost();
		String ipServer = ProjectDatabase.getInstance().getIpAddress();
		String dnsServer = ProjectDatabase.getInstance().getHostDNSEntry();

		// append a slash if the dns entry is not empty
		if (!dnsServer.isEmpty()) {
			// A slash is appended only when missing, so "abc" becomes "abc/" and "abc/" stays
			// unchanged.
			dnsServer = dnsServer + (dnsServer.endsWith("/") ? "" : "/") ;
		}

		if (ipServer != null) {
			String hostOnly = HttpUtils.extractHost(server);
			if (hostOnly == null)
				return;

			// If the stored IP address differs from the host part of the server URL, an
			// alternative URL is made by replacing that host part with the IP address.
			boolean hasIpAddressChanged = !ipServer.equals(hostOnly);
			// The DNS entry counts as a separate alternative only when it is non-empty and differs
			// both from the IP-based URL and from the server URL itself.
			boolean hasDnsChanged = (!dnsServer.isEmpty()) && !dnsServer.equals(HttpUtils.fixUrl(ipServer)) && !dnsServer.equals(server);

			// If DNS entry exists it must be an additional base URL.
			// An empty string in the alternatives array means no alternative of that kind.
			String mbDnsServer = hasDnsChanged ? dnsServer + Server.getRelativeModelBankHome() : "";
			String docDnsServer = hasDnsChanged ? dnsServer + ProjectDatabase.getInstance().getRelativeDocumentUrl() : "";

			BlockingSchemeToUrlArchive modelBankArchive =
                new BlockingSchemeToUrlArchive(Server.getModelBankHome(), "mbt",
                        new String[]{mbDnsServer, hasIpAddressChanged ? Server.getModelBankHome().replace(hostOnly, ipServer) : ""});
            BlockingSchemeToUrlArchive docBankArchive =
                new BlockingSchemeToUrlArchive(ProjectDatabase.getInstance().getHost() + ProjectDatabase.getInstance().getRelativeDocumentUrl(), "mbt",
                        new String[]{docDnsServer, hasIpAddressChanged ? ProjectDatabase.getInstance().getHost().replace(hostOnly, ipServer) + ProjectDatabase.getInstance().getRelativeDocumentUrl() : ""});

			File tmpDirFile = null;

			try {
				// The canonical temporary directory becomes a third archive; if it cannot be
				// resolved the viewer gets only the model bank and document archives.
				tmpDirFile = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
			} catch (IOException exc) {
				log.log(Level.SEVERE, "Could not get path to tmp directory: {0}", exc.getMessage());
				log.log(Level.SEVERE, exc.toString(), exc);
			}

			if (tmpDirFile != null) {
				BlockingSchemeToUrlArchive languageDataTmpArchive =
					new BlockingSchemeToUrlArchive(tmpDirFile.toURI().toASCIIString(), "mbt");
				viewer.setArchives(modelBankArchive, docBankArchive, languageDataTmpArchive);
			} else {
				viewer.setArchives(modelBankArchive, docBankArchive);
			}
		}
	}

	boolean openModelBank() {
		// Fills the catalogue for the current project and centres its details dialog on this
		// frame; any exception makes it return false, printed only when DEBUG is set.
		boolean result = false;

		try {
			modelBank.updatePanel(ProjectDatabase.getInstance().getCurrentProject());
			modelBank.getModelDetailsDialog().setLocationRelativeTo(this);
			result = true;
		} catch (Exception e) {
			if (CREATEVersion.DEBUG) {
				System.err.println("LT: Error opening Model Bank");
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Releases the lock on the current Layout
	 */
	void releaseLayoutLock() {
		// Asks for confirmation; on a successful release the controller is told, and on failure an
		// information dialog is shown.
		if (JOptionPane.showOptionDialog(this,
				LayoutToolI18N.getString("Are_you_sure_that_you_want_to_release_the_lock_on_the_current_layout"),
				LayoutToolI18N.getString("Confirmation_Request"), JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, null, null) != JOptionPane.YES_OPTION)
	    	return;

		if (releaseLock()) { // Lock was released successfully
	 		layoutToolController.setLockReleased();
		}
	 	else {
			System.err.println("Failed to release layout lock.");
			showInformationDialog(LayoutToolI18N.getString("Failed_to_release_lock"), LayoutToolI18N.getString("Layout_Locked"));
	 	}
	}

	private boolean releaseLock() {
		// Releases the lock on the current project's layout.
		return releaseLock(ProjectDatabase.getInstance().getCurrentProject());
	}

	/**
	 * Releases the lock on the layout referred by the Layout field in the Project
	 * @param project
	 * @return true if project is null or its layout is not locked
	 */
	private boolean releaseLock(Project project) {
		// Only a non-null project whose current layout is locked asks the server; in every other
		// case there is nothing to release and true is returned.
		if (project != null && project.getCurrentLayout().isLocked()) {
			return ProjectDatabase.getInstance().releaseLock(project, project.getCurrentLayout());
		}
		else {
			return true;
		}
	}

	void doPublish() {
		// After confirmation a successful publish tells the controller, which leads to a title
		// refresh through the WasPublished event, and a finished message is shown; any failure
		// shows a generic warning.
		int result = JOptionPane.showOptionDialog(this,
				LayoutToolI18N.getString("Are_you_sure_you_want_to_publish_this_layout?"),
				LayoutToolI18N.getString("Confirmation_Request"), JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, null, null);

		if (result != JOptionPane.YES_OPTION)
			return; // cancel the action on user's request

		if (publishLayout()) {
			layoutToolController.setWasPublished();
			showInformationDialog(LayoutToolI18N.getString("Layout_published_to_server."),"Finished");
		} else
			showWarning(LayoutToolI18N.getString("Failed_to_publish_the_layout."),LayoutToolI18N.getString("Warning"));
	}

	boolean publishLayout() {
		// A failed save stops publishing at once with false and no upload.
		publishResult = false;

		if (!saveLayout(ProjectDatabase.getInstance().getCurrentProject().getCurrentLayout(), SAVE_OPTION_SAVE))
			return publishResult;

		addThumbnailToProjectDatabase();

		// The world file path is the system temporary directory plus "/model", the current time in
		// milliseconds and ".world".
		publishTmpFile = System.getProperty("java.io.tmpdir")+"/model"+System.currentTimeMillis()+".world";
		final ProgressMonitor progress = new ProgressMonitor(this, LayoutToolI18N.getString("Publishing..."));
		(new SwingWorker() {
			@Override
            public Object construct() {
				progress.setProgress("...");
				try {
					// When the world export returns false, no upload happens, no warning is set
					// and the result stays false, so the caller only shows its generic warning.
					if (layoutSaverHandler.exportWorld(new File(publishTmpFile))) {
						publishLayoutURL = URI.create(Server.getHost() +
								"CREATEscripts/projectdb/setPublish.pl?"+ProjectDatabase.getInstance().getCurrentProject()+'+'+
								ProjectDatabase.getInstance().getCurrentProject().getCurrentLayout()+'+'+1).toURL();

						// Server answer 1 marks the layout as published; 2 means no permission to
						// publish, 3 no permission to overwrite, and any other value a refusal,
						// each setting its own warning.
						switch (HttpUtils.transferTextFile(publishLayoutURL, publishTmpFile)) {
							case 1: {
								publishResult = true;
								ProjectDatabase.getInstance().getCurrentProject().getCurrentLayout().setPublished(true);
								break;
							}

							case 2: {
								publishWarning = LayoutToolI18N.getString("Sorry._You_do_not_have_permission_to_publish_this_layout")+" "+
									LayoutToolI18N.getString("on_the_server.");
								publishResult = false;
								break;
							}

							case 3: {
								publishWarning = LayoutToolI18N.getString("Sorry._You_do_not_have_permission_to_overwrite_the_layout_on_the_server.");
								publishResult = false;
								break;
							}

							default: {
								publishWarning = LayoutToolI18N.getString("Sorry._The_server_refused_to_publish_the_layout_to_the_database.");
								publishResult = false;
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					publishWarning = LayoutToolI18N.getString("Failed_to_publish_the_layout_(failed_to_locate_server_database)")+"\n"+e;
				}
				// COLLADA publishing runs after the world upload, only when the preference is on
				// and the server is at least version 4.1.1; its failure is logged and does not
				// change publishResult.
				try {
					UserPreferences prefs = UserPreferences.getPrefs();
					if (prefs.getBooleanProperty("create.enableColladaPublishing")) {
						if (Server.checkServerVersion("4.1.1")) {
							if(!createColladaExportAndUpload())
								log.log(Level.SEVERE, "Unable to create or upload COLLADA export of the layout");
						}
						else
							log.log(Level.WARNING, "Current server does not support COLLADA publishing" +
		 							" (ignoring request)");
					}
				} catch (MalformedURLException e) {
					log.log(Level.SEVERE, e.toString(), e);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return this;
			}

			@Override
            public void finished() {
				progress.setVisible(false);
			}
		}).start();

		// The progress dialog is shown here, and publishResult and publishWarning are read only
		// after this call returns.
		progress.setVisible(true);

		// A warning is shown once and then cleared so a later publish does not repeat it.
		if (publishWarning != null) {
			showError(publishWarning, LayoutToolI18N.getString("Error"));
			publishWarning = null;
		}

		// The temporary world file is deleted after the upload attempt, whatever the result.
		FileUtils.delete(new File(publishTmpFile));

		return publishResult;
	}


	/**
	 * Show the Revisions Dialog
	 * @param editable set to true if the user may change the comments
	 * @return The VersionDialog
	 */
	private VersionDialog showRevisions(boolean editable) {
		// Opens the revisions dialog for the current project's current layout; the Revisions event
		// passes true so comments can be edited, and projectSelected passes false when the user
		// picks a revision to load.
		return new VersionDialog(this, this, true, ProjectDatabase.getInstance(),
				ProjectDatabase.getInstance().getCurrentProject(),
				ProjectDatabase.getInstance().getCurrentProject().getCurrentLayout(), editable);
	}


	/**
	 * Dialog to view layout info
	 */
	private void menuWindowLayoutInfoActionPerformed() {
		// The window is rebuilt each time rather than updated, so an old one is hidden and
		// disposed first.
		if (layoutInfoFrame != null) {
			layoutInfoFrame.setVisible(false);
			layoutInfoFrame.dispose(); // it is easier to rebuild than to update
		}

		layoutInfoFrame = new ReportWindow(this, null);
		try {
			layoutInfoFrame.initComponents();
		} catch (Exception e ) {
			e.printStackTrace();
		}

		Project project = ProjectDatabase.getInstance().getCurrentProject();
		Layout layout = project.getCurrentLayout();

		List revisions = ProjectDatabase.getInstance().getLayoutRevisions(project, layout);
		// For the latest revision (-1) the info uses the last list entry, otherwise the entry at
		// the stored id; the first entry is always passed as well. With five revisions and id -1
		// that is entry 4, with id 2 it is entry 2.
		int revId = (layout.getRevisionId() == -1)
			?0
			:layout.getRevisionId();

		// A revision id of -1 means the latest revision
		String html = Layout.getInfoHtml(project, layout, (Revision)revisions.get(0), (layout.getRevisionId() == -1)
				?(Revision)revisions.get(revisions.size()-1)
				:(Revision)revisions.get(revId));

		layoutInfoFrame.setTitle("Layout Info");
		layoutInfoFrame.setSize(new Dimension(450, 217));
		layoutInfoFrame.setLocationRelativeTo(this);
		// Set location, this needs to be done after setting the title and size so it properly centers on the screen.
		Point main = getLocation();
		Dimension mainDim = getSize();
		// The window is placed horizontally centred for its 450 pixel width and a fifth of the
		// frame's height down: a frame at (100, 50) sized 1000 by 800 gives (375, 210). This
		// overrides the centring done by setLocationRelativeTo above.
		Point pos = new Point(main.x+(mainDim.width/2-225),
				main.y+mainDim.height/5);
		layoutInfoFrame.setLocation(pos);

		layoutInfoFrame.getReportPanel().getEditorPane().setText(html);
		layoutInfoFrame.getReportPanel().getEditorPane().setBorder(new EmptyBorder(0,0,0,0));
		UIUtils.hideDialogOnEsc(layoutInfoFrame);
		layoutInfoFrame.setVisible(true);
	}

	/**
	 * Prints the 3D view.
	 */
	public void doPrint() {
		// Printing works on the Canvas3D view, so without a MainViewer only an error is logged.
		if (canvas3D != null)
			Print3DUtils.print(canvas3D.getView());
		else
			log.log(Level.SEVERE, "Cannot print 3D view because Canvas3D is not set");
	}

	/**
	 * Import a layout chosen by the user
	 */
	void doImportLayout() {
		// A null package lets the loader's own chooser decide what to import.
		importLayout(null);
	}

	private void importLayout(File layoutDataPackage) {
	    // The package is stored before the import starts so the later loadLayout can hand it to
	    // the loader; when import is not allowed, guests and other users get different warnings.
	    if (checkEnableImportExport()) {
	    	setLayoutDataPackage(layoutDataPackage);
	    	layoutLoaderHandler.doImport();
	    } else {
			if (! Server.isDemoSession()) {
				showWarning(LayoutToolI18N.getString("The_current_server_does_not_support_importing_layouts"),LayoutToolI18N.getString("Warning"));
			}
			else {
				 showWarning(LayoutToolI18N.getString("The_server_does_not_permit_guest_users_to_import_layouts"),LayoutToolI18N.getString("Warning"));
			}
		 }
	}

	/**
	 * Check if we can import/export: requires server version 3.2.6 or later and a non-guest session
	 */

	public static boolean checkEnableImportExport() {
		// Import and export need server version 3.2.6 or later and a session that is not a demo
		// session.
		return Server.checkServerVersion("3.2.6") && !Server.isDemoSession();
	}

    protected void doImportLayout(File file) {
		// Used by postFinishInit to import a package given before start-up.
		importLayout(file);
	}

	/**
	 * Export the layout as VRML97
	 * @see LayoutSaverHandler#exportVrml(javax.swing.JFrame,boolean,boolean)
	 */
	void doExportVRML() {
		LayoutSaverHandler.exportVrml(this, false, true);
	}

	/**
	 * Export model for Ogre
	 * @see LayoutSaverHandler#exportOgre(javax.swing.JFrame,boolean,boolean)
	 */
	void doExportOgre() {
		LayoutSaverHandler.exportOgre(this, false, true);
	}

	/**
	 * Export the layout as COLLADA
	 */
	void doExportCollada() {
		// Ask the user which parts of the scene to export; an empty result means the user cancelled
		final List options = new ArrayList();
		options.add(new Pair(LayoutToolI18N.getString("Export_only_selection"), (prefs.getBooleanProperty("create.lt.export.onlySelection"))));
		if (CREATEVersion.DEBUG) {
			options.add(new Pair(LayoutToolI18N.getString("Centre_origin_at_base"), (prefs.getBooleanProperty("create.lt.export.centreOriginAtBase"))));
			options.add(new Pair(LayoutToolI18N.getString("Set_object_rotations_to_identity"), (prefs.getBooleanProperty("create.lt.export.objectRotationAsIdentity"))));
		}
		options.add(new Pair(LayoutToolI18N.getString("Export_scene_lighting"), (prefs.getBooleanProperty("create.lt.export.lights"))));
		options.add(new Pair(LayoutToolI18N.getString("Export_viewpoints"), (prefs.getBooleanProperty("create.lt.export.viewpoints"))));
		options.add(new Pair(LayoutToolI18N.getString("Export_manikins"), (prefs.getBooleanProperty("create.lt.export.manikins"))));
		options.add(new Pair(LayoutToolI18N.getString("Export_snap_boxes"), (prefs.getBooleanProperty("create.lt.export.snapBoxes"))));
		options.add(new Pair(LayoutToolI18N.getString("Export_profile_Mitsuba"), (prefs.getBooleanProperty("create.lt.export.profile.mitsuba"))));

        final List chosen = LayoutSaverHandler.presentOptionsInDialog(this, LayoutToolI18N.getString("COLLADA"), options);
		// An empty result means the dialog was cancelled, and nothing is exported or stored.
		if (chosen.isEmpty())
			return;
		int i = 0;
		final boolean onlySelection = (Boolean)((Pair)chosen.get(i++)).getSecond();
		// Outside DEBUG builds the origin centring option follows the only-selection choice and
		// rotations are never reset, and these derived values are also written to the preferences.
		final boolean centreOriginAtBase = CREATEVersion.DEBUG ? (Boolean)((Pair)chosen.get(i++)).getSecond() : onlySelection;
		final boolean objectRotationAsIdentity = CREATEVersion.DEBUG ? (Boolean)((Pair)chosen.get(i++)).getSecond() : false;
		final boolean exportLightingInfo = (Boolean)((Pair)chosen.get(i++)).getSecond();
		final boolean exportViewpoints = (Boolean)((Pair)chosen.get(i++)).getSecond();
		final boolean exportManikins = (Boolean)((Pair)chosen.get(i++)).getSecond();
		final boolean exportSnapboxes = (Boolean)((Pair)chosen.get(i++)).getSecond();
		final boolean exportProfileMitsuba = (Boolean)((Pair)chosen.get(i++)).getSecond();

        // The chosen values become the defaults for the next COLLADA or USD export, since both
        // dialogs read the same preference keys.
        prefs.setBooleanProperty("create.lt.export.onlySelection", onlySelection);
		prefs.setBooleanProperty("create.lt.export.centreOriginAtBase", centreOriginAtBase);
		prefs.setBooleanProperty("create.lt.export.objectRotationAsIdentity", objectRotationAsIdentity);
		prefs.setBooleanProperty("create.lt.export.lights", exportLightingInfo);
		prefs.setBooleanProperty("create.lt.export.viewpoints", exportViewpoints);
		prefs.setBooleanProperty("create.lt.export.manikins", exportManikins);
		prefs.setBooleanPropertyAndSave("create.lt.export.snapBoxes", exportSnapboxes);
		prefs.setBooleanPropertyAndSave("create.lt.export.profile.mitsuba", exportProfileMitsuba);

		// The selection is exported only when that option is on and something is selected;
		// otherwise the whole room object is exported. With only-selection on and nothing
		// selected, the room is used.
		final List objects = new ArrayList();
		if (onlySelection)
			objects.addAll(sceneModel.getSelection().getSelection());
		if (objects.isEmpty())
			objects.add(AddToSceneFactory.getRoomTO());

		// Optional.empty() leaves the output location to the saver, unlike the publish path, which
		// passes a fixed file.
		LayoutSaverHandler.exportCollada(this, viewer.getViewTracker().getViewData(), objects, exportSnapboxes, exportLightingInfo, exportViewpoints, exportManikins, centreOriginAtBase, objectRotationAsIdentity, exportProfileMitsuba, Optional.empty());
	}

	/**
	 * Same options as the COLLADA export minus the Mitsuba profile, sharing the same preference
	 * keys and the same fallback to the room object.
	 */
	void doExportUsd() {
		// Ask the user which parts of the scene to export; an empty result means the user cancelled
		final List options = new ArrayList();
		options.add(new Pair(LayoutToolI18N.getString("Export_only_selection"), (prefs.getBooleanProperty("create.lt.export.onlySelection"))));
		if (CREATEVersion.DEBUG) {
			options.add(new Pair(LayoutToolI18N.getString("Centre_origin_at_base"), (prefs.getBooleanProperty("create.lt.export.centreOriginAtBase"))));
			options.add(new Pair(LayoutToolI18N.getString("Set_object_rotations_to_identity"), (prefs.getBooleanProperty("create.lt.export.objectRotationAsIdentity"))));
		}
		options.add(new Pair(LayoutToolI18N.getString("Export_scene_lighting"), (prefs.getBooleanProperty("create.lt.export.lights"))));
		options.add(new Pair(LayoutToolI18N.getString("Export_viewpoints"), (prefs.getBooleanProperty("create.lt.export.viewpoints"))));
		options.add(new Pair(LayoutToolI18N.getString("Export_manikins"), (prefs.getBooleanProperty("create.lt.export.manikins"))));
		options.add(new Pair(LayoutToolI18N.getString("Export_snap_boxes"), (prefs.getBooleanProperty("create.lt.export.snapBoxes"))));

        final List chosen = LayoutSaverHandler.presentOptionsInDialog(this, "USD", options);
		if (chosen.isEmpty())
			return;
		int i = 0;
		final boolean onlySelection = (Boolean)((Pair)chosen.get(i++)).getSecond();
		final boolean centreOriginAtBase = CREATEVersion.DEBUG ? (Boolean)((Pair)chosen.get(i++)).getSecond() : onlySelection;
		final boolean objectRotationAsIdentity = CREATEVersion.DEBUG ? (Boolean)((Pair)chosen.get(i++)).getSecond() : false;
		final boolean exportLightingInfo = (Boolean)((Pair)chosen.get(i++)).getSecond();
		final boolean exportViewpoints = (Boolean)((Pair)chosen.get(i++)).getSecond();
		final boolean exportManikins = (Boolean)((Pair)chosen.get(i++)).getSecond();
		final boolean exportSnapboxes = (Boolean)((Pair)chosen.get(i++)).getSecond();

        prefs.setBooleanProperty("create.lt.export.onlySelection", onlySelection);
		prefs.setBooleanProperty("create.lt.export.centreOriginAtBase", centreOriginAtBase);
		prefs.setBooleanProperty("create.lt.export.objectRotationAsIdentity", objectRotationAsIdentity);
		prefs.setBooleanProperty("create.lt.export.lights", exportLightingInfo);
		prefs.setBooleanProperty("create.lt.export.viewpoints", exportViewpoints);
		prefs.setBooleanProperty("create.lt.export.manikins", exportManikins);
		prefs.setBooleanPropertyAndSave("create.lt.export.snapBoxes", exportSnapboxes);

		final List objects = new ArrayList();
		if (onlySelection)
			objects.addAll(sceneModel.getSelection().getSelection());
		if (objects.isEmpty())
			objects.add(AddToSceneFactory.getRoomTO());

		LayoutSaverHandler.exportUsd(this, viewer.getViewTracker().getViewData(), objects, exportSnapboxes, exportLightingInfo, exportViewpoints, exportManikins, centreOriginAtBase, objectRotationAsIdentity, Optional.empty());
	}

	/**
	 * Export the current layout as a layout package
	 */
	void doExportLayout() {
		// Exports the current layout as a layout package using the scene controller and the
		// scene's local asset handler.
		layoutSaverHandler.exportLayoutPackage(this, ProjectDatabase.getInstance().getCurrentProject(),
				ProjectDatabase.getInstance().getCurrentProject().getCurrentLayout(), sceneController, sceneModel.getLocalAssetHandler());
	}

	/**
	 * Saves a snapshot on local drive.
	 */
	void doExport2DImage() {
		// Opens a snapshot dialog on the 3D canvas; without a MainViewer only an error is logged.
		if (canvas3D != null)
			new SnapshotDialog(canvas3D.getView(), canvas3D, this, true).setVisible(true);
		else
			log.log(Level.SEVERE, "Cannot do 2D Image Export because Canvas3D is not set");
	}

	/**
	 *  This allows the user to change their password.
	 */
	private void changePassword() {
		// Read-only sessions may only change the password when the user is a project manager, and
		// the dialog is only opened when a user name is known.
		if (Server.isReadOnly() && !Server.isPrjManager()) {
			showWarning(LayoutToolI18N.getString("Sorry._You_do_not_have_permission_to_change_the_guest_password."),LayoutToolI18N.getString("Warning"));
			return;
		}

		if (Server.getUsername() != null) {
			new SetPasswordDialog(this, prefs, true);
		} else {
			showError(LayoutToolI18N.getString("You_must_log_onto_a_server_before_you_can_change_your_password"),LayoutToolI18N.getString("Set_Password_Denied"));
		}
	}

	private void showInventoryReport() {
		// The inventory report is opened through invokeLater, so it is built after the events
		// already queued on the event thread.
		final Runnable invoker = new Runnable() {
			@Override
            public void run() {
				new InventoryReportUI(MainFrame.this, true, getModelDatabase(), AddToSceneFactory.getRoomTO()).setVisible(true);
			}
		};

		SwingUtilities.invokeLater(invoker);
	}

	/**
	 * Displays a Reviewer Report for the current layout.
	 */
	private void viewReviewerReport() {
		// Builds the reviewer report for the current project's current layout.
		new ReportGenerator(this, ProjectDatabase.getInstance().getCurrentProject(), ProjectDatabase.getInstance().getCurrentProject().getCurrentLayout());
	}

	private void menuViewProjectInfoActionPerformed() {
		// Like the layout info window, the project details window is rebuilt on every request and
		// points at the project's details report URL.
		if (projectInfoWindow != null) {
            projectInfoWindow.setVisible(false);
            projectInfoWindow.dispose(); // it is easier to rebuild than to update
        }

		projectInfoWindow = new ReportWindow(this, ProjectDatabase.getInstance().getProjectDetailsReportURL(ProjectDatabase.getInstance().getCurrentProject()));
		try {
			projectInfoWindow.initComponents();
		} catch (Exception e ) {
			if (CREATEVersion.DEBUG)
				e.printStackTrace();
		}
		projectInfoWindow.setTitle(LayoutToolI18N.getString("Project_Details"));
		projectInfoWindow.setSize(new Dimension(512,380));
		UIUtils.hideDialogOnEsc(projectInfoWindow);
		projectInfoWindow.setLocationRelativeTo(this);
		projectInfoWindow.setVisible(true);
	}

	/**
	 * Get the URL to the model image in the model bank and show it with the model details of the selected object
	 */
	private void updateModelInfo() {
		// Resolves the selected object's model URL to an absolute URL, image and model id; when
		// the model URL is missing or empty, or cannot be resolved, the method returns without
		// showing anything.
		TransformObject to = sceneModel.getSelection().getSelectedObject();
		String relUrl = AddToSceneFactory.getModelUrl(to);
		if (relUrl == null || relUrl.isEmpty())
			return;
		URL absUrl = AddToSceneFactory.getAbsoluteUrl(relUrl);
		if (absUrl == null)
			return;
		String imageUrl = AddToSceneFactory.getModelImage(absUrl.toExternalForm());

		String modelId = AddToSceneFactory.getModelId(relUrl);

		getModelBankPanel().getModelDetailsDialog().getModelDetailsPanel().update(modelId, null, imageUrl);
		// The details panel is updated at once and the dialog is made visible later on the event
		// thread.
		SwingUtilities.invokeLater( new Runnable() {@Override
            public void run() {getModelBankPanel().getModelDetailsDialog().setVisible(true);}});
	}

	/** Update the model bank */
	public void refreshModelBank() {
		// Re-reads the catalogue for the current project.
		modelBank.updatePanel(ProjectDatabase.getInstance().getCurrentProject());
	}

	private void setSmallIcons(boolean value) {
		smallIcons(value);
	}

	private void showBackground(Boolean value) {
		// Passes the show-background choice and the preferences to ColorSelector.
		ColorSelector.setShowBackground(value, prefs);
	}

	private void chooseBackgroundColor() {
		Color col = ColorSelector.showDialog(this, this.prefs);
		// A null colour means the colour dialog was closed without a choice, and the background
		// stays as it is.
		if (col != null)
			sceneController.setBackgroundColor(col);
	}


	/**
	 * Reset the location and size of the Editor and Catalogue Dialogs
	 * @see #postFinishInit()
	 */
	void resetWindowPositions() {
		// In undocked mode both dialogs are moved to their default places, made resizable and
		// sized from the initial sizes stored by postFinishInit, then shown according to the
		// model's flags; docked mode has nothing to reset.
		if (!this.isDocked) {
			this.mbDialog.setLocation(getLocation().x + 10, getLocation().y + 150);
			this.mbDialog.setResizable(true);
			this.mbDialog.setSize(this.mbDialogInitialWidth, this.mbDialogInitialHeight);
			this.mbDialog.setVisible( layoutToolModel.isShowCatalogue() );

			// The editor dialog's x position uses its width before the resize below; for a frame
			// at x 0, 1200 wide, with a 295 pixel dialog it is 895.
			this.editorDialog.setLocation(getLocation().x + this.getWidth() - this.editorDialog.getWidth() - 10, getLocation().y + 150);
			this.editorDialog.setResizable(true);
			this.editorDialog.setSize(this.editorDialogInitialWidth, this.editorDialogInitialHeight);
			this.editorDialog.setVisible(layoutToolModel.isShowEditors());
		}
	}

	@Override
    public void hostChanged() {
		// Only forwards to the controller; the window-side work happens in the HostChanged case of
		// modelPropertyChange.
		layoutToolController.setHostChanged();
	}

	@Override
    public void projectSelected() {
		log.log(Level.FINE, "Project selected \"{0}\"", ProjectDatabase.getInstance().getCurrentProject());
		// When the chooser asks for revisions, a revisions dialog lets the user pick one; a return
		// status of 0 means cancel and restores the current project from the model.
		if (layoutLoaderHandler.getChooser().getShowRevisions()) {
			log.log(Level.FINE, "Show Revisions");
			VersionDialog revs = showRevisions(false);

			if (revs.getReturnStatus() == 0) {
				log.log(Level.FINE, "User cancelled revision selection");
	            // user cancelled load of project; restore current project to layoutToolModel's state
				ProjectDatabase.getInstance().setCurrentProject(layoutToolModel.getCurrentProject());
			}
		} else {
			// Otherwise the project is announced to the controller and the chosen layout is loaded
			// at its latest revision.
			layoutToolController.setProjectSelected(ProjectDatabase.getInstance().getCurrentProject());
			loadLayout(layoutLoaderHandler.getChooser().getLayoutId(), -1);
		}
	}

	@Override
    public boolean revisionSelected(int id) {
		// Announces the project first and then the revision, so the ProjectSelected event (which
		// releases the old lock) arrives before the Revision event that loads the layout; it
		// always returns true.
		log.log(Level.FINE, "Revision selected: {0}", new Object[]{id});
		// Must fire event to ensure models are loaded and status bar is updated
		layoutToolController.setProjectSelected(ProjectDatabase.getInstance().getCurrentProject());
		layoutToolController.setRevision(id);

		return true;
	}


	@Override
    public void newProjectOpened() {
		// The listener callback always asks for new room dimensions.
		newProjectOpened(true);
	}

	void newProjectOpened(boolean promptForNewRoomDimensions) {
		// With prompting off, only the title is updated.
		updateWindowTitle();
		if (promptForNewRoomDimensions) {
			if(roomBuilder == null)
				roomBuilder = new RoomBuilder(sceneController);

			final Runnable launchWizard = new Runnable() {
				@Override
                public void run() {
					new RoomWizard(roomBuilder, MainFrame.this);
				}
			};

			// The wizard is built on the event thread through invokeAndWait, called from a
			// separate thread so the current caller does not wait for it; exceptions are logged.
			new Thread() {
				@Override
                public void run() {
					try {
						SwingUtilities.invokeAndWait(launchWizard);
					} catch (Exception e) {
						log.log(Level.SEVERE, e.toString(), e);
					}
				}
			}.start();
		}
	}


	@Override
    public void layoutOpened() {
		// Lock the opened layout immediately after opening, unless it was imported
		if (!wasImported())
			getLock();

		sceneController.setNewSceneLoaded(true);
	}

	@Override
    public void newLayoutWillBeOpened() {
	}

	@Override
    public void modelLoaded() {
	}

    private boolean wasImported() {
        // Returns false when the loader has no chooser.
        return (layoutLoaderHandler.getChooser() != null && layoutLoaderHandler.getChooser().getImportLayout());
    }

	private void getLock() {
		// No lock is requested in read-only sessions or for published layouts.
		if (Server.isReadOnly() || ProjectDatabase.getInstance().getCurrentProject().getCurrentLayout().isPublished())
			// Don't request lock for a read-only session, or if layout is published
			return;

		// Attempt to get lock if not locked. Else, refresh lock status, where information exists
		if (!ProjectDatabase.getInstance().getCurrentProject().getCurrentLayout().isLocked())
			ProjectDatabase.getInstance().requestLock(ProjectDatabase.getInstance().getCurrentProject(),ProjectDatabase.getInstance().getCurrentProject().getCurrentLayout());
		else
			ProjectDatabase.getInstance().refreshLockStatus(ProjectDatabase.getInstance().getCurrentProject(),ProjectDatabase.getInstance().getCurrentProject().getCurrentLayout());

		// Check that owner of lock is not someone else
		if (ProjectDatabase.getInstance().getCurrentProject().getCurrentLayout().getLockOwnerId() != null &&
			!ProjectDatabase.getInstance().getCurrentProject().getCurrentLayout().getLockOwnerId().equals(ProjectDatabase.getInstance().getUsername())) {
			updateWindowTitle();
			showInformationDialog(bundle.getString("This_layout_has_been_locked_by_user")+
					" "+ProjectDatabase.getInstance().getCurrentProject().getCurrentLayout().getLockOwnerId(), bundle.getString("Layout_Locked"));
		}
	}

	@Override
    public void layoutIsPublished(boolean isPublished) {
		// The flag is not used; the title is rebuilt from the current layout's state.
		updateWindowTitle();
	}

	/**
	 * @return Returns the modelBank.
	 */
	LTModelBankPanel getModelBankPanel() {
		return modelBank;
	}


	/**
	 * @return Returns the isIconified.
	 */
	protected final boolean isIconified() {
		// Kept up to date by LTWindowAdapter.
		return isIconified;
	}


	/**
	 * Add a viewer to the window
	 */
	public void setViewer(CreateViewerInterface viewer) {
		// Docked viewers go to the left of the inner split pane, next to the editors; undocked
		// viewers fill mainPanel's centre, since the editors are in a dialog.
		this.viewer = viewer;
		if (this.isDocked)
			layoutSplitPane.add(this.viewer.getViewerPanel(), JSplitPane.LEFT);
		else {
			this.mainPanel.add(this.viewer.getViewerPanel(), BorderLayout.CENTER);
		}
		// Set canvas3D for 2D snapshot
		if (viewer instanceof MainViewer) {
			// Only a MainViewer supplies the canvas for snapshots and printing and the viewpoint
			// handler for annotations.
			canvas3D = ((MainViewer)viewer).getCanvas3D();
			annotationHandler.setSimpleViewPointHandler(((MainViewer)viewer).simpleViewPointHandler);
		}
	}


	/**
	 * Quit the Layout Tool, after confirmation if logged in
	 */
	public void doQuit() {
		// Confirmation is only asked when logged in; quitting without a login goes straight to
		// cleanup and exit.
		if (Server.isLoggedIn()) {
			// User is logged in
			if (JOptionPane.showOptionDialog(this,
					LayoutToolI18N.getString("Do_you_really_want_to_quit?")+'\n'+
					LayoutToolI18N.getString("Any_unsaved_work_will_be_lost."),
					LayoutToolI18N.getString("Confirmation_Request"), JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE, null, null, null) != JOptionPane.YES_OPTION) {
				return;
			}
		}

		// Notify about post close window action
		if (!this.isDocked) {
			// The dialog size handlers exist only in undocked mode and are told about closing
			// before anything is hidden.
			mbDialogSizeHandler.notifyIsClosing();
			editorDialogSizeHandler.notifyIsClosing();
		}

		// The lock on the current layout is released before the windows close and the process
		// exits with status 0.
		releaseLock();
		closeWindows();
		frameSizeHandler.notifyIsClosing(); // Dispose preference handlers
		this.setVisible(false); // Hide the Layout Tool window
		System.exit(0);
	}

	/**
	 * Inner Class to listen to the events of the LayoutTool frame.
	 * Calls <code>doQuit</code> when the window is closing
	 *
	 */
	private class LTWindowAdapter extends WindowAdapter {

		@Override
        public void windowClosing(WindowEvent e) {
			// Every close request from the window system goes through doQuit, which may return
			// without closing when the user declines.
			doQuit();
		}

		@Override
        public void windowDeiconified(WindowEvent event) {
			if (CREATEVersion.DEBUG)
				System.out.println("MainFrame: windowDeiconified() called");
			// The iconified flag is only updated here and in windowIconified below.
			isIconified = false;
		}

		@Override
        public void windowIconified(WindowEvent event) {
			if (CREATEVersion.DEBUG)
				System.out.println("MainFrame: windowIconified() called");
			isIconified = true;
		}
	}

	/**
	 *  If the editors are undocked this class does nothing, but if they are docked this class will
	 * be used to update the Editor JPanes
	 */
	private class ResizeComponentListener implements ComponentListener {

		@Override
        public void componentResized(ComponentEvent evt) {
			// Registered on the content pane; undocked mode ignores resizes because the split
			// panes do not exist there.
			if (mainPanel != null && isDocked) {
				// Only handle docked panes.
				updateDockedPanels();
			}
		}

		void updateDockedPanels() {
			// After a resize the catalogue divider is put back to the catalogue width unless the
			// catalogue is collapsed (divider at or below the 10 pixel divider size), and the
			// editors are switched off if their column has been squeezed to the divider's width or
			// less.
			boolean doRevalidate = false;
			if (modelBankSplitPane.getDividerLocation() > modelBankSplitPane.getDividerSize())
				{
					modelBankSplitPane.setDividerLocation(modelBankPaneWidth);
					doRevalidate = true;
				}

			if (layoutToolModel.isShowEditors()) {
				// Check if the right hand pane width is smaller or equal to the divider size
				if (layoutSplitPane.getRightComponent().getSize().width <= layoutSplitPane.getDividerSize())
					{
						// The controller is told to hide the editors rather than hiding them here,
						// so the model flag and the ShowEditors event stay in step.
						layoutToolController.setShowEditors(false);
						doRevalidate = true;
					}
			}
			// The main panel is only re-laid out when one of the two changes above was made.
			if (doRevalidate)
				mainPanel.revalidate();
		}


		@Override
        public void componentMoved(ComponentEvent evt) {
		}

		@Override
        public void componentShown(ComponentEvent evt) {
		}

		@Override
        public void componentHidden(ComponentEvent evt) {
		}
	}

}
