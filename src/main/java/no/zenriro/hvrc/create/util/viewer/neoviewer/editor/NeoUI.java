/*
 * Connects the editor's 3D viewer to its Swing controls: camera and navigation modes, manikin and
 * measurement toolbars, seek and straighten, view fitting, viewpoints, the grid, rule
 * visualisation and the room configurator tree. The constructor only stores the editor, so
 * initComponents must run before anything else; it builds the camera controller, cursor handler,
 * manikin manager, measurement UI and input manager, then the GUI, and leaves everything disabled.
 * Most camera animations are wired so that navigation input is switched off when they start and
 * back on when they end. Several of them then pass a new camera distance to the input manager.
 * Selection, navigation-mode and button-click work is deferred to the Swing event thread with
 * invokeLater.
 */
package no.zenriro.hvrc.create.util.viewer.neoviewer.editor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.create.util.manikin.ui.ManikinToolbar;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POViewpoint;
import no.zenriro.hvrc.create.util.parametric.room.POSurface;
import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.rules.result.RuleResult;
import no.zenriro.hvrc.create.util.viewer.camera.CameraController;
import no.zenriro.hvrc.create.util.viewer.camera.CameraHandler.NavigationMode;
import no.zenriro.hvrc.create.util.viewer.camera.CameraHandler.ViewType;
import no.zenriro.hvrc.create.util.viewer.camera.NavigationModeListener;
import no.zenriro.hvrc.create.util.viewer.input.PickUser;
import no.zenriro.hvrc.create.util.viewer.manikin.CreateManikinManager;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinNavigationModeListener;
import no.zenriro.hvrc.create.util.viewer.neoviewer.NeoViewerI18N;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.components.LTParametricComponent;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.components.RoomComponent;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.components.WallGroupComponent;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools.GoToVisualisation;
import no.zenriro.hvrc.create.util.viewer.ui.CreateCursorFactory;
import no.zenriro.hvrc.create.util.viewer.ui.CreateViewerUI;
import no.zenriro.hvrc.create.util.viewer.ui.CursorHandler;
import no.zenriro.hvrc.create.util.viewer.viewmanagement.ViewUtil;
import no.zenriro.hvrc.create.util.viewer.viewmanagement.Viewpoint;
import no.zenriro.hvrc.create.util.viewer.viewmanagement.ui.SimpleViewPointHandler;
import no.zenriro.hvrc.create.util.viewer.viewmanagement.ui.ViewpointGenerator;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.navigation.tools.seek.j3d.J3DSeek;
import no.zenriro.hvrc.navigation.tools.seek.ui.SeekAction;
import no.zenriro.hvrc.navigation.tools.straighten.j3d.J3DStraighten;
import no.zenriro.hvrc.utils.grid.Grid;
import no.zenriro.hvrc.utils.grid.ui.GridAction;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.boundingbox.BoundingBoxHelper;
import no.zenriro.hvrc.vred.selection.Selection;
import no.zenriro.hvrc.vred.selection.SelectionListener;
import no.zenriro.hvrc.vred.selection.SelectionUtils;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.j3d.Object3D;
import no.zenriro.hvrc.vreng.j3d.Pick;
import no.zenriro.hvrc.vreng.sg.Model;
import no.zenriro.hvrc.vreng.sg.SceneGraphSystem;
import no.zenriro.hvrc.vreng.sg.TransformTreeModel;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Tuple3f;

/**
 * This class can handle some UI elements and
 * has a reference to the editor.
 */
public class NeoUI implements SelectionListener, NeoMeasurementUI.NeoMeasurementToolListener, NavigationModeListener, ManikinNavigationModeListener {

    private static final Logger log = Logger.getLogger(NeoUI.class.getName());

    // resources

    /**
     * The editor.
     */
    public final NeoEditor neoEditor;

    // components

    public InputManager inputManager;

    public SceneExplorer sceneExplorer;

    public ManikinToolbar manikinToolbar;

    public CreateManikinManager manikinsManager;

    public NeoMeasurementUI measurementUI;

    /** Simple viewpoint management for default player view. */
    public SimpleViewPointHandler simpleViewPointHandler;

    /**
     * Rule chosen through setSelectedRule. It is compared by identity to ignore a repeated
     * selection, and is cleared by resetSelectedRule and destroy.
     */
    private Rule selectedRule = null;

    /**
     * Result paired with selectedRule. It is always assigned together with the rule, so both
     * fields change as a pair.
     */
    private RuleResult selectedRuleResult = null;
    // display

    /**
     * Grid geometry
     */
    private Grid grid;

    /**
     * Grid action.
     */
    private GridAction gridAction;

    /**
     * Created in initComponents. This UI and the input manager both listen to its navigation mode
     * changes, and it also receives the viewpoint handler and viewpoint change listeners.
     */
    public CameraController neoCameraHandler;

    public CreateViewerUI createViewerUI;

    private CursorHandler cursorHandler;

    private ViewUtil viewUtil;


    /**
     * Last mode applied by navigationModeChanged. It starts as null, so the first notification is
     * never skipped as a repeat.
     */
    private NavigationMode prevNavigationMode;

    /**
     * Passed to J3DSeek as its seek distance, and given to the input manager as the tool distance
     * each time a seek animation finishes.
     */
    private final float seekDistance = 5;

    private SeekAction seekAction;

    private J3DSeek seek;

    private J3DStraighten straighten;

    /**
     * Go-to animation for rule results, built on demand by getGoToVis.
     */
    private GoToVisualisation goToVisualisation;

    /**
     * Only the editor is stored here. Every other field stays null until initComponents runs, so
     * other methods must not be called before it.
     */
    public NeoUI(NeoEditor neoEditor) {
        this.neoEditor = neoEditor;
    }


    /**
     * The order matters: the camera controller, cursor handler, manikin manager, measurement UI
     * and input manager must all exist before initGUI, because the toolbars and navigation
     * controls register listeners on them.
     */
    public void initComponents() {

        neoCameraHandler = new CameraController(neoEditor.neoViewer);
        neoCameraHandler.addNavigationModeListener(this);
        createViewerUI = new CreateViewerUI(neoEditor.getTrainingViewer().getCanvas3D());
        cursorHandler = new CursorHandler(new CreateCursorFactory(), neoEditor.getTrainingViewer().getCanvas3D());


        // The manikin handler is shared. The manager receives it now, and it receives its go-to
        // animation further down, once the input manager exists.
        NeoManikinHandler manikinHandler = new NeoManikinHandler(neoEditor);
        manikinsManager = new CreateManikinManager(neoEditor.getFrame(), manikinHandler);
        manikinsManager.addManikinNavigationListener(this);

        // Adapter that forwards both pick queries to the training viewer, so measurement tools
        // pick against the same scene the editor shows.
        PickUser pickUser = new PickUser() {
            @Override
            public Pick pickNodeExcept(int nbr, int nbr1, Node... nodes) {
                return neoEditor.getTrainingViewer().pickNodeExcept(nbr, nbr1, nodes);
            }

            @Override
            public Pick pickRay(Tuple3f start, Tuple3f end, SimulationObject... excepts) {
                return neoEditor.getTrainingViewer().pickRay(start, end, excepts);
            }
        };

        measurementUI = new NeoMeasurementUI(
                neoEditor.getTrainingViewer().getView(),
                neoEditor.getTrainingViewer().getCanvas3D(),
                neoEditor.getTrainingViewer().getNavigationTG(),
                neoEditor.getTrainingViewer().getViewingPlatform().getLocale(),
                neoEditor.getTrainingViewer().getRoot(),
                pickUser);

        // The measurement UI and the input manager report cursor changes to the same handler,
        // which sets the cursor on the training viewer's canvas.
        measurementUI.setCursorChangeListener(cursorHandler);
        // Built after the manikin manager it depends on. It then subscribes to both camera and
        // manikin navigation changes, alongside this UI.
        inputManager = new InputManager(neoEditor, manikinsManager);
        inputManager.setCursorChangeListener(cursorHandler);
        neoCameraHandler.addNavigationModeListener(inputManager);
        manikinsManager.addManikinNavigationListener(inputManager);
        // The input manager is reached through the editor's UI accessor and passed as both
        // listener arguments. The manikin handler gets its own instance, separate from the lazily
        // built one used for rules.
        GoToVisualisation goToVisualisationForManikins = new GoToVisualisation(
                neoEditor.getTrainingViewer().getNavigationTG(),
                neoEditor.getTrainingViewer().getView(),
                neoEditor.getUI().inputManager,
                neoEditor.getUI().inputManager);
        goToVisualisationForManikins.setTransformTime(2000);
        manikinHandler.setGoToVisualisation(goToVisualisationForManikins);


        // Provides fit-to-view and align-to-selection. Each of these animations disables
        // navigation input during its frames and re-enables it at the end, so user input does not
        // fight the camera transition.
        viewUtil = new ViewUtil(
                neoEditor.getTrainingViewer().getView(),
                neoEditor.getTrainingViewer().getNavigationTG());
        viewUtil.getFitToView().addFrameUpdateListener(ViewUtil.createFrameUpdateListener(
                () -> inputManager.setNavigationEnabled(false),
                () -> inputManager.setNavigationEnabled(true)));
        viewUtil.getAlignToSelection().getViewpointTransition().setFrameUpdateListener(ViewUtil.createFrameUpdateListener(
                () -> inputManager.setNavigationEnabled(false),
                () -> inputManager.setNavigationEnabled(true)));

        // initGUI also creates the scene explorer, which selectionChanged and update use. For that
        // reason the selection listener is registered only after it.
        initGUI();

        this.neoEditor.getSelection().addListener(this);

        // On each view tracker update, the camera controller is told whether the projection policy
        // equals 1, which it receives as the perspective flag.
        neoEditor.getTrainingViewer().viewTracker.listeners.addListener((tracker, viewData) -> {
            neoCameraHandler.notifyPerspectiveModeChanged(viewData.projectionPolicy == 1);
        });

        // The UI starts disabled. A later setEnabled(true) turns the measurement UI, the viewer
        // controls and the input manager back on.
        this.setEnabled(false);
    }

    /**
     * Creates the toolbars first, then the navigation elements, so the rotate button already has
     * the input manager as a listener before the volume tools' listener is added.
     */
    private void initGUI() {
        createTools();
        initNavigationElements();

        createViewerUI.getRotateButton().addRotateListener(measurementUI.volumeToolsManager.toolInputListener);

        // The seek button toggles: the first press starts seeking, and a press while seeking
        // cancels it.
        createViewerUI.getSeekButton().addActionListener(e -> seek());


        sceneExplorer = new SceneExplorer(neoEditor.neoViewer.getOwner(), neoEditor);
        sceneExplorer.initComponents(false);

    }

    private void createTools() {
        createManikinToolbar();
        createMeasurementToolbar();
        // Registered after both tabs are added, so adding them does not trigger the tab-switch
        // handling below.
        createViewerUI.getToolsTabbedPane().addChangeListener(new MyChangeListener());
    }

    /**
     * The toolbar and the manager refer to each other: the toolbar sends control events to the
     * manager, and the manager drives the toolbar's combo box. The toolbar starts disabled until
     * setEnabled checks the manikin configuration.
     */
    private void createManikinToolbar() {
        manikinToolbar = new ManikinToolbar();
        manikinToolbar.addManikinCtrlListener(manikinsManager);
        manikinsManager.setManikinComboBox(manikinToolbar.getManikinsComboBox());
        manikinToolbar.setManikinToolbarEnabled(false);
        createViewerUI.addToolbarTab(ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Manikin"), manikinToolbar);
    }

    private void createMeasurementToolbar() {
        // Registers this UI as the listener, so selecting a measurement tool reaches
        // measurementToolSelected.
        measurementUI.addListener(this);
        createViewerUI.addToolbarTab(ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Measurement"), measurementUI.getToolBar());
    }

    /**
     * Runs on the Swing thread. Each distinct simulation object in the selection is inspected in
     * turn, so the inspector ends on whichever object the HashSet yields last. Any manikin among
     * them becomes the selected manikin. An empty selection clears the inspector.
     */
    @Override
    public void selectionChanged(Selection selection) {
        SwingUtilities.invokeLater(() -> {
            if (selection.size() > 0) {
                for(SimulationObject simulationObject: new HashSet<>(SelectionUtils.getAllSimulationObjects(selection))){
                    sceneExplorer.objectInspector.inspect(simulationObject, null);
                    if(InputManager.isManikin(simulationObject)){
                        manikinsManager.setSelectedManikin_(CreateManikinManager.getManikin(simulationObject));
                    }
                }
            } else {
                sceneExplorer.objectInspector.inspect(null, null);
            }
        });
    }

    /**
     * Repeats of the last handled mode are dropped on the calling thread, before the deferred
     * update is queued.
     */
    @Override
    public void navigationModeChanged(NavigationMode mode) {
        if (mode == prevNavigationMode) {
            return;
        }

        SwingUtilities.invokeLater(() -> {
            // When leaving WALK while the manikin view button is on, the button is clicked off and
            // the requested mode is applied again. The input manager can suppress this through
            // ignoreManikinNavModeCallback.
            if (prevNavigationMode == NavigationMode.WALK && !inputManager.ignoreManikinNavModeCallback()
                    && manikinToolbar.getManikinViewButton().isSelected()) {
                manikinToolbar.getManikinViewButton().doClick();
                prevNavigationMode = mode;
                neoCameraHandler.setNavigationMode(mode);

            }

            // WALK changes no button. FLY, ORBIT and PAN update the navigation button's
            // appearance, and SELECTION marks the pick button as selected.
            switch (mode) {
                case WALK:
                    break;
                case FLY:
                case ORBIT:
                case PAN:
                    createViewerUI.updateNavigationButton(mode);
                    break;
                case SELECTION:
                    createViewerUI.getPickButton().setSelected(true);
                    break;
            }
            // The current measurement tool is active only in SELECTION. The viewer controls are
            // disabled only in WALK, and rotate is usable only in SELECTION. For example, changing
            // to ORBIT deactivates the tool and disables rotate.
            boolean measuringMode = (mode == NavigationMode.SELECTION);
            setCurrentMeasurementToolActive(measuringMode);

            createViewerUI.setEnabled(mode != NavigationMode.WALK);
            createViewerUI.getRotateButton().setEnabled(mode == NavigationMode.SELECTION);
            prevNavigationMode = mode;
        });
    }

    @Override
    public void activateManikinView() {
    }

    @Override
    public void resumePreviousNavigationMode() {
    }

    /**
     * Clicking the selected tool button toggles it off through its own action. After that, all
     * measure tools are deactivated, even when no button was selected.
     */
    private void deselectAllMeasurementTools() {
        JToggleButton currentButton = this.measurementUI.getSelectedToolbar();
        if (currentButton != null) {
            currentButton.doClick();
        }
        this.measurementUI.setMeasureToolsActive(false);
    }

    /**
     * Has an effect only when some tool has been chosen; otherwise there is no current tool to
     * switch.
     */
    public void setCurrentMeasurementToolActive(boolean enable) {
        if (measurementUI.isAnyToolActive()) {
            measurementUI.setCurrentToolActive(enable);
        }
    }

    /**
     * Choosing a tool clears the editor selection and enters SELECTION mode. navigationModeChanged
     * then activates that tool. Deselecting a tool (active false) leaves the navigation mode as it
     * is.
     */
    @Override
    public void measurementToolSelected(boolean active) {
        if (active) {
            neoEditor.getSelection().clear();
            neoCameraHandler.setNavigationMode(NavigationMode.SELECTION);
        }
    }

    private void initNavigationElements() {
        initViewPointManagement();
        initNavigationControls();
        addNavigationOtherTools();
    }

    /**
     * When a viewpoint transition ends, the input manager's tool distance is set in one of two
     * ways. For a SYSTEM viewpoint that has not moved, it is the distance from the origin to the
     * viewpoint position, so a viewpoint at (3, 4, 0) gives 5. In every other case the input
     * manager recomputes it.
     */
    private void initViewPointManagement() {

        simpleViewPointHandler = new SimpleViewPointHandler(
                neoEditor.getTrainingViewer().getView(),
                neoEditor.getTrainingViewer().getNavigationTG());
        simpleViewPointHandler.getViewpointTransition().setFrameUpdateListener(ViewUtil.createFrameUpdateListener(
                () -> inputManager.setNavigationEnabled(false),
                () -> {
                    inputManager.setNavigationEnabled(true);
                    Viewpoint viewpoint = simpleViewPointHandler.getCurrentViewpoint();
                    if (viewpoint != null && viewpoint.type == Viewpoint.Type.SYSTEM && !viewpoint.hasMoved()) {
                        // Set distance to origo for unmoved system viewpoints
                        log.log(Level.FINE, "Viewpoint transition ended, SYSTEM viewpoint is at initial transform, set distance to origo, (viewpoint = {0}", viewpoint);
                        float distance = new Vec3(0, 0, 0).distance(viewpoint.transform.getTranslation());
                        inputManager.setDistanceFromTool(distance);
                    } else {
                        log.log(Level.FINE, "Viewpoint transition ended, set distance to closest pick result, (Viewpoint = {0}", viewpoint);
                        inputManager.updateDistance();
                    }
                }));
        // Gives the camera controller this handler for viewpoint changes, and subscribes the
        // manikin handler's go-to animation to them.
        neoCameraHandler.setViewpointHandler(this.simpleViewPointHandler);
        neoCameraHandler.addViewpointChangeListener(manikinsManager.getManikinHandler().getGoTo());
    }

    private void initNavigationControls()
    {
        // The pick button enters SELECTION. If rotate mode is on, the rotate button is also
        // clicked later on the Swing thread, so the two modes are not left on together.
        createViewerUI.getPickButton().addActionListener(
            event -> {
                neoCameraHandler.setNavigationMode(NavigationMode.SELECTION);
                if(inputManager.isRotateMode()){
                    neoEditor.getUI().click(neoEditor.getUI().createViewerUI.getRotateButton());
                }
            }
        );

        createViewerUI.getRotateButton().addRotateListener(inputManager);

        // Returns to whichever navigation mode the input manager last used, rather than to a fixed
        // mode.
        createViewerUI.getNavigationButton().addActionListener(
                event -> neoCameraHandler.setNavigationMode(inputManager.getLastUsedNavMode())
        );

        Canvas3D canvas = neoEditor.getTrainingViewer().getCanvas3D();
        BranchGroup behaviorRoot = neoEditor.getTrainingViewer().getRoot();
        TransformGroup navTrGroup = neoEditor.getTrainingViewer().getNavigationTG();

        // Straighten
        this.straighten = new J3DStraighten(
                neoEditor.getTrainingViewer().getView(),
                navTrGroup);
        this.straighten.addFrameUpdateListener(ViewUtil.createFrameUpdateListener(
                () -> inputManager.setNavigationEnabled(false),
                () -> inputManager.setNavigationEnabled(true)));

        // Create SeekAction and Seek
        this.seekAction = new SeekAction();
        this.seek = new J3DSeek(canvas, navTrGroup, behaviorRoot, this.seekDistance);
        this.seek.resetAfterUse(true);
        this.seekAction.addSeekListener(this.seek);
        this.seek.addSeekListener(this.seekAction);
        // When a seek finishes, navigation is re-enabled and the tool distance becomes
        // seekDistance, where the seek has placed the camera.
        this.seek.addFrameUpdateListener(ViewUtil.createFrameUpdateListener(
                () -> inputManager.setNavigationEnabled(false),
                () -> {
                    inputManager.setNavigationEnabled(true);
                    inputManager.setDistanceFromTool(seekDistance);
                }));
    }

    public void straightenCamera() {
        log.log(Level.FINE, "Straighten");
        this.straighten.straighten();
    }

    /**
     * The seek button calls this to toggle, based on the state the seek tool reports.
     */
    public void seek() {
        log.log(Level.FINE, "Seek");
        if (!this.seek.getSeekState()) {
            seek_();
        } else {
            cancelSeek();
        }
    }

    /**
     * Measurement tools are deselected before seeking begins. The seek is started through the
     * action, which forwards the state to the seek tool.
     */
    public void seek_() {
        deselectAllMeasurementTools();
        this.seekAction.setSeekState(true);
    }

    /**
     * The seek tool's state is set to false directly, and the tool reports the change back to the
     * action.
     */
    private void cancelSeek() {
        if (this.seekAction != null) {
            log.log(Level.FINE, "Cancel Seek");
            this.seek.setSeekState(false);
        }
    }

    /**
     * Pan view to center on the passed in object.
     *
     * @param object the object to pan to.
     */
    public void panToSelection(NeoObject object) {
        // The double returned by centerView is narrowed to float and becomes the input manager's
        // tool distance, so later navigation works relative to the centred object.
        float distance = (float)viewUtil.getFitToView().centerView(object.getBoundingBoxLocal(), object.getWorldTransform(), new Mat4());
        inputManager.setDistanceFromTool(distance);
    }

    /**
     * Zoom view to fit view on the passed in object.
     *
     * @param object the object to zoom to.
     */
    public void zoomToSelection(NeoObject object) {
        // Same flow as panToSelection, but uses fitView, which also changes the distance so the
        // object's local bounding box fits the view.
        float distance = (float)viewUtil.getFitToView().fitView(object.getBoundingBoxLocal(), object.getWorldTransform(), new Mat4());
        inputManager.setDistanceFromTool(distance);
    }

    /**
     * Align view to the object
     *
     * @param object the object to align with.
     */
    public void alignWithSelection(NeoObject object) {
        // Uses only the simulation object's world transform and not its bounds. The returned
        // distance then becomes the tool distance.
        float distance = (float)viewUtil.getAlignToSelection().alignToSelection(object.getSimulationObject().getTransform().getWorldTransform(), new Mat4());
        inputManager.setDistanceFromTool(distance);
    }

    private void addNavigationOtherTools() {
        //Create a grid geometry.
        float distanceBetweenLines;
        // The cell distance comes from user preferences. Any exception, such as a missing value or
        // a number that cannot be parsed, falls back to 0.1.
        try {
            distanceBetweenLines = Float.parseFloat(UserPreferences.getPrefs().getProperty("create.grid.cellDistance"));
        } catch (Exception e) {
            distanceBetweenLines = 0.1f;
        }
        this.grid = new Grid(80, 80, distanceBetweenLines, 0.01f, false);
        // Excluded from picking, so clicks and measurements never hit the grid. Its visibility
        // follows the showGrid preference.
        this.grid.setPickable(false);
        this.grid.setVisible(UserPreferences.getPrefs().getBooleanProperty("create.showGrid"));

        Color gridColor = UserPreferences.getPrefs().getColourProperty("create.grid.color", Color.BLACK);
        // getColorComponents(null) returns RGB floats from 0 to 1; for the default Color.BLACK
        // that gives (0, 0, 0).
        Color3f gridColor3f = new Color3f(gridColor.getColorComponents(null));
        this.grid.setGridColor(gridColor3f.x, gridColor3f.y, gridColor3f.z);
        // In Java 3D only a BranchGroup can be attached to a live scene graph, which is why the
        // grid is wrapped before it is added to the viewer root.
        BranchGroup gridWrapper = new BranchGroup();
        gridWrapper.addChild(this.grid);
        neoEditor.getTrainingViewer().getRoot().addChild(gridWrapper);

        // Create GridAction
        this.gridAction = new GridAction(grid);
    }

    /**
     * Defers the click to the Swing event thread, so the button's listeners run there even when
     * this is called from another thread.
     */
    public void click(AbstractButton button) {
        SwingUtilities.invokeLater(() -> {
            button.doClick();
        });
    }


    /**
     * Replaces the panel's layout with BorderLayout and places the whole viewer UI in its centre.
     */
    public void addTo(JComponent panel) {
        panel.setLayout(new BorderLayout());
        panel.add(createViewerUI.getPanel(), BorderLayout.CENTER);
    }

    private GoToVisualisation getGoToVis() {
        // Created lazily on first use and kept across resets, so only one viewpoint change listener
        // is added to the camera handler.
        if (goToVisualisation == null) {
            this.goToVisualisation = createGoToVisualisation();
        }
        return this.goToVisualisation;
    }


    /**
     * Switching to any tab other than the measurement toolbar deselects all measurement tools.
     * Choosing the measurement toolbar tab aborts manikin activities instead.
     */
    private class MyChangeListener implements ChangeListener {
        @Override
        public void stateChanged(ChangeEvent e) {
            if (e.getSource() == createViewerUI.getToolsTabbedPane()) {
                if (createViewerUI.getToolsTabbedPane().getSelectedComponent() != measurementUI.getToolBar()) {
                    deselectAllMeasurementTools();
                } else if (createViewerUI.getToolsTabbedPane().getSelectedComponent() != manikinToolbar) {
                    abortManikinActivities();
                }
            }
        }
    }

    /**
     * The identity check makes a repeated call with the same rule and result do nothing, so the
     * go-to animation does not restart. The new rule is always marked active. The camera moves
     * only when the result is visualisable and the goToSelection preference is on; manikin walking
     * is aborted first.
     */
    public void setSelectedRule(Rule selectedRule, RuleResult selectedRuleResult) {
        if (this.selectedRule == selectedRule && this.selectedRuleResult == selectedRuleResult) return;
        this.selectedRule = selectedRule;
        this.selectedRule.active.set(true);
        this.selectedRuleResult = selectedRuleResult;
        if (selectedRuleResult != null
                && selectedRuleResult.isVisualisable()
                && UserPreferences.getPrefs().getBooleanProperty("create.rules.goToSelection")) {
            abortManikinActivities();
            getGoToVis().goTo(selectedRuleResult);
        }
    }

    /**
     * Clears both rule fields and returns the camera to SELECTION mode.
     */
    public void resetSelectedRule() {
        selectedRule = null;
        selectedRuleResult = null;
        neoCameraHandler.setNavigationMode(NavigationMode.SELECTION);
    }

    public Rule getSelectedRule() {
        return selectedRule;
    }

    /**
     * The manikin toolbar is enabled only when the viewer's manikin configuration string is
     * non-null and non-empty, whatever enable says. The measurement UI, viewer controls and input
     * manager follow enable.
     */
    public void setEnabled(boolean enable) {
        String manikins = neoEditor.neoViewer.getManikinConfigString();
        boolean hasManikins = manikins != null && !manikins.isEmpty();
        manikinToolbar.setManikinToolbarEnabled(hasManikins );

        measurementUI.setEnabled(enable);
        createViewerUI.setEnabled(enable);
        inputManager.setEnable(enable);
    }

    /**
     * Gives the transform tree the new model, then rebuilds the room configurator tree from the
     * world.
     */
    public void update(TransformTreeModel model, NeoWorld neoWorld) {
        this.sceneExplorer.transformTreePanel.setModel(model);
        updateRoomConfigurator(neoWorld);
    }

    /**
     * Builds a name-to-scene-node table for the room configurator. Hashtable rejects null keys and
     * values, so every name and node put here must be non-null. A later entry with the same name
     * replaces an earlier one. With several rooms, the last room found supplies the tree root.
     */
    private void updateRoomConfigurator(NeoWorld world) {
        Hashtable t = new Hashtable();
        BranchGroup bg = null;
        String rootName = null;

        for (NeoObject o : world.getAllObjects()) {
            if (o.getComponent(RoomComponent.class) != null) { // it's a room
                rootName = ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Room");
                bg = o.getSimulationObject().getTransform().getRoot();
                Model model = o.getComponent(Model.class);
                // A room's model supplies its named-object map. Without a model, the room's own
                // name is mapped to the parent of its content parent.
                if (model != null) {
                    t.putAll(model.namedObjects);
                } else {
                    // there is no model mapping
                    t.put(o.getSimulationObject().getName(), ((Object3D) o.getSimulationObject().getTransform().getRoot()).getContentParent().getParent());
                }
            }

            if (o.getComponent(WallGroupComponent.class) != null) { // it's a wallgroup
                // Only visible wall groups are listed. Each POSurface child gets two entries: the
                // "(+ Content)" key maps to the parent of its content parent, and the "(Only)" key
                // maps to the content parent itself. For example, a child named Wall1 produces two
                // keys built from Wall1 plus the localised words.
                if (o.getSimulationObject().getTransform().visible.get()) {
                    t.put(o.getSimulationObject().getTransform().name.get(), ((Object3D) o.getSimulationObject().getTransform().getRoot()).getContentParent().getParent());
                    o.getSimulationObject().getTransform().getChildObjects().stream().filter(
                            e -> e.getComponent(LTParametricComponent.class) != null
                                    && e.getComponent(LTParametricComponent.class).getParametricObject() instanceof POSurface).forEach(e -> {
                        t.put(e.getTransform().name.get() + " (+ " + NeoViewerI18N.get("Content") + ")", ((Object3D) e.getTransform().getRoot()).getContentParent().getParent());
                        t.put(e.getTransform().name.get() + " (" + NeoViewerI18N.get("Only") + ")", ((Object3D) e.getTransform().getRoot()).getContentParent());
                    });
                }
            }
        }

        // The configurator window takes the editor frame's icon before its tree is replaced.
        createViewerUI.getRoomConfigurator().setIconImage(neoEditor.getFrame().getIconImage());
        createViewerUI.getRoomConfigurator().updateTree(t, bg, rootName);
    }

    /**
     * Viewpoints are rebuilt from the current world before destroy clears manikins, measurements
     * and rule state; rotate is also switched off.
     */
    public void reset() {
        resetViewTypeManagement();
        createViewerUI.getRotateButton().setSelected(false);
        destroy();
    }

    /**
     * Clears manikins from both the toolbar and the manager, including read-only ones. It also
     * empties the inspector, tree and measurements and drops the rule selection. Listeners and
     * Java 3D objects built in initComponents are kept.
     */
    public void destroy() {
        manikinToolbar.removeAllManikins();
        manikinsManager.deleteAllManikins();
        manikinsManager.getManikinHandler().clearReadOnlyManikins();
        sceneExplorer.objectInspector.inspect(null, null);
        sceneExplorer.transformTreePanel.setModel(null);
        measurementUI.removeAll();
        selectedRule = null;
        selectedRuleResult = null;
        inputManager.clear();
    }


    /**
     * Does nothing without a world. Otherwise the bounding box of the scene graph root drives
     * generated viewpoints, and all existing viewpoints are cleared before new ones are built.
     */
    private void resetViewTypeManagement() {
        if (neoEditor.getWorld() == null) return;
        BBox world = new BBox(BoundingBoxHelper.getBoundingBox(neoEditor.getWorld().getSystem(SceneGraphSystem.class).getRootBG()));
        log.log(Level.FINE, "Initialize Viewpoints");
        this.simpleViewPointHandler.clearAllViewpoints();

        // Initialize one viewpoint for each default view type.
        ArrayList<Viewpoint> viewpoints = new ArrayList<>();
        List<Viewpoint> customViewpoints = new ArrayList<>();

        // Add predefined viewpoints
        List<String> remainingDefaultVPs = new ArrayList<>();
        // Copied into an ArrayList because filterToSystemViewpoints removes matched names, and the
        // fixed-size list from Arrays.asList would throw on remove.
        remainingDefaultVPs.addAll(Arrays.asList(ViewpointGenerator.getDefaultViewpointNames()));

        ViewpointGenerator vpGen = new ViewpointGenerator(neoEditor.getTrainingViewer().getView(), neoEditor.getTrainingViewer().getNavigationTG(), world);
        Hashtable<String, org.jogamp.java3d.Transform3D> predefinedViewpointTable = vpGen.getPredefinedViewpoints();

        // get all viewpoints from the source world
        List<NeoObject> systemViewpoints = new ArrayList<>();
        // Collects every world object whose parametric object is a POViewpoint; objects without
        // that component are skipped.
        neoEditor.getNeoWorld().getAllObjects().stream().filter(o -> o.getComponent(LTParametricComponent.class) != null && o.getComponent(LTParametricComponent.class).getParametricObject() instanceof POViewpoint).forEach(systemViewpoints::add);

        // filter system viewpoints
        filterToSystemViewpoints(systemViewpoints, remainingDefaultVPs).forEach(vp -> {
            POViewpoint pov = (POViewpoint) vp.getComponent(LTParametricComponent.class).getParametricObject();
            viewpoints.add(new Viewpoint(vp.getSimulationObject().getName(), Viewpoint.Type.SYSTEM, ViewpointGenerator.getPredefinedViewpointTransform(vp.getSimulationObject().getName(), predefinedViewpointTable)));
            systemViewpoints.remove(vp);
        });

        // Set transforms for custom viewpoints
        systemViewpoints.forEach(vp -> {
            POViewpoint pov = (POViewpoint) vp.getComponent(LTParametricComponent.class).getParametricObject();
            Mat4 transform = pov.getViewTransform();
            transform.setTranslation_(vp.getSimulationObject().getTransform().localTranslation.get());
            customViewpoints.add(new Viewpoint(vp.getSimulationObject().getName(), Viewpoint.Type.CUSTOM, transform));
        });

        // add default viewpoints for types not defined as POViewpoints in the source world
        if (!remainingDefaultVPs.isEmpty()) {
            remainingDefaultVPs.forEach(vpName ->
            {
                log.log(Level.FINER, "Create default viewpoint for {0}", vpName);
                viewpoints.add(ViewpointGenerator.getPredefinedViewpoint(vpName, predefinedViewpointTable));
            });
        }

        // Reset all viewpoints, start and current.
        this.simpleViewPointHandler.resetAllViewpoints();
        this.simpleViewPointHandler.setDefaultViewpoints(viewpoints);
        customViewpoints.forEach(simpleViewPointHandler::addCustomViewpoint);

        // Set explore view as current view.
        this.neoCameraHandler.setViewpoint(ViewType.EXPLORE);
    }

    /**
     * Filter predefined viewpoints from custom viewpoints
     * @param systemViewpoints all viewpoints for the world
     * @param vpNames names of the system viewpoints to set; found names are removed
     * @return filtered predefined viewpoints
     */
    private List<NeoObject> filterToSystemViewpoints(List<NeoObject> systemViewpoints, List<String> vpNames){
        log.log(Level.FINE, "Filter to system Viewpoints");
        ArrayList<NeoObject> predef = new ArrayList<>();
        systemViewpoints.stream().filter(o -> o.getComponent(LTParametricComponent.class) != null && o.getComponent(LTParametricComponent.class).getParametricObject() instanceof POViewpoint).forEach(vp -> {
            Optional<String> defaultViewpointOpt = vpNames.stream().filter(vpName -> vp.getSimulationObject().getName().equals(vpName)).findFirst();
            if (defaultViewpointOpt.isPresent()) {
                log.log(Level.FINER, "Set initial viewpoint transform for {0}", vp.getSimulationObject());
                predef.add(vp);
                vpNames.remove(defaultViewpointOpt.get());
            }
        });

        return predef;
    }
//======================================================================================================================
//      Getters & Setters
//======================================================================================================================
    public GridAction getGridAction() { return gridAction; }

    public Grid getGrid() { return grid; }


//======================================================================================================================
//      Other
//======================================================================================================================

    public GoToVisualisation createGoToVisualisation(){
        GoToVisualisation goToVis = new GoToVisualisation(
                neoEditor.neoViewer.getViewTransformGroup(),
                neoEditor.getTrainingViewer().getView(),
                inputManager,
                inputManager);
        goToVis.addFrameUpdateListener(ViewUtil.createFrameUpdateListener(
                () -> inputManager.setNavigationEnabled(false),
                () -> inputManager.setNavigationEnabled(true)));
        neoCameraHandler.addViewpointChangeListener(goToVis);
        return goToVis;
    }


    /**
     * In WALK mode, manikin view is left by clicking its button off if it is on; otherwise the
     * input manager resumes its previous mode. Any manikin creation in progress is aborted in
     * every case.
     */
    public void abortManikinActivities() {
        if (inputManager.getMode() == NavigationMode.WALK) {
            if(manikinToolbar.getManikinViewButton().isSelected()){
                manikinToolbar.getManikinViewButton().doClick();
            } else
                inputManager.resumePreviousMode();
        }
        manikinsManager.abortManikinCreation();
    }


    /**
     * Cancels any running seek and clears the editor selection. Measurement tools and the
     * navigation mode are left as they are.
     */
    public void abortAction(){
        log.log(Level.FINE, "Abort");
        cancelSeek();
        neoEditor.getSelection().clear();

    }
}
