/*
 * Hosts a view-only 3D layout viewer in a Swing frame, with two ways to load a VRML layout: a
 * local file opened or dropped on the canvas, or a project's published layout fetched after a
 * server login. Every load goes through loadModel. It sets the viewer up for offline or online
 * use, installs host-to-IP archive overrides when an IP is known, and starts a new thread that
 * runs the viewer. The viewer then calls modelLoaded, which enables the view and window menus
 * according to success. The fields currentModelUrl and isOfflineLayout are read by updateMenus and
 * updateWindowTitle, which decide from them which menu items are available and what the title
 * shows. initComponents must run once before any menu or load action, because the menus and
 * dialogs all read modelViewer.
 */
package no.zenriro.hvrc.create.viewer;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.application.ToolFrame;
import no.zenriro.hvrc.create.core.net.HttpUtils;
import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.create.core.net.SetPasswordDialog;
import no.zenriro.hvrc.create.core.preferences.HostChangedListener;
import no.zenriro.hvrc.create.core.preferences.PreferencesFrame;
import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.create.util.modelbank.FileModelDatabase;
import no.zenriro.hvrc.create.util.modelbank.HttpModelDatabase;
import no.zenriro.hvrc.create.util.project.Project;
import no.zenriro.hvrc.create.util.project.ProjectDatabase;
import no.zenriro.hvrc.create.util.project.browser.ProjectBrowser;
import no.zenriro.hvrc.create.util.project.browser.ProjectSelectedListener;
import no.zenriro.hvrc.create.util.project.layout.Layout;
import no.zenriro.hvrc.create.util.project.report.ReportWindow;
import no.zenriro.hvrc.create.util.project.ui.MessageWindow;
import no.zenriro.hvrc.create.util.viewer.CreateViewerInterface;
import no.zenriro.hvrc.create.util.viewer.annotations.NeoAnnotationHandler;
import no.zenriro.hvrc.create.util.viewer.background.ColorSelector;
import no.zenriro.hvrc.create.util.viewer.camera.CameraI18N;
import no.zenriro.hvrc.create.util.viewer.camera.CameraMenuFactory;
import no.zenriro.hvrc.create.util.viewer.input.KeyMappings;
import no.zenriro.hvrc.create.util.viewer.loader.ModelLoaderListener;
import no.zenriro.hvrc.create.util.viewer.neoviewer.NeoViewerI18N;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.NeoViewer;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools.OrbitCameraDistanceUpdater;
import no.zenriro.hvrc.create.util.viewer.print.Print3DUtils;
import no.zenriro.hvrc.create.util.viewer.shadows.ShadowSystem;
import no.zenriro.hvrc.create.util.viewer.snapshot.SnapshotDialog;
import no.zenriro.hvrc.create.util.viewer.ui.FrameSizeHandler;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.database.modeldb.ModelDatabase;
import no.zenriro.hvrc.navigation.tools.fittoview.j3d.J3DFitToView;
import no.zenriro.hvrc.utils.annotation.AnnotationList;
import no.zenriro.hvrc.utils.dnd.DndHandler;
import no.zenriro.hvrc.utils.dnd.DndListener;
import no.zenriro.hvrc.utils.file.CustomFilter;
import no.zenriro.hvrc.utils.file.FileFactory;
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
 * Serves as the viewer's load listener, the project browser's callback, a host-change listener and
 * a drop target, so each interface method below is entered from one of those sources rather than
 * from this class's own menus.
 */
public final class MainFrame extends ToolFrame implements HostChangedListener,
		ModelLoaderListener, ProjectSelectedListener, DndListener {

	/**
	 * Message window, created on first use and then reused until closeWindows disposes it and sets
	 * it back to null.
	 */
	private MessageWindow messageFrame = null;

	/**
	 * Project details report, rebuilt on every request so that it reads the report URL of the
	 * currently selected project.
	 */
	private ReportWindow projectInfoFrame = null;

	private ReportWindow reviewInfoFrame = null;

	/**
	 * Browser from the latest selectProject call; it is disposed before a new one is made, and
	 * projectSelected reads its reviewer id.
	 */
	private ProjectBrowser projectBrowser = null;

	/** Thread running the graphical viewer */
	private Thread modelViewerThread = null;

	/** An instance of the graphical viewer */
	private CreateViewerInterface modelViewer = null;

	/** Main panel with content */
	private JPanel modelViewerPane = new JPanel();

	/**
	 * Menu items are created here but labelled, placed and wired in initMenu; most view and window
	 * items stay disabled until modelLoaded reports a successful load.
	 */
	private JMenuBar mainMenubar = new JMenuBar();
	private JMenu menuFile = new JMenu();
	private JMenuItem menuFileOpen = new JMenuItem();
	private JMenuItem menuFileOpenFile = new JMenuItem();
	private JMenuItem menuFileSave = new JMenuItem();
	private JMenuItem menuFileViewReport = new JMenuItem();
	private JMenuItem menuFileExport2DGraphic = new JMenuItem();
	private JMenuItem menuFilePageSetup = new JMenuItem();
	private JMenuItem menuFilePrint = new JMenuItem();
	private JMenuItem menuFileQuit = new JMenuItem();
	private JMenu menuEdit = new JMenu();
	private JMenuItem menuEditUndo = new JMenuItem();
	private JMenuItem menuEditCut = new JMenuItem();
	private JMenuItem menuEditCopy = new JMenuItem();
	private JMenuItem menuEditPaste = new JMenuItem();
	private JMenuItem menuEditSetPassword = new JMenuItem();
	private JMenuItem menuEditPreferences = new JMenuItem();
	private JMenu menuView = new JMenu();
    private JCheckBoxMenuItem menuViewShowBackground = new JCheckBoxMenuItem();
	private JMenuItem menuViewSetBGColor = new JMenuItem();
	/**
	 * Built in initMenu from the viewer's grid action, so it is null until initMenu has run.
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
	private final JMenu lightMenu = new JMenu();
	private final JCheckBoxMenuItem viewMenuIndoorLights = new JCheckBoxMenuItem();
	/**
	 * Supplies the Camera menu; modelLoaded enables or disables its items together.
	 */
	private CameraMenuFactory cameraMenuFactory;
	private JMenu menuWindow = new JMenu();
	private JMenuItem menuWindowAnnotationManager = new JMenuItem();
	private JMenuItem menuWindowProjectInfo = new JMenuItem();
	private JMenuItem menuWindowProjectMessages = new JMenuItem();

	/**
	 * Grid settings dialog built in initComponents; the window close button does nothing on it, so
	 * it is left through its own buttons.
	 */
	private GridUIDialog gridUIDialog;

	/**
	 * Published layout URL of the current project, set by loadModel() and by projectSelected; it
	 * is also quoted in the load-failure warning.
	 */
	private String layoutModel = null;
	/**
	 * Published annotations URL, set or cleared together with layoutModel in projectSelected.
	 */
	private String annotationsUrl = null;
	/**
	 * URL last passed to loadModel, or null once the scene is cleared; updateMenus and
	 * updateWindowTitle decide from it.
	 */
	private String currentModelUrl = null;

	private static final String LOGO_VRML = "no/zenriro/hvrc/create/core/vrml/logo.wrl";
	
	private static final String TOOL_ICON16 = "no/zenriro/hvrc/create/viewer/images/viewer16.gif";
	private static final String TOOL_ICON32 = "no/zenriro/hvrc/create/viewer/images/viewer32.gif";


	/**
	 * Model store chosen once in the constructor from the local-filesystem preference; loadModel
	 * passes it to ProjectDatabase when filtering manikins for online loads.
	 */
	public ModelDatabase modelDatabase;

	/**
	 * Read-only annotation handler created in initComponents; it follows selection events and
	 * receives the world after each successful load.
	 */
	private NeoAnnotationHandler annotationHandler;
	
	/**
	 * Applies the saved frame size in initFrame and is notified of closing in doExit.
	 */
	private FrameSizeHandler frameSizeHandler;

	/**
	 * True for local files and cleared scenes, false only while a project layout is loaded; it
	 * starts true because nothing is loaded yet.
	 */
	private boolean isOfflineLayout = true;

	/**
	 * Guards addNotify so the menu bar height is added to the frame only once, even if the native
	 * peer is created again.
	 */
	private boolean mShown = false;

	/**
	 * Wait dialog shown while the background work in projectSelected runs; finished() hides it.
	 */
	private JDialog busy = null;

	/** Constructor */
	public MainFrame() {
		super(8);

		// The bundle is loaded first because every menu label and message below is looked up in
		// it.
		bundle = ResourceBundle
				.getBundle("no/zenriro/hvrc/create/viewer/viewer");
		setUserPreferences(UserPreferences.getPrefs());

		/* Override super-class loading screen */
		setToolSplashLoc("no/zenriro/hvrc/create/viewer/images/splash.gif");

		/* Initialise model database */
		if (prefs.useLocalFilesystem()) {
			// The local store reads models under the directory named by the create.data.dir
			// property; otherwise models are fetched over HTTP.
			modelDatabase = new FileModelDatabase(prefs
					.getProperty("create.data.dir"));
		} else {
			modelDatabase = new HttpModelDatabase();
		}
	}

	/**
	 * Initialize components this component consists of and populate the frame.
	 * 
	 * @exception Exception
	 */
	public void initComponents() throws Exception {
		/** Prevent reloading */
		if (modelViewer != null) {
			// Returns early once a viewer exists, so repeated calls leave the existing frame,
			// menus and dialogs untouched.
			return;
		}
		// The viewer must exist first: initMenu reads its camera handler and grid action, and the
		// grid dialog below reads its grid.
		initModelViewer();

		initFrame();

        initSystemNotifications(TOOL_ICON32);
        
		initMenu();
		setJMenuBar(this.mainMenubar);
		
		/* Add the model viewer pane */
		int width = this.getContentPane().getWidth();
		int height = this.getContentPane().getHeight();
		this.getContentPane().add(this.modelViewerPane);
		this.modelViewerPane.setPreferredSize(new Dimension(width, height));

		updateWindowTitle();

		// Annotations are shown read-only. When the viewer is a NeoViewer, the handler also
		// follows the editor's selection and gets a fit-to-view tool whose frame updates keep the
		// orbit camera distance in step.
		this.annotationHandler = new NeoAnnotationHandler(this, true);
		this.annotationHandler.setReadOnly(true);
		if (modelViewer instanceof NeoViewer) {
			((NeoViewer)modelViewer).getNeoEditor().getSelection().addListener(this.annotationHandler);
			J3DFitToView fitToView = new J3DFitToView(((NeoViewer)modelViewer).getNeoEditor().getTrainingViewer().getView(), ((NeoViewer)modelViewer).getNeoEditor().getTrainingViewer().getNavigationTG());
			fitToView.addFrameUpdateListener(new OrbitCameraDistanceUpdater(((NeoViewer)modelViewer).getNeoEditor().getUI().inputManager));
			this.annotationHandler.setFitToView(fitToView);
		}
	
		gridUIDialog = new GridUIDialog(this, true, modelViewer.getGrid());
		gridUIDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		// Captures the OK button's current listeners so they can be registered again after the
		// preference saver; getActionListeners returns an array snapshot, so removing listeners
		// below does not change it.
		final ActionListener[] actionListeners = gridUIDialog.getGridUI().getOKButton().getActionListeners();
		
		/* Put the preference-saving listener ahead of the existing OK listeners */
		Arrays.stream(actionListeners).forEach(l -> gridUIDialog.getGridUI().getOKButton().removeActionListener(l));

		// Stores the grid spacing and colour in user preferences and writes the preferences file,
		// but only when the dialog holds a grid; with no grid, OK just runs the original
		// listeners.
		gridUIDialog.getGridUI().getOKButton().addActionListener(e -> {
			if (gridUIDialog.getGridUI().getGrid() != null) {
				UserPreferences.getPrefs().setProperty("create.grid.cellDistance", Float.toString(gridUIDialog.getGridUI().getGrid().getSpacing()));

				UserPreferences.getPrefs().setColourProperty("create.grid.color", new java.awt.Color(gridUIDialog.getGridUI().getGrid().getGridColor()[0], gridUIDialog.getGridUI().getGrid().getGridColor()[1], gridUIDialog.getGridUI().getGrid().getGridColor()[2]));

				UserPreferences.getPrefs().savePreferencesFile();
			}
		});

		// Registers the captured listeners again in their original relative order, after the
		// saver.
		Arrays.stream(actionListeners).forEach(l -> gridUIDialog.getGridUI().getOKButton().addActionListener(l));
	}

	/**
	 * Sets the icons, restores the stored frame size and sends the window close button through the
	 * quit path.
	 */
	private void initFrame() {
        HostPlatform.setFrameIcons(this, new String[]{TOOL_ICON16, TOOL_ICON32});

        frameSizeHandler = new FrameSizeHandler(this, prefs, Server.Tool.CREATEViewer);

        frameSizeHandler.applyUserPreferences();
		
		// DO_NOTHING_ON_CLOSE leaves closing to the listener below, which calls
		// menuFileQuitActionPerformed and so exits the whole application.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				thisWindowClosing(e);
			}
		});
	}
	
	/**
	 * Builds the NeoViewer, sets its starting background, places it in the centre of the content
	 * panel and makes its canvas accept dropped files.
	 */
	private void initModelViewer() throws IOException {
		NeoViewer neoViewer = new NeoViewer(this);
		neoViewer.initComponents();
		modelViewer = neoViewer;

		/* Add reference to the MainFrame as a ModelLoadedListener */
		modelViewer.addModelLoaderListener(this);

		/* Set preferred background color */
		boolean showColor = ColorSelector.getShowBackground(prefs);
		Color color;

		// With background display off the scene is white whatever the stored colour; the checkbox
		// state is set here, before initMenu gives the item its label.
		if (showColor) {
			color = ColorSelector.getBackgroundColor(prefs);
		} else {
			color = Color.white;
		}
		menuViewShowBackground.setSelected(showColor);
		// getColorComponents(null) returns a new float array in the 0 to 1 range, which is what
		// Color3f takes; white, for example, gives 1, 1, 1.
		modelViewer.setBackgroundColor(new Color3f(color.getColorComponents(null)));

		this.modelViewerPane.setLayout(new BorderLayout());
		this.modelViewerPane.add((JPanel) modelViewer, BorderLayout.CENTER);

		// Drops on the 3D canvas are filtered to the wrl extension and delivered to fileDropped,
		// which loads them as offline layouts.
		DndHandler dnd = new DndHandler(modelViewer.getCanvas());

		dnd.setExtension("wrl");

		dnd.setFirstOnly(true);

		dnd.addDndListener(this);
	}

	private void initMenu() {
		// Heavyweight popups are needed so menus draw above the heavyweight 3D canvas; lightweight
		// popups would be painted behind it.
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);

		cameraMenuFactory = new CameraMenuFactory(
				this.getViewer().getCameraHandler());
		
		cameraMenuFactory.setParentComponent(this);
		
		// Viewpoints cannot be edited from the Camera menu, in line with the read-only annotation
		// handler.
		cameraMenuFactory.setViewpointsReadOnly(true);
		
		this.mainMenubar.add(this.menuFile);
		this.mainMenubar.add(this.menuEdit);
		this.mainMenubar.add(this.menuView);
		this.mainMenubar.add(this.cameraMenuFactory.menuCamera);
		this.mainMenubar.add(this.menuWindow);
		this.mainMenubar.add(this.menuHelp);

		menuFile.setRequestFocusEnabled(false);
		menuFile.setText(bundle.getString("File"));
		menuFile.add(this.menuFileOpen);
		menuFile.add(this.menuFileOpenFile);
		menuFile.add(new JSeparator());
		menuFile.add(this.menuFileExport2DGraphic);
		menuFile.add(new JSeparator());
		menuFile.add(menuFilePageSetup);
		menuFile.add(menuFilePrint);
		// Exit is placed in the menu only on systems other than macOS, but its accelerator and
		// listener are set further down in either case.
		if (!HostPlatform.isMacOSX()) {
			menuFile.add(new JSeparator());
			menuFile.add(this.menuFileQuit);
		}

		this.menuFileOpen.setText(bundle.getString("Open..."));
		this.menuFileOpenFile.setText(bundle.getString("Open_File..."));
		this.menuFileExport2DGraphic.setText(bundle.getString("Export_2D_Graphic..."));
		this.menuFilePageSetup.setText(bundle.getString("Page_Setup..."));
		this.menuFilePrint.setText(bundle.getString("Print..."));
		
		this.menuFileQuit.setText(bundle.getString("Exit"));

		menuEdit.setRequestFocusEnabled(false);
		menuEdit.setText(bundle.getString("Edit"));
		menuEdit.add(this.menuEditUndo);
		menuEdit.add(new JSeparator());
		menuEdit.add(this.menuEditCut);
		menuEdit.add(this.menuEditCopy);
		menuEdit.add(this.menuEditPaste);
		menuEdit.add(new JSeparator());
		menuEdit.add(this.menuEditSetPassword);
		if (!HostPlatform.isMacOSX()) {
			menuEdit.add(this.menuEditPreferences);
		}

		/* Grey-out all editing options */
		this.menuEditCut.setEnabled(false);
		this.menuEditCopy.setEnabled(false);
		this.menuEditPaste.setEnabled(false);
		this.menuEditSetPassword.setEnabled(false);
		this.menuEditUndo.setEnabled(false);

		this.menuEditUndo.setText(bundle.getString("Undo"));
		this.menuEditCut.setText(bundle.getString("Cut"));
		this.menuEditCopy.setText(bundle.getString("Copy"));
		this.menuEditPaste.setText(bundle.getString("Paste"));
		this.menuEditSetPassword.setText(bundle.getString("Set_Password..."));
		this.menuEditPreferences.setText(bundle.getString("Preferences..."));

		this.menuView.setRequestFocusEnabled(false);
		this.menuView.setText(bundle.getString("View"));
		this.menuView.add(this.menuViewShowBackground);
		this.menuView.add(this.menuViewSetBGColor);
		this.menuView.add(new JSeparator());
		// The checkbox is built on the viewer's grid action, so toggling it acts through that
		// action as well as running the preference saver registered below.
		this.menuViewShowGrid = new GridMenuItem(modelViewer.getGridAction());
		UIUtils.addShortcutOnly(this.menuViewShowGrid, KeyStroke.getKeyStroke(KeyMappings.getChar(71)));
		this.menuView.add(this.menuViewShowGrid);
		this.menuView.add(this.menuViewGridOptions);
		this.menuView.add(new JSeparator());
		this.menuView.add(this.menuViewAnnotations);
		this.menuView.add(this.menuViewInfoBanners);
		// Shadow controls exist only in DEBUG builds; the same flag guards their labels, button
		// group and listeners further down, so those blocks must change together.
		if (CREATEVersion.DEBUG) {
			this.menuView.add(new JSeparator());
			this.menuView.add(this.menuViewShadows);
			this.menuViewShadows.add(this.menuViewNoShadows);
			this.menuViewShadows.add(this.menuViewSimpleShadows);
			this.menuViewShadows.add(this.menuViewComplexShadows);
		}

		this.menuViewShowBackground.setText(bundle.getString("Show_Background"));
		this.menuViewSetBGColor.setText(bundle.getString("Set_Background_Color"));

		this.menuView.add(new JSeparator());
		this.menuView.add(this.menuViewCameraCompass);
		this.menuView.add(this.menuViewCameraOrigo);
		
		this.menuView.add(new JSeparator());
		this.menuView.add(this.lightMenu);
		this.lightMenu.setText(NeoViewerI18N.get("Default_Lighting"));
		this.viewMenuIndoorLights.setText(NeoViewerI18N.get("Indoor_Lighting"));
		// Indoor lighting starts checked and modelLoaded checks it again after each load; the
		// Lighting menu is enabled only after a successful load.
		this.viewMenuIndoorLights.setSelected(true);
		this.lightMenu.add(this.viewMenuIndoorLights);
		this.lightMenu.setEnabled(false);
		
		menuViewShowGrid.setIcon(null);
		// Initial checkbox states come from boolean preferences through getProperty; for example,
		// create.showGrid set to true shows the grid item checked, although it stays disabled
		// until a model loads.
		this.menuViewShowGrid.setSelected(getProperty("create.showGrid"));
		this.menuViewShowGrid.setEnabled(false);
		this.menuViewGridOptions.setText(bundle.getString("Grid_Options..."));
		this.menuViewGridOptions.setEnabled(false);
		
		this.menuViewCameraCompass.setText(CameraI18N.getString("Show_Compass"));
		this.menuViewCameraCompass.setSelected(getProperty("create.showCompass"));
		this.menuViewCameraCompass.setEnabled(false);

		this.menuViewCameraOrigo.setText(CameraI18N.getString("Show_Camera_Pivot_Point") + " (" + CameraI18N.getString("Orbit") + ")");
		this.menuViewCameraOrigo.setSelected(getProperty("create.showOrigo"));
		this.menuViewCameraOrigo.setEnabled(false);

		this.menuViewAnnotations.setText(bundle.getString("Show_Annotations"));
		this.menuViewAnnotations.setSelected(getProperty("create.showAnnotations"));
		this.menuViewAnnotations.setEnabled(false);

		this.menuViewInfoBanners.setText(bundle.getString("Show_Name_of_Selection"));
		this.menuViewInfoBanners.setSelected(getProperty("create.showNameOfSelection"));
		this.menuViewInfoBanners.setEnabled(false);

		if (CREATEVersion.DEBUG) {
			this.menuViewShadows.setText(bundle.getString("Shadows"));
			this.menuViewShadows.setEnabled(false);
	
			this.menuViewNoShadows.setText(bundle.getString("Show_No_Shadows"));
			this.menuViewNoShadows.setEnabled(false);
			this.menuViewNoShadows.setSelected(true);
			this.menuViewSimpleShadows.setText(bundle.getString("Show_Simple_Shadows"));
			this.menuViewSimpleShadows.setEnabled(false);
			this.menuViewComplexShadows.setText(bundle.getString("Show_Complex_Shadows"));
			this.menuViewComplexShadows.setEnabled(false);

			// The group makes the three shadow items mutually exclusive, with None selected at
			// start.
			final ButtonGroup shadowsButtonGroup = new ButtonGroup();
			shadowsButtonGroup.add(this.menuViewNoShadows);
			shadowsButtonGroup.add(this.menuViewSimpleShadows);
			shadowsButtonGroup.add(this.menuViewComplexShadows);
		}

		this.menuWindow.setRequestFocusEnabled(false);
		this.menuWindow.setText(bundle.getString("Window"));
		this.menuWindow.add(this.menuWindowAnnotationManager);
		this.menuWindow.add(new JSeparator());
		this.menuWindow.add(menuWindowProjectInfo);
		this.menuWindow.add(new JSeparator());
		this.menuWindow.add(this.menuWindowProjectMessages);

		this.menuWindowProjectInfo.setText(bundle.getString("Project_Details"));
		this.menuWindowProjectInfo.setEnabled(false);
		this.menuWindowAnnotationManager.setText(bundle.getString("Annotation_Manager"));
		this.menuWindowAnnotationManager.setEnabled(false);
		this.menuWindowProjectMessages.setText(bundle.getString("Project_Messages"));
		this.menuWindowProjectMessages.setEnabled(false);

		initCommonHelpMenu();

		/* Control keyboard shortcuts */
		final int osKey = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
		final KeyStroke openProject = KeyStroke.getKeyStroke(KeyEvent.VK_O, osKey);
		final KeyStroke openFile = KeyStroke.getKeyStroke(KeyEvent.VK_O, osKey + KeyEvent.SHIFT_DOWN_MASK);
		final KeyStroke saveFile = KeyStroke.getKeyStroke(KeyEvent.VK_S, osKey);
		final KeyStroke viewReport = KeyStroke.getKeyStroke(KeyEvent.VK_R, osKey);
		final KeyStroke print = KeyStroke.getKeyStroke(KeyEvent.VK_P, osKey);
		final KeyStroke quitApp = KeyStroke.getKeyStroke(KeyEvent.VK_Q, osKey);
		final KeyStroke undo = KeyStroke.getKeyStroke(KeyEvent.VK_Z, osKey);
		final KeyStroke cut = KeyStroke.getKeyStroke(KeyEvent.VK_X, osKey);
		final KeyStroke copy = KeyStroke.getKeyStroke(KeyEvent.VK_C, osKey);
		final KeyStroke paste = KeyStroke.getKeyStroke(KeyEvent.VK_V, osKey);
		final KeyStroke preferences = KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, osKey);

		this.menuFileOpen.setAccelerator(openProject);
		this.menuFileOpenFile.setAccelerator(openFile);
		this.menuFileSave.setAccelerator(saveFile);
		this.menuFileViewReport.setAccelerator(viewReport);
		this.menuFilePrint.setAccelerator(print);
		this.menuFileQuit.setAccelerator(quitApp);
		this.menuEditUndo.setAccelerator(undo);
		this.menuEditCut.setAccelerator(cut);
		this.menuEditCopy.setAccelerator(copy);
		this.menuEditPaste.setAccelerator(paste);
		this.menuEditPreferences.setAccelerator(preferences);

		/* Register Action listeners */
		this.menuFileOpen.addActionListener(this::menuFileProjectActionPerformed);
		this.menuFileOpenFile.addActionListener(this::menuFileOpenFileActionPerformed);
		this.menuFileExport2DGraphic
				.addActionListener(this::menuFileExport2DGraphicActionPerformed);
		this.menuFilePageSetup
				.addActionListener(this::menuFilePageSetupActionPerformed);
		this.menuFilePrint.addActionListener(this::menuFilePrintActionPerformed);
		this.menuFileQuit.addActionListener(this::menuFileQuitActionPerformed);
		this.menuEditSetPassword.addActionListener(this::menuEditSetPasswordActionPerformed);
		this.menuEditPreferences.addActionListener(this::menuEditPreferencesActionPerformed);
		this.menuViewShowGrid.addActionListener(this::menuViewShowGridActionPerformed);
		this.menuViewGridOptions.addActionListener(this::menuViewGridOptionsActionPerformed);
		this.menuViewCameraCompass
				.addActionListener(this::menuViewCameraCompassActionPerformed);
		this.menuViewCameraOrigo
				.addActionListener(this::menuViewCameraOrigoActionPerformed);
		// Relies on the viewer being the NeoViewer created in initModelViewer; the checkbox state
		// switches the editor's lights on or off.
		this.viewMenuIndoorLights.addActionListener(e -> ((NeoViewer)this.modelViewer).getNeoEditor().enableLights(this.viewMenuIndoorLights.getState()));
		this.menuViewAnnotations
				.addActionListener(this::menuViewAnnotationsActionPerformed);
		this.menuViewInfoBanners
				.addActionListener(this::menuViewInfoBannersActionPerformed);
		this.menuViewShowBackground.addActionListener(this::menuViewShowBackgroundActionPerformed);
		this.menuViewSetBGColor.addActionListener(this::menuViewSetBGColorActionPerformed);
		if (CREATEVersion.DEBUG) {
			this.menuViewNoShadows.addActionListener(e -> setShadowComplexity(ShadowSystem.ShadowComplexity.NONE));
			this.menuViewSimpleShadows.addActionListener(e -> setShadowComplexity(ShadowSystem.ShadowComplexity.SIMPLE));
			this.menuViewComplexShadows.addActionListener(e -> setShadowComplexity(ShadowSystem.ShadowComplexity.COMPLEX));
		}
		this.menuWindowProjectMessages
				.addActionListener(this::menuWindowProjectMessagesActionPerformed);
		this.menuWindowProjectInfo
				.addActionListener(this::menuWindowProjectInfoActionPerformed);
		this.menuWindowAnnotationManager
				.addActionListener(this::menuWindowAnnotationManagerActionPerformed);

		if (Desktop.isDesktopSupported()) {
			DesktopAdapter.registerDesktopApplication(this);
		}
	}

	private boolean getProperty(String prop) {
		return prefs.getBooleanProperty(prop);
	}

	/**
	 * Runs when the frame gets its native peer. The first time only, it enlarges the frame by the
	 * menu bar's preferred height: an 800 by 600 frame with a 22-pixel menu bar becomes 800 by
	 * 622.
	 */
	public void addNotify() {
		super.addNotify();
		if (mShown)
			return;
		// grow the frame once by the height of the menu bar
		JMenuBar mb = getJMenuBar();
		if (mb != null) {
			int mac_menu_height = mb.getPreferredSize().height;
			Dimension frameSize = this.getSize();
			frameSize.height += mac_menu_height;
			this.setSize(frameSize);
		}
		mShown = true;
	}

	/**
	 * Closing through the window button takes the same exit path as the Exit menu item; the event
	 * itself is not used.
	 */
	private void thisWindowClosing(WindowEvent e) {
		menuFileQuitActionPerformed(null);
	}

	/**
	 * Update the window title from the currently loaded model.
	 */
	public void updateWindowTitle() {
		// With nothing loaded the title is just the tool name. An offline file shows the text
		// after the last slash, so a URL ending in /plant/hall.wrl gives the tool name followed by
		// ": hall.wrl". An online layout shows user@host, the project id and the layout id, plus
		// the read-only label when the server is read-only.
		if (currentModelUrl == null) {
			this.setTitle(bundle.getString("CREATE_Viewer"));
		} else {
			if (isOfflineLayout()) {
				this.setTitle(bundle.getString("CREATE_Viewer") + ": "
						+ currentModelUrl.substring(currentModelUrl.lastIndexOf('/')+1));
			} else {
				Project project = ProjectDatabase.getInstance().getCurrentProject();
				this.setTitle(bundle.getString("CREATE_Viewer")
						+ ": ("
						+ Server.getUsername()
						+ "@"
						+ Server.getHost()
						+ ") "
						+ project.getId()
						+ "/"
						+ project.getCurrentLayout().getId()
						+ (Server.isReadOnly() ? " "
								+ bundle.getString("Read_Only") : ""));
			}
		}

		// Every title update also refreshes the viewer UI and recentres the annotation list, so
		// every caller of updateMenus gets both.
		postFinishInit();
	}

	/**
	 * Forwards post-initialisation to the NeoViewer's UI and recentres the annotation list dialog
	 * on this frame; the dialog step is skipped while the handler or its dialog does not exist
	 * yet.
	 */
	public void postFinishInit() {
		if (modelViewer instanceof NeoViewer) {
			((NeoViewer)modelViewer).getNeoEditor().getUI().createViewerUI.postFinishInit();
		}
		if (annotationHandler != null && annotationHandler.listDialog != null) {
			annotationHandler.listDialog.setLocationRelativeTo(this);
		}
	}

	/**
	 * Bring up a file chooser dialog that allows the user to open a VRML model
	 * from disk
	 * 
	 * @param evt
	 *            ActionEvent
	 */
	private void menuFileOpenFileActionPerformed(ActionEvent evt) {
		// Runs the chooser on a later pass of the event queue, after this menu event has finished.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				doOpenFile();
			}
		});
	}

	/**
	 * Select a Project for viewing
	 */
	public void selectProject() {
		// Only one browser exists at a time: the previous one is hidden and disposed first.
		if (projectBrowser != null) {
			projectBrowser.setVisible(false);
			projectBrowser.dispose();
		}

		// When not logged in, a login is attempted. If both the session and the check fail, stored
		// credentials are reset, the session is closed and no browser is shown.
		if (!Server.isLoggedIn()) {
			boolean logonOk = Server.loginCheck(7);

			if (!Server.isLoggedIn() && !logonOk) {
				UserPreferences.getPrefs().getAuthenticator().resetAuthenticator();

				Server.logoff();
				return;
			}
		}

		// Servers whose version fails the check against 4.0.0 are refused with a warning, and no
		// browser is opened.
		if (Server.isLoggedIn()
				&& (!Server.checkServerVersion("4.0.0"))) {
			this.showWarning(
					bundle
							.getString("This_version_of_the_server_is_not_supported_by_this_tool"),
					bundle.getString("Warning"));
			return;
		}

		projectBrowser = new ProjectBrowser(this, this, 2,
				1002, true);

		try {
			projectBrowser.initComponents();
			projectBrowser.setLocationRelativeTo(this);
		} catch (Exception err) {
			System.err.println("ERROR: Failed to initialise Project Chooser");
			err.printStackTrace();
			return;
		}

		// retrievedList reports whether a project list was fetched; when it is false the browser
		// is discarded and the user is told they have no projects on this server.
		if (projectBrowser.retrievedList()) {
			projectBrowser.setVisible(true);
		} else {
			projectBrowser.dispose();
			JOptionPane.showMessageDialog(this,
					bundle.getString("You_are_not_assigned_to_any_projects_on_this_server"));
		}
	}

	/**
	 * Bring up a preferences editing interface. If the interface has
	 * already been created during this session, just make it visible. Otherwise
	 * create and show it.
	 */
	public void showPreferencesWindow() {
		// The window is created once, lazily. Registering this frame as a host-changed listener
		// lets that window call hostChanged. Later calls refresh the fields from preferences
		// instead of rebuilding the window.
		if (prefsWindow == null) {
			try {
				prefsWindow = new PreferencesFrame(prefs, 7);
				prefsWindow.addHostChangedListener(this);
				prefsWindow.setLocationRelativeTo(this);
			} catch (Exception err) {
				err.printStackTrace();
				showError(
						bundle.getString("Failed_to_create_preferences_window."),
						bundle.getString("Error"));
				return;
			}
		} else {
			prefsWindow.updateFields();
		}
		prefsWindow.setVisible(true);
	}

	/**
	 * Closes the side windows and notifies the size handler before the JVM exits; because of
	 * System.exit, nothing after this method runs.
	 */
	public void doExit() {
		closeWindows();
        frameSizeHandler.notifyIsClosing();
		setVisible(false);
		System.exit(0);
	}

	private void menuFileProjectActionPerformed(ActionEvent e) {
		SwingUtilities.invokeLater(this::selectProject);
	}

	private void menuFilePageSetupActionPerformed(ActionEvent evt) {
		PrintUtilities.pageSetup();
	}

	/**
	 * Only a Canvas3D can be printed, through its View; any other canvas is skipped, with a
	 * message only in DEBUG builds.
	 */
	protected void menuFilePrintActionPerformed(ActionEvent evt) {
		Canvas canvas = getViewer().getCanvas();
		if (canvas instanceof Canvas3D) {
			System.out.println("((Canvas3D)canvas).getView() = " + ((Canvas3D)canvas).getView());
			Print3DUtils.print(((Canvas3D)canvas).getView());
		} else if (CREATEVersion.DEBUG) {
			System.err.println("Could not print 3D view because canvas not Canvas3D!");
        }
	}

	private void menuFileExport2DGraphicActionPerformed(ActionEvent evt) {
		// The snapshot uses the viewer's View and its first canvas, index 0.
		new SnapshotDialog(this.getViewer().getView(),
				this.getViewer().getView().getCanvas3D(0),
				this,
				true).setVisible(true);
	}

	protected void menuFileQuitActionPerformed(ActionEvent evt) {
		doExit();
	}

	/**
	 * Popup a self-completing dialog for the user to change their password
	 */
	private void menuEditSetPasswordActionPerformed(ActionEvent e) {
		// A non-null username is taken as being logged in; without one, a warning is shown in
		// place of the dialog.
		if (Server.getUsername() != null) {
			new SetPasswordDialog(this, prefs, true);
		} else {
			showWarning(
					bundle
							.getString("You_must_log_onto_a_server_before_you_can_change_your_password."),
					bundle.getString("Set_Password_Denied"));
		}
	}

	/**
	 * Does nothing when no world is loaded or the world has no shadow system. NONE also
	 * deactivates the system, while SIMPLE or COMPLEX activate it.
	 */
	private void setShadowComplexity(ShadowSystem.ShadowComplexity complexity) {
		NeoWorld neoWorld = this.modelViewer.getNeoWorld();
		if (neoWorld != null) {
			ShadowSystem shadowSystem = neoWorld.getSystem(ShadowSystem.class);
			if (shadowSystem != null) {
				shadowSystem.setShadowComplexity(complexity);
				shadowSystem.setActive(complexity != ShadowSystem.ShadowComplexity.NONE);
			}
		}
	}

	private void menuViewShowGridActionPerformed(ActionEvent e) {
		// Saves only the checkbox state; the grid itself is toggled through the item's action.
		setAndSaveProperty("create.showGrid", this.menuViewShowGrid.getState());
	}

	private void menuViewGridOptionsActionPerformed(ActionEvent e) {
		this.gridUIDialog.setLocationRelativeTo(this);
		this.gridUIDialog.setVisible(true);
	}

	private void menuViewCameraCompassActionPerformed(ActionEvent e) {
		modelViewer.setCompassVisible(this.menuViewCameraCompass.getState());
		setAndSaveProperty("create.showCompass",
				this.menuViewCameraCompass.getState());
	}

	private void menuViewCameraOrigoActionPerformed(ActionEvent e) {
		setAndSaveProperty("create.showOrigo",
				this.menuViewCameraOrigo.getState());
	}

	private void menuViewAnnotationsActionPerformed(ActionEvent e) {
		this.getViewer().setAnnotationVisualisationVisible(
				this.menuViewAnnotations.getState());
	}

	private void menuViewInfoBannersActionPerformed(ActionEvent e) {
		modelViewer.setInfoBannersVisible(this.menuViewInfoBanners.getState());
		setAndSaveProperty("create.showNameOfSelection",
				this.menuViewInfoBanners.getState());
	}

	private void menuViewShowBackgroundActionPerformed(ActionEvent evt) {
		// Turning the background off paints white but keeps the stored colour, so turning it on
		// again restores that colour; the flag is saved either way.
		boolean doColor = menuViewShowBackground.isSelected();
		Color color;
		if (!doColor) {
			color = Color.white;
		} else {
			color = ColorSelector.getBackgroundColor(prefs);
		}
		if (color != null) {
			modelViewer.setBackgroundColor(new Color3f(color.getColorComponents(null)));
		}
		ColorSelector.setShowBackground(doColor, prefs);
	}

	private void menuViewSetBGColorActionPerformed(ActionEvent evt) {
		Color color = ColorSelector.showDialog(this, prefs);
		// A chosen colour is applied at once only while background display is on; otherwise the
		// scene keeps its current colour.
		if (ColorSelector.getShowBackground(prefs) && color != null) {
			modelViewer.setBackgroundColor(new Color3f(color.getColorComponents(null)));
		}
	}

	private void menuWindowProjectMessagesActionPerformed(ActionEvent e) {
		// Built on first use with Escape hiding it; later requests only show the same window
		// again.
		if (messageFrame == null) {
			messageFrame = new MessageWindow(this);
			messageFrame.setLocationRelativeTo(this);
			UIUtils.hideDialogOnEsc(messageFrame);
		}
		messageFrame.setVisible(true);
	}

	private void menuWindowProjectInfoActionPerformed(ActionEvent e) {
		// Any earlier report window is disposed so the new one reads the report URL of the current
		// project.
		if (projectInfoFrame != null) {
			projectInfoFrame.setVisible(false);
			projectInfoFrame.dispose();
		}

		projectInfoFrame = new ReportWindow(this, ProjectDatabase
				.getInstance().getProjectDetailsReportURL(this.getCurrentProject()));

		try {
			// An initialisation error is only printed; the window is still titled, sized and
			// shown.
			projectInfoFrame.initComponents();
		} catch (Exception err) {
			err.printStackTrace();
		}

		projectInfoFrame.setTitle(bundle.getString("Project_Details"));
		projectInfoFrame.setSize(new Dimension(512, 380));
		projectInfoFrame.setLocationRelativeTo(this);
		UIUtils.hideDialogOnEsc(projectInfoFrame);
		projectInfoFrame.setVisible(true);
	}

	private void menuWindowAnnotationManagerActionPerformed(ActionEvent e) {
		// Needs initComponents to have run, because the handler is created there.
		annotationHandler.setVisible(true);
	}

	public void loadModel(final String urlString, final boolean offline) {
		// A null URL clears the scene and marks the frame offline. No thread is started, and
		// updateMenus then disables the project windows and resets the title.
		if (urlString == null) {
			isOfflineLayout = true;
			currentModelUrl = urlString;
			modelViewer.clearScene();
			updateMenus();
		} else {
			// Offline loads clear the host and manikin settings; online loads take the project
			// host and the project's manikins filtered against modelDatabase.
			if (offline) {
				isOfflineLayout = true;
				modelViewer.setHost(null);
				modelViewer.setManikinConfigString(null);
			} else {
				isOfflineLayout = false;
				modelViewer.setHost(ProjectDatabase.getInstance()
						.getHost());
				modelViewer.setManikinConfigString(ProjectDatabase
						.getInstance().getFilteredProjectManikins(
								this.getCurrentProject(), this, modelDatabase));
			}
	
			currentModelUrl = urlString;
			modelViewer.setModel(urlString);
	
			// Set loader overrides that map the server host name to its IP address
			boolean withHost;
			// Overrides are installed only when ProjectDatabase knows an IP address and a host can
			// be extracted from its host URL; otherwise the viewer's archives are not touched
			// here.
			String ipHost = ProjectDatabase.getInstance().getIpAddress();
			
			if (ipHost != null) {
				String host = HttpUtils.extractHost(ProjectDatabase.getInstance().getHost());
				if (host != null) {
					// When the IP and the host differ, each override maps a base URL to a copy
					// with the host text replaced by the IP; when they match, the replacement is
					// the empty string.
					withHost = !ipHost.equals(host);
					
					BlockingSchemeToUrlArchive overrideModelDb = new BlockingSchemeToUrlArchive(Server
							.getModelBankHome(), "mbt", new String[] { withHost ? Server
							.getModelBankHome().replace(host, ipHost) : "" });
					
					// The layout base is the URL up to and including its last slash, so a layout
					// at .../layouts/hall.wrl yields .../layouts/.
					BlockingSchemeToUrlArchive overrideLayoutHref = new BlockingSchemeToUrlArchive(
							urlString.substring(0,urlString.lastIndexOf("/")+1), 
							"mbt", new String[] {
							withHost ? urlString.substring(0, urlString.lastIndexOf("/")+1).replace(host, ipHost) : "" });
					
					// The project document base is the project host followed by the relative
					// document URL, with the same host-to-IP substitution.
					BlockingSchemeToUrlArchive overrideProjectDb = new BlockingSchemeToUrlArchive(
							 ProjectDatabase.getInstance().getHost()
							+ ProjectDatabase.getInstance()
									.getRelativeDocumentUrl(), "mbt", new String[] { withHost ? ProjectDatabase
							.getInstance().getHost().replace(host, ipHost)
							+ ProjectDatabase.getInstance()
									.getRelativeDocumentUrl() : "" });
					
					this.modelViewer.setArchives(overrideModelDb, overrideProjectDb, overrideLayoutHref);
				}
			}
	
			// Each non-null load starts a fresh thread that runs the viewer, so modelViewer must
			// also be a Runnable; the result arrives later through modelLoaded.
			modelViewerThread = new Thread((Runnable) modelViewer);
			modelViewerThread.start();
		}
	}

	/**
	 * Loads the published layout of the current project's current layout as an online load; it
	 * needs a current project that has a current layout.
	 */
	public void loadModel() {
		Project currentProject = this.getCurrentProject();
		this.layoutModel = ProjectDatabase.getInstance()
				.getPublishedLayoutURL(currentProject, currentProject.getCurrentLayout());
		this.loadModel(layoutModel, false);
	}

	/**
	 * Called by the viewer after a load attempt. Success enables the grid, camera, lighting,
	 * annotation, banner and window items and gives the loaded world to the annotation handler;
	 * failure disables them and shows a warning quoting layoutModel. The updateMenus call at the
	 * end then decides the three window items again, so for an offline file they end disabled even
	 * after a successful load.
	 */
	public void modelLoaded(boolean success) {
		this.menuFileOpen.setEnabled(true);
		this.menuEditPreferences.setEnabled(true);
		this.menuViewShowGrid.setEnabled(success);
		this.menuViewGridOptions.setEnabled(success);
		this.menuViewCameraCompass.setEnabled(success);
		this.menuViewCameraOrigo.setEnabled(success);
		this.lightMenu.setEnabled(success);
		// The lighting checkbox is reset to checked after every load attempt.
		this.viewMenuIndoorLights.setSelected(true);
		this.menuViewAnnotations.setEnabled(success);
		this.menuViewInfoBanners.setEnabled(success);
		if (success) this.annotationHandler.setWorld(this.getViewer().getNeoWorld().getWorld());
		if (CREATEVersion.DEBUG) {
			this.menuViewShadows.setEnabled(success);
			this.menuViewNoShadows.setEnabled(success);
			this.menuViewSimpleShadows.setEnabled(success);
			this.menuViewComplexShadows.setEnabled(success);
		}
		this.menuWindowAnnotationManager.setEnabled(success);
		this.menuWindowProjectInfo.setEnabled(success);
		this.menuWindowProjectMessages.setEnabled(success);
		cameraMenuFactory.setEnabled(success);

		if (!success) {
			showWarning(bundle.getString("Failed_to_load_layout") + ":\n" + layoutModel,
					bundle.getString("Warning"));
		}

		updateMenus();
	}

	public boolean isReadOnly() {
		return Server.isReadOnly();
	}

	/**
	 * Each window is hidden, disposed and set to null, so the next request builds a fresh one;
	 * windows that do not exist are skipped.
	 */
	public void closeWindows() {
		if (messageFrame != null) {
			messageFrame.setVisible(false);
			messageFrame.dispose();
			messageFrame = null;
		}

		if (projectInfoFrame != null) {
			projectInfoFrame.setVisible(false);
			projectInfoFrame.dispose();
			projectInfoFrame = null;
		}

		if (reviewInfoFrame != null) {
			reviewInfoFrame.setVisible(false);
			reviewInfoFrame.dispose();
			reviewInfoFrame = null;
		}
	}

	/**
	 * Called by the preferences window after a host change: it closes the windows tied to the old
	 * server, clears the current project's review and empties the scene through the offline-clear
	 * path.
	 */
	public void hostChanged() {
		closeWindows();
		getCurrentProject().setCurrentReview(null);
		clearModel();
	}

	public void projectSelected() {
		// Refreshes the preferences window on a later event pass, when one exists.
		if (getPreferencesWindow() != null) {
			SwingUtilities.invokeLater(() -> getPreferencesWindow().updateFields());
		}

		closeWindows();
		// The current scene is destroyed before the new project's data is fetched.
		destroy();

		busy = new WaitDialog(this, "Loading_ Data...");
	    // construct runs off the event thread. It checks the project login and picks the
	    // annotation context: first the browser's reviewer id, then the username of a writable
	    // session. Otherwise the context stays null and a read-only access warning is shown.
	    SwingWorker worker = new SwingWorker() {
			private String context = null;
			public Object construct() {
				
				Server.loginProjectCheck(Server.getHost(), "CREATEscripts", getCurrentProject().getId(), 8, true);
				
				if (projectBrowser != null && projectBrowser.getReviewerId() != null) {
					context = projectBrowser.getReviewerId();
				} else if (!Server.isReadOnly() && Server.getUsername() != null) {
					context = Server.getUsername();
				} else {
					context = null;
					showWarning(
						(Server.getLicense().isReviewingAllowed() ? "" : bundle.getString("This_server_is_not_licensed_for_reviewing_tools")) +
						"\n" +
						bundle.getString("You_have_been_granted_read_only_access_to_existing_reviews_on_this_serverproject") +
						"\n" +
						bundle.getString("Reviews_if_any_can_be_viewed_by_selecting_the_review_by_name_only"), 
						bundle.getString("Access_Denied"));
				}

				return context;
			}

			// finished sets the layout and annotation URLs from the current project when a context
			// was found and sets both to null otherwise, then hides the wait dialog.
			public void finished() {
				if (context != null) {
					clearAnnotations();
					final Project currentProject = getCurrentProject();
					layoutModel = ProjectDatabase.getInstance().getPublishedLayoutURL(
							currentProject, currentProject.getCurrentLayout());
					annotationsUrl = ProjectDatabase.getInstance()
							.getPublishedAnnotationsURL(currentProject, currentProject.getCurrentLayout());
				} else {
					layoutModel = null;
					annotationsUrl = null;
				}

				if (busy != null) busy.setVisible(false);
			}
		};
        worker.start();

        // The layoutModel check below reads what finished() stored, so it depends on setVisible
        // not returning before the wait dialog is hidden; a null layout means nothing is loaded.
        busy.setVisible(true);

		if (layoutModel != null) {
			loadModel();
		}
	}

	/**
	 * doClick is used rather than setSelected so that the checkbox's listener also hides the
	 * annotation visualisation; the list and handler are then emptied and detached from the world.
	 */
	private void clearAnnotations() {
		if (menuViewAnnotations.isSelected()) {
			menuViewAnnotations.doClick();
		}
		annotationHandler.setVisible(false);
		AnnotationList.getInstance().clear();
		AnnotationList.getInstance().update();
		annotationHandler.clear();
		annotationHandler.setWorld(null);
	}
	
	private void destroy() {
		modelViewer.destroy();
	}

	public CreateViewerInterface getViewer() {
		return modelViewer;
	}

	public Project getCurrentProject() {
		return ProjectDatabase.getInstance().getCurrentProject();
	}

	public Layout getCurrentLayout() {
		return this.getCurrentProject().getCurrentLayout();
	}

	private boolean isOfflineLayout() {
		return isOfflineLayout;
	}

	/**
	 * Returns quietly when the chooser gives no file. Otherwise the old windows and scene are
	 * cleared, and the file is converted to a file: URL and loaded as an offline layout.
	 */
	public void doOpenFile() {
		File file = FileFactory.getSourceFile(this, null, null,
				new CustomFilter("wrl"));
		if (file != null) {
			try {
				closeWindows();
				clearModel();
				loadModel(file.toURI().toURL().toString(), true);
			} catch (MalformedURLException err) {
				System.err.println("MainFrame: doOpenFile " + err.getMessage());
			}
		}
	}

	/**
	 * Clears by loading null offline, which empties the scene and resets the menus and title.
	 */
	public void clearModel() {
		this.loadModel(null, true);
	}

	/**
	 * Handles a dropped file the same way doOpenFile handles a chosen one.
	 */
	public void fileDropped (File file) {
        try {
			closeWindows();
			clearModel();
			loadModel(file.toURI().toURL().toString(), true);
		} catch (MalformedURLException err) {
			System.err.println("MainFrame: fileDropped " + err.getMessage());
		}
	}

	/**
	 * Enable or disable the menu items that require the user to be
	 * logged in.
	 */
	public void updateMenus() {
		// Project windows need all three conditions: a login, a loaded model and an online layout.
		// A logged-in user viewing a local wrl file, for example, still has them disabled because
		// isOfflineLayout is true.
		if (Server.isLoggedIn() && this.currentModelUrl != null && !isOfflineLayout()) {
			this.menuWindowProjectMessages.setEnabled(true);
			this.menuWindowProjectInfo.setEnabled(true);
			this.menuWindowAnnotationManager.setEnabled(true);
		} else {
			this.menuWindowProjectMessages.setEnabled(false);
			this.menuWindowProjectInfo.setEnabled(false);
			this.menuWindowAnnotationManager.setEnabled(false);
		}

		menuEditSetPassword.setEnabled(Server.isLoggedIn());
		
		this.updateWindowTitle();
	}
}
