/*
 * Starts the layout tool application and routes requests to open layout files into it. main keeps
 * a single running instance through a local network port, except on macOS, and then runs the
 * constructor on the event dispatch thread. The constructor prepares preferences and popups, shows
 * a splash, and starts a worker whose construct step builds the models, controllers and viewer and
 * then assembles the MainFrame inside invokeAndWait. finished either reports failure and exits, or
 * shows the frame and hides the splash. handleOpenFile is the shared entry for opening .lp files,
 * used by the instance listener here and by DesktopAdapter.openFiles.
 */
package no.zenriro.hvrc.create.layouttool;

import java.io.File;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.create.layouttool.application.LTModel;
import no.zenriro.hvrc.create.layouttool.application.LayoutToolController;
import no.zenriro.hvrc.create.layouttool.application.ManikinView;
import no.zenriro.hvrc.create.layouttool.application.MeasurementView;
import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.SceneModel;
import no.zenriro.hvrc.create.layouttool.layout.io.modelloader.LayoutLoaderHandler;
import no.zenriro.hvrc.create.layouttool.parametric.POMenuFactory;
import no.zenriro.hvrc.create.layouttool.ui.menu.LTMenuBar;
import no.zenriro.hvrc.create.layouttool.ui.scenetree.LTSceneTree;
import no.zenriro.hvrc.create.layouttool.ui.toolbar.EditToolbar;
import no.zenriro.hvrc.create.layouttool.viewer.MainViewer;
import no.zenriro.hvrc.create.layouttool.viewer.viewmanagement.LTCameraController;
import no.zenriro.hvrc.create.layouttool.viewer.viewmanagement.ViewpointVisualiser;
import no.zenriro.hvrc.create.util.parametric.neoparametric.UnknownParametricObject;
import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.utils.gui.JSplash;
import no.zenriro.hvrc.utils.preferences.HostPlatform;
import no.zenriro.hvrc.utils.swing.UIUtils;
import no.zenriro.hvrc.utils.swingworker.SwingWorker;
import no.zenriro.hvrc.utils.util.ApplicationInstanceManager;
import no.zenriro.hvrc.utils.util.VersionCheck;

/**
 * LayoutTool is the main class for the Layout Tool.
 */
public final class LayoutTool
{
	/** number of network port to monitor constraining this application to a single instance */
	public static final int SINGLE_INSTANCE_NETWORK_SOCKET = 37544;

	/**
	 * Runs when the class is initialised, which happens before main executes, so the factory is in
	 * place before any layout can be loaded.
	 */
	static
	{ // register unknown object factory with property specification to create instances of unknown POs
		PropertyOwnerFactory.registerUnknownTypeFactory(
				(name, xml) -> new UnknownParametricObject(name));
	}

	/**
	 * Shared by the static methods and the worker to log startup and file-opening failures.
	 */
	private static final Logger log = Logger.getLogger(LayoutTool.class.getName());

	private final UserPreferences prefs = UserPreferences.getPrefs();
	private MainFrame mainFrame;
	private JSplash splash;

	/**
	 * Constructs a LayoutTool object and starts the application.
	 */
	public LayoutTool()
	{
		new VersionCheck(null, "17", "1.7", true);

		this.prefs.initAuthenticator();
		this.prefs.updateProxyProperties();

		// With lightweight popups turned off, tooltips and popup menus get their own heavyweight
		// windows, so they are not drawn behind heavyweight components.
		ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);

		try
		{
			// The splash is skipped on the first run.
			if (!this.prefs.isFirstRun())
			{
				this.splash = new JSplash(null, "no/zenriro/hvrc/create/layouttool/images/splash.gif",
						"4.2.2 " +
								ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString(
										"COPYRIGHT_STRING"), null, 10000);
				this.splash.setVisible(true);
			}

			// construct builds the objects and sets failed on error instead of throwing, then
			// finished acts on that flag; both are in this one worker, so failed is their only
			// shared state besides the outer mainFrame and splash fields.
			new SwingWorker()
			{
				private boolean failed;

				@Override
				public Object construct()
				{
					// Failures in here are logged and reported by finished(). They
					// never reach the outer catch, which covers only the splash and starting the
					// worker.
					try
					{
						// Instantiate the various classes that are part of the MVC
						LTModel model = new LTModel(LayoutTool.this.prefs);
						SceneModel sceneModel = new SceneModel(LayoutTool.this.prefs);
						LayoutToolController controller = new LayoutToolController();
						SceneController sceneController = new SceneController();

						LTCameraController cameraController = new LTCameraController(sceneController,
								sceneModel);
						MainViewer viewer = new MainViewer(sceneController, sceneModel);
						// Needs the camera controller and viewer above to be initialised first.
						cameraController.setViewpointHandler(viewer.simpleViewPointHandler);
						cameraController.addViewpointChangeListener(new ViewpointVisualiser(sceneController,
								sceneModel));

						// invokeAndWait blocks this worker until the UI is built on the EDT, so
						// mainFrame is assigned before the instance listener below can use it.
						SwingUtilities.invokeAndWait(() ->
						{
							// initialise viewer (MainViewer) components and build the UI in the EDT
							viewer.initComponents();
							LayoutTool.this.mainFrame = new MainFrame(model, controller, sceneModel, sceneController);
							LayoutTool.this.mainFrame.initComponents();
							LayoutTool.this.mainFrame.setLayoutLoader(new LayoutLoaderHandler(LayoutTool.this.mainFrame, LayoutTool.this.mainFrame));
							LayoutTool.this.mainFrame.setViewer(viewer);
							POMenuFactory factory = new POMenuFactory();
							factory.addPOHandler(viewer.getPOHandler());
							LTMenuBar bar =
									new LTMenuBar(controller, model, sceneController, sceneModel,
											cameraController, factory.menuObjects);
							LayoutTool.this.mainFrame.setMenuBar(bar);
							cameraController.setOwner(LayoutTool.this.mainFrame);
							LTSceneTree tree =
									new LTSceneTree(sceneModel, sceneController,
											viewer.inputHandler.mouseSelectionEditor);
							LayoutTool.this.mainFrame.setSceneTree(tree);
							ManikinView view =
									new ManikinView(LayoutTool.this.mainFrame, viewer, sceneModel, sceneController);
							EditToolbar toolbar =
									new EditToolbar(sceneController, cameraController, sceneModel);
							MeasurementView measurementView =
									new MeasurementView(viewer, sceneController, sceneModel);
							viewer.addToolbar(measurementView.getMeasurementUI().getToolBar(),
									ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString(
											"Measurement"));
							viewer.addToolbar(view.getToolbar(),
									ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString(
											"Manikin"));
							viewer.addToolbar(toolbar, LayoutToolI18N.getString("Edit"));

							// Views are registered only after every view object exists, so each
							// controller can reach all its views once registration ends.
							sceneController.addModel(sceneModel);
							controller.addModel(model);

							controller.addView(bar);
							controller.addView(LayoutTool.this.mainFrame);
							controller.addView(toolbar);
							controller.addView(view);
							controller.addView(tree);
							controller.addView(viewer);

							sceneController.addView(toolbar);
							sceneController.addView(viewer);
							sceneController.addView(tree);
							sceneController.addView(cameraController);
							sceneController.addView(measurementView);
							sceneController.addView(view);
							sceneController.addView(bar);
							sceneController.addView(LayoutTool.this.mainFrame);

							cameraController.setCreateViewer(viewer);
						});
						// Open files passed by another instance and bring the frame to front
						ApplicationInstanceManager.setApplicationInstanceListener(paths ->
						{
							if (paths.length > 0)
							{
								LayoutTool.handleOpenFile(LayoutTool.this.mainFrame, paths[0]);
							}
							LayoutTool.this.mainFrame.toFront();
							return LayoutTool.this.mainFrame.isVisible();
						});
					}
					catch (Exception e)
					{
						this.failed = true;
						LayoutTool.log.log(Level.SEVERE, "Failed to initialise the Layout Tool", e);
						if (CREATEVersion.DEBUG)
						{
							e.printStackTrace();
						}
					}

					return this;
				}

				@Override
				public void finished()
				{
					// reportStartupFailure ends with System.exit(1), so on failure the frame steps
					// below are never reached, even though mainFrame may still be null.
					if (this.failed)
					{
						if (LayoutTool.this.splash != null)
						{
							LayoutTool.this.splash.setVisible(false);
						}
						reportStartupFailure();
					}

					// finishInit runs before pack and postFinishInit after setVisible, so each
					// step sees the frame in the state it was called for.
					LayoutTool.this.mainFrame.finishInit();

					LayoutTool.this.mainFrame.pack();
					LayoutTool.this.mainFrame.setVisible(true);
					LayoutTool.this.mainFrame.postFinishInit();

					if (LayoutTool.this.splash != null)
					{
						LayoutTool.this.splash.setVisible(false);
					}

					// Runs last, with the frame as owner, so any version message appears over the
					// visible window.
					LayoutTool.this.prefs.regularVersionCheck(LayoutTool.this.mainFrame);
				}
			}.start();
		}

		catch (Exception e)
		{
			// Reached only if showing the splash or starting the worker throws; errors inside
			// construct are handled through failed instead.
			e.printStackTrace();
			reportStartupFailure();
		}
	}

	/** Tells that the tool could not start, then exits with status 1. */
	private static void reportStartupFailure()
	{
		{
			JOptionPane.showMessageDialog(
					null,
					ResourceBundle.getBundle("no/zenriro/hvrc/create/layouttool/layouttool").getString(
							"Failed_to_properly_initialise_the_Layout_Tool.")
							+ "\n"
							+ ResourceBundle.getBundle("no/zenriro/hvrc/create/layouttool/layouttool").getString(
									"Please_check_that_this_software_and_your_Java_run-time")
							+ "\n"
							+ ResourceBundle.getBundle("no/zenriro/hvrc/create/layouttool/layouttool").getString(
									"environment_has_been_installed_correctly."),
					ResourceBundle.getBundle("no/zenriro/hvrc/create/layouttool/layouttool").getString(
							"Initialisation_Failed"),  JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
	}

	/**
	 * Open the argument directly with the tool.
	 *
	 * @param filePath fully qualified path to the LP file
	 */
	public static boolean handleOpenFile(MainFrame frame, String filePath)
	{
		// A null frame is treated as a broken link to the listener and throws rather than
		// returning false.
		if (frame != null)
		{
			File file = new File(filePath);

			if (!file.exists())
			{
				LayoutTool.log.log(Level.SEVERE, "Could not open file because file does not exist. ({0})",
						file);
				return false;
			}

			// The extension check ignores case: "Plan.LP" becomes "plan.lp" and passes, while
			// "plan.lpx" is logged and returns false.
			if (!file.getName().toLowerCase().endsWith(".lp"))
			{
				LayoutTool.log.log(Level.SEVERE,
						"Could not open file because unrecognised file type. ({0})", file);
				return false;
			}

			// A minimised frame is brought to front before the file is handled.
			if (frame.isIconified())
			{
				frame.toFront();
			}

			//Note: Caution to not modify GUI in a thread unsafe manner while the application is starting.
			if (!frame.isVisible())
			{
				// A frame that is not yet visible means startup is still running, so the file is
				// only stored on the frame for later use instead of being imported now.
				frame.setLayoutDataPackage(file);
			}
			else if (MainFrame.checkEnableImportExport())
			{
				// The import is queued on the EDT; if a modal dialog is showing when it runs, the
				// request is logged and dropped rather than retried.
				SwingUtilities.invokeLater(() ->
				{
					if (!UIUtils.isModalDialogShowing())
					{
						if (file.getName().toLowerCase().endsWith(".lp"))
						{
							frame.doImportLayout(file);
						}
					}
					else
					{
						LayoutTool.log.log(Level.SEVERE,
								"Could not open file, request ignored (MainFrame is busy) ({0})", file);
					}
				});
			}
		}
		else
		{
			throw new IllegalStateException(
					"handleOpenFile: MainFrame instance detached from listener");
		}

		// true means the file passed the checks and was stored or queued, not that the import
		// finished; it is also returned when import/export is disabled and nothing is done.
		return true;
	}

	/**
	 * Main method
	 */
	public static void main(String[] args)
	{
		// check if this instance is running. If not then continue
		if (!HostPlatform.isMacOSX())
		{
			// Registration fails when another instance already holds the port; the arguments go
			// with the registration so a running instance can open them.
			if (!ApplicationInstanceManager.registerInstance(LayoutTool.SINGLE_INSTANCE_NETWORK_SOCKET,
					LayoutTool.class.toString(), args))
			{
				// instance already running.
				LayoutTool.log.log(Level.SEVERE,
						"Another instance of this application is already running. Exiting");
				// Exits with status 0 because a second launch is expected and handled, not an
				// error.
				System.exit(0);
			}
		}

		// The constructor, including the splash, runs on the EDT; the heavy setup then moves to
		// the worker.
		SwingUtilities.invokeLater(LayoutTool::new);
	}
}
