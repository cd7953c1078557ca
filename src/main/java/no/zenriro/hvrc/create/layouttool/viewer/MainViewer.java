/*
 * Runs the layout tool's Java 3D view: it adds a world branch under the viewer's root, wires the
 * input, scene, viewpoint, annotation and camera-tool helpers to one SceneController and
 * SceneModel, and turns model property events into scene-graph and Swing updates. The constructor
 * must run first, then initComponents to build the Swing UI, then postFinishInit once the panel
 * sits inside a JFrame; scene events assume that UI already exists. modelPropertyChange dispatches
 * by property name to scene loading, viewpoint setup, bounds recalculation and camera tools.
 * lastUsedBBox holds the current scene bounds, which drive clip planes and system viewpoint
 * placement.
 */
package no.zenriro.hvrc.create.layouttool.viewer;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.dnd.DropTarget;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import no.zenriro.hvrc.create.core.application.mvc.AbstractView;
import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.create.layouttool.LayoutToolI18N;
import no.zenriro.hvrc.create.layouttool.annotations.AnnotationVisUser;
import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.SceneModel;
import no.zenriro.hvrc.create.layouttool.application.model.ModelComponent;
import no.zenriro.hvrc.create.layouttool.application.model.SelectionVisualisation;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.LTSceneHandler;
import no.zenriro.hvrc.create.layouttool.layout.input.InputHandler;
import no.zenriro.hvrc.create.layouttool.layout.input.ObjectPicker;
import no.zenriro.hvrc.create.layouttool.layout.io.LoadErrorListener;
import no.zenriro.hvrc.create.layouttool.layout.positioning.ObjectAligner;
import no.zenriro.hvrc.create.layouttool.layout.positioning.ObjectDistributor;
import no.zenriro.hvrc.create.layouttool.layout.positioning.ui.PositionObjectsUI;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.create.layouttool.layout.snapobjects.SnapBoxVisibilityHandler;
import no.zenriro.hvrc.create.layouttool.layout.snaptogrid.SnapToGrid;
import no.zenriro.hvrc.create.layouttool.layout.snaptogrid.SnapToGridComponent;
import no.zenriro.hvrc.create.layouttool.parametric.POHandler;
import no.zenriro.hvrc.create.layouttool.parametric.ParametricObjectComponent;
import no.zenriro.hvrc.create.layouttool.room.WallComponent;
import no.zenriro.hvrc.create.layouttool.room.WallGroupComponent;
import no.zenriro.hvrc.create.layouttool.ui.LayoutLoader;
import no.zenriro.hvrc.create.layouttool.undo.xml.Change;
import no.zenriro.hvrc.create.layouttool.undo.xml.UndoHandler;
import no.zenriro.hvrc.create.layouttool.viewer.viewmanagement.ViewpointComponent;
import no.zenriro.hvrc.create.layouttool.viewer.viewmanagement.ViewpointVisualiser;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POPlanView;
import no.zenriro.hvrc.create.util.parametric.neoparametric.lsd.LSDDisplay;
import no.zenriro.hvrc.create.util.parametric.neoparametric.lsd.LSDDisplayType;
import no.zenriro.hvrc.create.util.parametric.room.Hole;
import no.zenriro.hvrc.create.util.parametric.room.HoleType;
import no.zenriro.hvrc.create.util.parametric.room.Wall;
import no.zenriro.hvrc.create.util.parametric.room.WallType;
import no.zenriro.hvrc.create.util.viewer.CreateViewerInterface;
import no.zenriro.hvrc.create.util.viewer.SimpleCreateViewer;
import no.zenriro.hvrc.create.util.viewer.camera.CameraHandler;
import no.zenriro.hvrc.create.util.viewer.input.CreateInputManager;
import no.zenriro.hvrc.create.util.viewer.input.PickUser;
import no.zenriro.hvrc.create.util.viewer.loader.ModelLoaderListener;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools.OrbitCameraUpdater;
import no.zenriro.hvrc.create.util.viewer.picking.RotateListener;
import no.zenriro.hvrc.create.util.viewer.snapshot.ui.SnapshotHandler;
import no.zenriro.hvrc.create.util.viewer.ui.CreateCursorFactory;
import no.zenriro.hvrc.create.util.viewer.ui.CreateViewerUI;
import no.zenriro.hvrc.create.util.viewer.ui.CursorHandler;
import no.zenriro.hvrc.create.util.viewer.viewmanagement.ViewUtil;
import no.zenriro.hvrc.create.util.viewer.viewmanagement.Viewpoint;
import no.zenriro.hvrc.create.util.viewer.viewmanagement.aligntoselection.AlignToSelection;
import no.zenriro.hvrc.create.util.viewer.viewmanagement.ui.SimpleViewPointHandler;
import no.zenriro.hvrc.create.util.viewer.viewmanagement.ui.ViewpointGenerator;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.navigation.tools.fittoview.j3d.J3DFitToView;
import no.zenriro.hvrc.navigation.tools.seek.j3d.J3DSeek;
import no.zenriro.hvrc.navigation.tools.seek.ui.SeekAction;
import no.zenriro.hvrc.navigation.tools.straighten.j3d.J3DStraighten;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.type.PropertyType;
import no.zenriro.hvrc.utils.grid.Grid;
import no.zenriro.hvrc.utils.grid.ui.GridAction;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.boundingbox.BoundingBoxHelper;
import no.zenriro.hvrc.utils.j3d.hud.ViewTracker;
import no.zenriro.hvrc.vred.tools.compass.Compass;
import no.zenriro.hvrc.vreng.project.Archive;

import org.jogamp.java3d.BoundingBox;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Locale;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.View;
import org.jogamp.vecmath.Color3f;

/**
 * The main 3D Viewer display
 */
public final class MainViewer implements CreateViewerInterface, LoadErrorListener, AbstractView, LayoutLoader, RotateListener {

    private static final Logger log = Logger.getLogger(MainViewer.class.getName());

    // MVC
    private final SceneController sceneController;
    private final SceneModel sceneModel;

    // J3d basics
    private final SimpleCreateViewer simpleCreateViewer;
    private final Locale locale;
    private final Canvas3D canvas3D;
    private final View view;
    private final TransformGroup viewTG;
    private BranchGroup rootBG; // world part of scene graph

    // Handlers
    public final InputHandler inputHandler;
    /**
     * Stays null until initComponents runs, so getViewerPanel, addToolbar, postFinishInit and any
     * scene event that touches the UI must come after that call.
     */
    private CreateViewerUI createViewerUI;
    private LTSceneHandler sceneHandler;
    private CursorHandler cursorHandler;
    public SimpleViewPointHandler simpleViewPointHandler;

    // Views and visualizers
    private ViewUtil viewUtil;
    private AnnotationVisUser annotationVisualisation;

    // Scene data
    private BBox lastUsedBBox = null;
    /**
     * URL of the room model the room configurator tree was last built from; updateRoomConfigurator
     * compares against it, ignoring case, and skips the rebuild when it matches.
     */
    private String lastUsedRoomConfiguratorUrl = "";

    // Tools
    private J3DStraighten straighten;
    private SeekAction seekAction;
    private J3DSeek seek;
    /**
     * Used twice: as the distance J3DSeek stops from the picked point, and as the distance handed
     * to the input manager once a seek ends.
     */
    private final float seekDistance = 5.f;

    public MainViewer(SceneController sceneController, SceneModel sceneModel) {
        this.sceneController = sceneController;
        this.sceneModel = sceneModel;

        // Property types are registered before any other set-up, ahead of the loading and scene
        // handlers created below.
        registerClasses();

        simpleCreateViewer = new SimpleCreateViewer();

        locale = simpleCreateViewer.getLocale();
        canvas3D = simpleCreateViewer.getCanvas3D();
        viewTG = simpleCreateViewer.getViewTG();
        view = simpleCreateViewer.getView();

        // SET FOV
        double fovRad = Math.toRadians(Double.parseDouble(UserPreferences.getPrefs().getProperty("create.fov")));
        // The preference holds degrees and the view takes radians, so a stored 60 becomes about
        // 1.047; parseDouble throws on a null or non-numeric value, which makes the constructor
        // fail.
        setFieldOfView(fovRad);

        // rootBG must exist before InputHandler and AddToSceneFactory are built, because both
        // receive it as the branch they work in.
        constructWorld();

        sceneHandler = new LTSceneHandler(sceneController, sceneModel);
        inputHandler = new InputHandler(viewTG, canvas3D, view, rootBG, sceneModel, sceneController);
        // The preference is parsed strictly, so a missing or non-numeric value throws here;
        // setTravelSpeed scales it down by 200 before storing it in the fly tool.
        float travelSpeed = Float.parseFloat(UserPreferences.getPrefs().getProperty("create.travelSpeed"));
        setTravelSpeed(travelSpeed);

        // Registering both handlers as views lets the controller pass the same property events
        // that reach this class on to them.
        sceneController.addView(sceneHandler);
        sceneController.addView(inputHandler);

        // ==== Add to scene factory (convert from project to scene graph)
        AddToSceneFactory.initialize(rootBG, sceneModel.getModelDatabase());
        // Project objects are converted into children of rootBG, and load failures come back
        // through loaderError.
        AddToSceneFactory.addLoadErrorListener(this);

        // ==== Viewpoint related
        simpleViewPointHandler = new SimpleViewPointHandler(view, viewTG);
        // Runs when a viewpoint transition finishes: it tells the controller the transition ended,
        // then resets the distance the navigation tool orbits or moves around.
        simpleViewPointHandler.getViewpointTransition().setFrameUpdateListener(ViewUtil.createFrameUpdateListener(null, () -> {
            sceneController.setViewpointTransitionEnd();

            Viewpoint currentViewpoint = simpleViewPointHandler.getCurrentViewpoint();

            // An untouched SYSTEM viewpoint is measured straight to the origin, so a translation
            // of (3, 4, 0) gives a distance of 5; any other viewpoint, or one that has moved, asks
            // the input manager to re-pick the closest hit instead.
            if (currentViewpoint != null && currentViewpoint.type == Viewpoint.Type.SYSTEM && !currentViewpoint.hasMoved()) {
                log.log(Level.FINE, "Viewpoint transition ended, SYSTEM viewpoint is at initial transform, set distance to origo, (viewpoint = {0}", currentViewpoint);
                float distance = new Vec3(0, 0, 0).distance(currentViewpoint.transform.getTranslation());
                inputHandler.getInputManager().setDistanceFromTool(distance);
            } else {
                log.log(Level.FINE, "Viewpoint transition ended, set distance to closest pick result, (Viewpoint = {0}", currentViewpoint);
                inputHandler.getInputManager().updateDistance();
            }
        }));

        // ==== Annotations
        annotationVisualisation = new AnnotationVisUser(this);
        annotationVisualisation.setVisible(sceneModel.isShowAnnotations());

        // ==== J3DTools
        viewUtil = new ViewUtil(getView(), getViewTransformGroup());
        // Fit-to-view and align-to-selection transitions report their end to the controller, which
        // can then turn the navigation tools back on.
        viewUtil.getFitToView().addFrameUpdateListener(ViewUtil.createFrameUpdateListener(null, sceneController::setZoomEnd));
        viewUtil.getAlignToSelection().getViewpointTransition().setFrameUpdateListener(ViewUtil.createFrameUpdateListener(null, sceneController::setAlignEnd));
    }

    /**
     * Register property types
     */
    private void registerClasses() {
        // Each domain class is paired with the PropertyType that handles its properties; the pairs
        // are independent of the viewer state.
        PropertyType.register(Hole.class, new HoleType());
        PropertyType.register(Wall.class, new WallType());
        PropertyType.register(LSDDisplay.class, new LSDDisplayType());
    }

    /**
     * Create an empty world
     */
    private void constructWorld() {
        // ALLOW_CHILDREN_READ is set before the group goes live under the viewer root, because
        // capabilities cannot be changed on a live node.
        rootBG = SGUtils.createBranchGroup();
        rootBG.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
        simpleCreateViewer.getRootBG().addChild(rootBG);

        // Applies the model's current background setting right away, so the first frame already
        // uses the chosen colour.
        showBackground(sceneModel.isShowBackground());
    }

    private void showBackground(boolean show) {
        // When the background is off the colour falls back to white, so toggling it never loses
        // the stored colour in the model.
        Color3f color = new Color3f((show ? sceneModel.getBackgroundColor() : Color.white).getColorComponents(null));

        setBackgroundColor(color);
    }

    /**
     * Init UI components
     */
    public void initComponents() {

        // ==== Register dragndrop to sceneGraph
        try {
            // Drops on the 3D canvas go to the input handler's drag-and-drop listener; if set-up
            // throws, the stack trace is printed and the viewer runs without drag and drop.
            DropTarget dropTarget = new DropTarget();

            dropTarget.addDropTargetListener(inputHandler.getDragAndDrop());

            canvas3D.setDropTarget(dropTarget);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Input components are initialised before the UI panel is built around the canvas below.
        inputHandler.initComponents();

        // === Panel containing the toolbar and 3dviewer
        createViewerUI = new CreateViewerUI(canvas3D);

        // === Handle events from the rotate button
        createViewerUI.getRotateButton().addRotateListener((rotationMode) -> {
            // Pressing rotate always forces SELECTION mode first, so rotation only ever applies
            // while objects can be picked.
            sceneController.setNavigationModeChanged(CameraHandler.NavigationMode.SELECTION);
            sceneController.setRotationMode(rotationMode);
        });

        // Pick returns to SELECTION mode and clears rotation mode if it was on, leaving plain
        // selection.
        createViewerUI.getPickButton().addActionListener(e -> {
            sceneController.setNavigationModeChanged(CameraHandler.NavigationMode.SELECTION);

            if (sceneModel.isRotationMode()) {
                sceneController.setRotationMode(false);
            }
        });

        createViewerUI.getNavigationButton().addActionListener(e -> {
            // The navigation button restores whichever navigation mode the input manager used last
            // instead of a fixed mode.
            sceneController.setNavigationModeChanged(inputHandler.getInputManager().getLastUsedNavMode());
        });

        createViewerUI.getToolsTabbedPane().addChangeListener(e -> {
            JTabbedPane tabbedPane = (JTabbedPane) e.getSource();

            // The selected tab component is forwarded so the controller knows which toolbar is
            // active.
            sceneController.setToolbarSelectionChanged(tabbedPane.getSelectedComponent());
        });

        createViewerUI.getSeekButton().addActionListener(e -> sceneController.setSeek());

        // The UI stays disabled until newSceneLoaded enables it; clearScene disables it again.
        createViewerUI.setEnabled(false);

        cursorHandler = new CursorHandler(new CreateCursorFactory(), canvas3D);
        // Cursor changes requested by the input manager are applied to the canvas through this
        // handler.
        inputHandler.getInputManager().setCursorChangeListener(cursorHandler);

        canvas3D.requestFocus();
    }

    /**
     * Insert toolbar
     */
    public void addToolbar(JToolBar bar, String string) {
        // Inserts at index 0, so each newly added toolbar becomes the first tab; requires
        // initComponents to have run.
        createViewerUI.insertToolbarTab(string, null, bar, null, 0);
    }

    // ====================================== GETTERS ====================================

    public Canvas3D getCanvas3D() {
        return canvas3D;
    }

    public Locale getLocale() {
        return locale;
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public ViewTracker getViewTracker() {
        // The view tracker belongs to the input handler, not to this class.
        return inputHandler.viewTracker;
    }

    @Override
    public TransformGroup getViewTransformGroup() {
        return viewTG;
    }

    public BranchGroup getRootBG() {
        return rootBG;
    }

    public POHandler getPOHandler() {
        // InputHandler serves as the POHandler, so the same object handles input and parametric
        // objects.
        return inputHandler;
    }

    // ====================================== LTSCENEHANDLER ====================================

    @Override
    public void newLayoutWillBeOpened() {

    }

    @Override
    public void layoutOpened() {

    }

    @Override
    public void newProjectOpened() {

    }

    public TransformObject getSelection() {
        // May yield null; pan, zoom and align check for null and TEMPORARY objects before using
        // it.
        return sceneModel.getSelection().getSelectedObject();
    }

    void transformObjectSelected() {
        // Returns keyboard focus to the canvas after a selection so key navigation keeps working.
        canvas3D.requestFocus();
    }

    @Override
    public void layoutIsPublished(boolean publish) {

    }

    @Override
    public void modelLoaded() {

    }

    @Override
    public void loaderError(int reason) {
        // Only reason code 1 produces an error dialog, parented to the canvas window; other codes
        // are ignored here.
        if (reason == 1) {
            JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(canvas3D), LayoutToolI18N.getString("Could_not_load_file"), LayoutToolI18N.getString("Load_Error"), JOptionPane.ERROR_MESSAGE);
        }
    }

    private void newSceneLoaded() {
        // Called on NewSceneLoaded; prepares the freshly loaded scene (viewpoint visibility,
        // bounds, viewpoints, grid, snap boxes, wireframe, lights, wall groups) and only at the
        // end shows the scene and enables the UI.
        log.log(Level.FINE, "New Scene Loaded");

        // Hide or show Viewpoints
        AddToSceneFactory.getObjsWithComponent(ViewpointComponent.class).stream().forEach(viewpoint -> viewpoint.hide(!sceneModel.isShowViewpoints()));

        // Any grid left over from the previous scene is hidden before the grid is set up again
        // below.
        SnapToGrid.hide();

        TransformObject room = AddToSceneFactory.getRoomTO();

        // Scene bounds start from the room's content bounds; the room object is dereferenced
        // directly, so a scene without one would fail here.
        BBox allBounds = new BBox(BoundingBoxHelper.getBoundingBox(room.getTransform().getContent()));
        List<TransformObject> allTOs = AddToSceneFactory.getTransformObjectList();
        List<TransformObject> needToFixTOs = new ArrayList<>();

        // Plan-view parametric objects can lie outside the room, so their boxes are merged in;
        // other objects are not counted.
        boolean recalc = doWeNeedToRecalcBounds(allTOs, needToFixTOs);

        // Include plan view objects in the scene bounds
        if (recalc) {
            for (TransformObject to : needToFixTOs) {
                allBounds.combine(to.getBoundingBox());
            }
        }

        // Bounds are stored and clip planes updated before viewpoints are placed from the same
        // box.
        recalculateSceneBounds(allBounds);

        initializeViewpoints(allBounds);

        // The URL recorded for the previous scene is forgotten before the room tree is updated for
        // this one.
        lastUsedRoomConfiguratorUrl = "";
        updateRoomConfigurator();

        // Attach-and-detach of an empty branch graph on the locale.
        cleanUp();

        // The grid preferences are copied into the temporary grid component; without a global grid
        // object this step is skipped.
        TransformObject temp = SnapToGrid.getObjectForGlobalComponent();
        if (temp != null) {
            float distance;
            try {
                // A missing or unparsable cell distance falls back to 0.1 instead of aborting the
                // scene load.
                distance = Float.parseFloat(UserPreferences.getPrefs().getProperty("create.grid.cellDistance"));
            } catch (Exception ex) {
                distance = .1f;
            }

            SnapToGridComponent component = SnapToGridComponent.getType(temp, SnapToGridComponent.SnapObjType.TEMPORARY);
            if (component != null) {
                component.gridCellDistance.set(distance);

                Color color = UserPreferences.getPrefs().getColourProperty("create.grid.color");
                // Black is used when no grid colour preference is stored.
                component.gridColor.set(color != null ? color : java.awt.Color.BLACK);
            }
        }

        if (sceneModel.isShowGrid()) {
            // The grid is only attached to the room when the model says it should be shown.
            SnapToGrid.showGlobalComponentOnObject(AddToSceneFactory.getRoomTO(), true);
        }

        // Snap boxes, wireframe and indoor lights follow the stored model flags so a new scene
        // matches the current toggles.
        SnapBoxVisibilityHandler.setSnapBoxesVisible(AddToSceneFactory.getRoomTO(), sceneModel.isShowSnapBox());
        LTSceneHandler.setWireframe(AddToSceneFactory.getRoomTO(), sceneModel.isWireframe(), sceneModel.getPolygonAttributesStore());

        AddToSceneFactory.setLightsEnabled(sceneModel.isIndoorLighting());

        List<TransformObject> wallgroupTOs = AddToSceneFactory.getObjsWithComponent(WallGroupComponent.class);

        // For each wall group, every wall's last stored XML change is re-applied in the group's
        // sorted order before the group is rebuilt, so later walls see earlier ones already
        // updated.
        for (TransformObject to : wallgroupTOs) {
            WallGroupComponent component = to.getComponent(WallGroupComponent.class);

            //Apply changes to the correct order
            for (WallComponent wc : component.getSortedList()) {
                UndoHandler.applyChanges(wc.getTransformObject().getLastXMLChange());
            }

            component.updateWallGroup();
        }

        // Visibility and UI enabling come last so the user never sees or edits a half-prepared
        // scene.
        AddToSceneFactory.setSceneVisibility(true);
        createViewerUI.setEnabled(true);
    }

    private void recalculateSceneBounds(BBox allBounds) {
        log.log(Level.FINER, "Recalculate scene bounds ({0})", allBounds);

        // Kept for updateRoomChanges, which compares later room sizes against it; clearScene sets
        // it back to null.
        lastUsedBBox = allBounds;

        // Clip planes are fitted to the bounds so the whole scene stays between near and far
        // planes.
        simpleCreateViewer.updateClipPlanes(allBounds);
    }

    private void initializeViewpoints(BBox bounds) {
        log.log(Level.FINER, "Initialize viewpoints ({0})", bounds);

        // All viewpoints are rebuilt from scratch for each new scene.
        simpleViewPointHandler.clearAllViewpoints();

        // Viewpoints to set as active viewpoints
        ArrayList<Viewpoint> viewpoints = new ArrayList<>();

        // User created viewpoints to set
        List<Viewpoint> userViewpoints = new ArrayList<>();

        // Create a list of all possible system viewpoints
        List<String> allPossibleSystemViewpointNames = new ArrayList<>();
        // Each name is removed once a scene object claims it; whatever is left gets a generated
        // default viewpoint.
        allPossibleSystemViewpointNames.addAll(Arrays.asList(ViewpointGenerator.getDefaultViewpointNames()));

        // Create the predefined viewpoints
        ViewpointGenerator viewpointGenerator = new ViewpointGenerator(view, viewTG, bounds);
        // Default transforms are computed from the scene bounds, so they change whenever the
        // bounds do.
        Hashtable<String, Transform3D> predefinedViewpoints = viewpointGenerator.getPredefinedViewpoints();

        // Get all viewpoint objects in scene
        List<TransformObject> allViewpointTOs = AddToSceneFactory.getObjsWithComponent(ViewpointComponent.class);

        // Initialize system viewpoints
        List<ViewpointComponent> usedSystemViewpoints = initializeSystemViewpoints(allViewpointTOs, allPossibleSystemViewpointNames, predefinedViewpoints, false);
        // Matched system viewpoints become defaults and drop out of the scene list so they are not
        // also added as custom ones.
        usedSystemViewpoints.forEach(vpc -> {
            viewpoints.add(vpc.getViewpoint());
            allViewpointTOs.remove(vpc.getTransformObject());
        });

        // If any remaining viewpoints with name that is a system viewpoint name, change it to a custom viewpoint
        allViewpointTOs.stream().filter(to -> to.getComponent(ViewpointComponent.class).type.get().equals(Viewpoint.Type.SYSTEM)).forEach(to -> {
            // A SYSTEM viewpoint whose name was already claimed, such as a second object with the
            // same default name, is turned into CUSTOM and its stored XML change is refreshed so
            // undo data matches the new type.
            to.getComponent(ViewpointComponent.class).type.set(Viewpoint.Type.CUSTOM);

            to.setLastXMLChange(UndoHandler.getXMLChange(to));
        });

        // Get all custom viewpoints left (to be used)
        allViewpointTOs.forEach(vpTO -> userViewpoints.add(vpTO.getComponent(ViewpointComponent.class).getViewpoint()));

        // Create default viewpoints if needed (they are still in the allPossibleSystemViewpointNames list)
        if (!allPossibleSystemViewpointNames.isEmpty()) {
            // Names still unclaimed get freshly generated viewpoints; with three default names and
            // one matching scene object, two are generated here.
            allPossibleSystemViewpointNames.forEach(name -> {
                log.log(Level.FINER, "Create default viewpoint for {0}", name);

                viewpoints.add(ViewpointGenerator.getPredefinedViewpoint(name, predefinedViewpoints));
            });
        }

        // Add default viewpoints
        simpleViewPointHandler.resetAllViewpoints();
        // Defaults are set first and custom viewpoints added after, on a handler that was just
        // reset.
        simpleViewPointHandler.setDefaultViewpoints(viewpoints);
        userViewpoints.forEach(simpleViewPointHandler::addCustomViewpoint);
    }

    /**
     * Initializes system viewpoints found in the Viewpoint transformobject list based on the allPossibleSystemViewpointNames list.
     *
     * @param allViewpointTOs                   - The viewpoint transformobject list
     * @param allPossibleSystemViewpointNames   - All possible system viewpoint names
     * @param predefinedViewpoints              - Predefined viewpoints
     * @param recalculate                       - Reset the found viewpoints to their initial transform
     * @return The list of the system viewpoint components found
     */
    private List<ViewpointComponent> initializeSystemViewpoints(List<TransformObject> allViewpointTOs, List<String> allPossibleSystemViewpointNames, Hashtable<String, Transform3D> predefinedViewpoints, boolean recalculate) {
        // Match is by viewpoint name only, not by type; the first scene object holding a default
        // name claims it and later objects with the same name are left unmatched.
        ArrayList<ViewpointComponent> systemViewpoints = new ArrayList<>();

        allViewpointTOs.stream().filter(to -> to.hasComponent(ViewpointComponent.class)).forEach(to -> {
            ViewpointComponent component = to.getComponent(ViewpointComponent.class);

            Optional<String> optionalSystemViewpoint = allPossibleSystemViewpointNames.stream().filter(name -> component.getViewpoint().getName().equals(name)).findFirst();

            // If a system viewpoint, set the transform
            if (optionalSystemViewpoint.isPresent()) {
                Viewpoint viewpoint = component.getViewpoint();

                // Get the initial transform of this system viewpoint
                log.log(Level.FINER, "Set initial viewpoint transform for {0}", viewpoint);
                // The initial transform always comes from the bounds-based defaults, but the
                // current transform is kept unless recalculate is set.
                viewpoint.setInitialTransform(ViewpointGenerator.getPredefinedViewpointTransform(optionalSystemViewpoint.get(), predefinedViewpoints));

                // Set viewpoint to initial position
                if (recalculate) {
                    // With recalculate, a viewpoint the user moved jumps back to the new default;
                    // updateSystemViewpoints uses this after a large room change.
                    viewpoint.reset();
                }

                component.setViewpoint(viewpoint);

                // The claimed name is then taken out of the shared name list, which both prevents
                // duplicates and tells the caller which defaults still need generating.
                systemViewpoints.add(component);

                // Keep track of the used viewpoint names
                allPossibleSystemViewpointNames.remove(optionalSystemViewpoint.get());
            }
        });

        return systemViewpoints;
    }

    /**
     * Re-places system viewpoints for new bounds and resets them to their new initial transforms;
     * custom viewpoints are left alone.
     */
    void updateSystemViewpoints(BBox bounds) {
        log.log(Level.FINER, "Update system viewpoints ({0})", bounds);

        // Create a list of all possible system viewpoints
        List<String> allPossibleSystemViewpointNames = new ArrayList<>();
        allPossibleSystemViewpointNames.addAll(Arrays.asList(ViewpointGenerator.getDefaultViewpointNames()));

        // Create the predefined viewpoints
        ViewpointGenerator viewpointGenerator = new ViewpointGenerator(view, viewTG, bounds);

        // Initialize system viewpoints
        Hashtable<String, Transform3D> predefinedViewpoints = viewpointGenerator.getPredefinedViewpoints();
        initializeSystemViewpoints(AddToSceneFactory.getObjsWithComponent(ViewpointComponent.class), allPossibleSystemViewpointNames, predefinedViewpoints, true);

        // Re-activating the current viewpoint applies any transform that was just reset, so the
        // camera follows the new default.
        simpleViewPointHandler.setActiveViewpoint(simpleViewPointHandler.getCurrentViewpoint());
    }

    // ====================================== LEFT TOOL BAR ============================================

    private void updateRoomConfigurator() {
        // Copies the main window's icon to the room configurator; the canvas must be inside a
        // JFrame for this cast.
        createViewerUI.getRoomConfigurator().setIconImage(((JFrame) SwingUtilities.getWindowAncestor(canvas3D)).getIconImage());

        TransformObject room = AddToSceneFactory.getRoomTO();

        if (room != null) {
            ModelComponent modelComponent = room.getComponent(ModelComponent.class);

            if (modelComponent != null) {
                // The tree is rebuilt only when the room model's URL changed, since building it
                // walks every named object.
                if (!lastUsedRoomConfiguratorUrl.equalsIgnoreCase(modelComponent.url.get())) {
                    // A new Hashtable is passed so the configurator gets its own map instead of
                    // the component's namedObjects collection.
                    createViewerUI.getRoomConfigurator().updateTree(new Hashtable<>(modelComponent.namedObjects), modelComponent.getModelRoot(), LayoutToolI18N.getString("Room"));
                    lastUsedRoomConfiguratorUrl = modelComponent.url.get();
                }
            } else {
                // A room without a model component clears the tree and the recorded URL.
                createViewerUI.getRoomConfigurator().updateTree(null, null, null);
                lastUsedRoomConfiguratorUrl = "";
            }
        }
    }

    // ======================================================================================

    public void postFinishInit() {
        createViewerUI.postFinishInit();
        // The scene handler's dialogs are owned by the frame around the viewer panel, which must
        // be a JFrame by this point.
        sceneHandler.setOwner((JFrame) SwingUtilities.getWindowAncestor(getViewerPanel()));
    }

    /**
     * Perform various cleanups on the model viewer
     */
    private void cleanUp() {
        if (locale != null) {
            BranchGroup bg = new BranchGroup();

            // ALLOW_DETACH must be set before the branch is added, or removeBranchGraph on the
            // live group throws a capability error.
            bg.setCapability(BranchGroup.ALLOW_DETACH);

            locale.addBranchGraph(bg);
            locale.removeBranchGraph(bg);
        }
    }

    /**
     * Received property change
     *
     * @param evt
     */
    @Override
    public void modelPropertyChange(PropertyChangeEvent evt) {
        // =============== Property changes =============
        // PRE == before transition starts
        // POST == when transition has ended

        if (evt.getPropertyName().equals("AbortAction")) {
            // AbortAction is checked separately from the chain below, so it cancels a running seek
            // whatever else the event triggers.
            cancelSeek();
        }

        if (evt.getPropertyName().equals("ClearScene")) {
            clearScene();
        } else if (evt.getPropertyName().equals("NewSceneLoaded")) {
            newSceneLoaded();
        } else if (evt.getPropertyName().equals("RotationMode")) {

            // The value is parsed via toString, so a Boolean or a "true"/"false" string both work.
            boolean rotate = Boolean.parseBoolean(evt.getNewValue().toString());

            inputHandler.setRotationMode(rotate);

            // Button state is changed on the Swing event thread.
            SwingUtilities.invokeLater(() -> createViewerUI.getRotateButton().setSelected(rotate));

        } else if (evt.getPropertyName().equals("NavigationModeChanged")) {
            log.log(Level.FINE, "Navigation mode changed from {0} to {1}", new Object[]{evt.getOldValue(), evt.getNewValue()});

            // The input manager switches mode first; translation is enabled only in SELECTION
            // mode.
            inputHandler.getInputManager().navigationModeChanged((CameraHandler.NavigationMode) evt.getNewValue());

            boolean selection = CameraHandler.NavigationMode.SELECTION.equals(evt.getNewValue());
            inputHandler.setTranslationMode(selection);

            // Walk mode disables the whole viewer UI, and the rotate button is only enabled in
            // SELECTION mode outside walk.
            boolean walkmode = evt.getNewValue().equals(CameraHandler.NavigationMode.WALK);

            SwingUtilities.invokeLater(() -> {
                createViewerUI.setEnabled(!walkmode);

                // Enable/disable the rotate button
                createViewerUI.getRotateButton().setEnabled(selection && !walkmode);

                // Update the button graphics
                if (selection) {
                    createViewerUI.getPickButton().setSelected(true);
                } else {
                    createViewerUI.getNavigationButton().setSelected(true);

                    // Outside SELECTION the navigation button is selected and its graphic updated
                    // to the new mode.
                    createViewerUI.updateNavigationButton((CameraHandler.NavigationMode) evt.getNewValue());
                }

                // The rotate button shows selected only when both SELECTION mode and the model's
                // rotation flag hold.
                createViewerUI.getRotateButton().setSelected(selection && sceneModel.isRotationMode());
            });

        } else if (evt.getPropertyName().equals("ObjectSelected")) {

            transformObjectSelected();

        } else if (evt.getPropertyName().equals("ShowSnapBox")) {

            // Unlike scene loading, this call takes only the visibility flag, not the room object.
            SnapBoxVisibilityHandler.setSnapBoxesVisible(Boolean.parseBoolean(evt.getNewValue().toString()));

        } else if (evt.getPropertyName().equals("AlignObjects")
                || evt.getPropertyName().equals("DistributeObjects")) {

            SwingUtilities.invokeLater(() -> {
                // A new align/distribute dialog is built each time, parented to the canvas window;
                // panel 1 opens for AlignObjects and 2 for DistributeObjects.
                PositionObjectsUI cds = new PositionObjectsUI((JFrame) SwingUtilities.getWindowAncestor(canvas3D), sceneController, sceneModel);
                ObjectAligner alignObjects = new ObjectAligner();
                ObjectDistributor distributeObjects = new ObjectDistributor();

                cds.getDistributeObjectsPanel().setDistributeListener(distributeObjects);
                cds.getAlignObjectsPanel().setAlignmentListener(alignObjects);

                cds.showDialog(evt.getPropertyName().equals("AlignObjects") ? 1 : 2);
            });

        } else if (evt.getPropertyName().equals("ShowGrid")) {
            // The new value is cast to Boolean, so the event must carry a Boolean; hiding also
            // clears any grid left showing.
            Boolean show = (Boolean) evt.getNewValue();

            SnapToGrid.showGlobalComponentOnObject(AddToSceneFactory.getRoomTO(), show);

            if (!show) {
                SnapToGrid.hide();
            }

        } else if (evt.getPropertyName().equals("IndoorLights")) {
            AddToSceneFactory.setLightsEnabled(Boolean.parseBoolean(evt.getNewValue().toString()));
        } else if (evt.getPropertyName().equals("NewLayout")) {
            newLayoutWillBeOpened();
        } else if (evt.getPropertyName().equals("ShowDimensions")) {
            showDimensions((Boolean) evt.getNewValue());
        } else if (evt.getPropertyName().equals("ShowViewpoints")) {
            Viewpoint activeViewpoint = simpleViewPointHandler.getCurrentViewpoint();

            // Each viewpoint object is hidden when viewpoints are turned off, and the active
            // viewpoint's own object is always hidden so it does not block the view.
            AddToSceneFactory.getObjsWithComponent(ViewpointComponent.class).forEach(to -> to.hide(!(Boolean) evt.getNewValue() || to.getName().equals(activeViewpoint.getName())));
        } else if (evt.getPropertyName().equals("ShowBackground")) {
            showBackground((Boolean) evt.getNewValue());
        } else if (evt.getPropertyName().equals("BackgroundColor")) {
            if (sceneModel.isShowBackground()) {
                // A new colour is only applied while the background is shown; otherwise the canvas
                // stays white and the colour waits in the model.
                setBackgroundColor(new Color3f(((Color) evt.getNewValue()).getColorComponents(null)));
            }

        } // ============== after navigation is stopped, fetch the new pos for regular viewpoints, apply regular viewpoints after active viewpoint reset
        else if (evt.getPropertyName().equals("NavigationStopped")) {
            // After the user navigates, the active viewpoint takes the current camera transform
            // and the matching scene object's component is updated with it, so saved layouts keep
            // the new position.
            Viewpoint activeViewpoint = simpleViewPointHandler.getCurrentViewpoint();

            if (activeViewpoint != null) {

                simpleViewPointHandler.applyCurrentViewTransform(activeViewpoint);

                TransformObject viewpointTO = ViewpointVisualiser.getTransformObject(AddToSceneFactory.getObjsWithComponent(ViewpointComponent.class), activeViewpoint.getName());

                if (viewpointTO != null) {
                    ViewpointComponent viewpointComponent = viewpointTO.getComponent(ViewpointComponent.class);

                    if (viewpointComponent != null) {
                        viewpointComponent.setViewpoint(activeViewpoint);
                    }
                }
            }
        } else if (evt.getPropertyName().equals("Pan")) {
            // The event value picks the target; null or TEMPORARY values fall back to the
            // selection and then the room.
            panToSelection(viewUtil.getFitToView(), (TransformObject) evt.getNewValue());
        } else if (evt.getPropertyName().equals("Zoom")) {
            zoomToSelection(viewUtil.getFitToView(), (TransformObject) evt.getNewValue());
        } else if (evt.getPropertyName().equals("Align")) {
            alignWithSelection(viewUtil.getAlignToSelection(), (TransformObject) evt.getNewValue());
        } else if (evt.getPropertyName().equals("Straighten")) {
            straighten();
        } else if (evt.getPropertyName().equals("Seek")) {
            seek();
        }

        // ================ DISABLING/ENABLING THE NAVIGATION TOOLS WHILE TRANSITIONING ====================================

        if (evt.getPropertyName().equals("PRE_Straighten")
                || evt.getPropertyName().equals("PRE_Seek")
                || evt.getPropertyName().equals("PRE_Pan")
                || evt.getPropertyName().equals("PRE_Zoom")
                || evt.getPropertyName().equals("PRE_Align")
                || evt.getPropertyName().equals("PRE_ViewpointTransition")) {

            // Any camera transition start disables navigation tools so user input cannot fight the
            // animation.
            log.log(Level.FINE, "Viewpoint is transitioning, disable navigation");

            sceneController.setNavigationToolsEnable(false);
        } else if (evt.getPropertyName().equals("POST_StraightenEnd")
                || evt.getPropertyName().equals("POST_SeekEnd")
                || evt.getPropertyName().equals("POST_PanEnd")
                || evt.getPropertyName().equals("POST_ZoomEnd")
                || evt.getPropertyName().equals("POST_AlignEnd")
                || evt.getPropertyName().equals("POST_ViewpointTransitionEnd")) {

            log.log(Level.FINE, "Viewpoint transition ended, enable navigation");

            // The matching end event re-enables them; a start without its end would leave
            // navigation disabled.
            sceneController.setNavigationToolsEnable(true);
        }

        // ====================================== OBJECT CHANGES ======================================
        if (evt.getPropertyName().equals("POST_ChangedObject")) {
            // The room update runs later on the Swing thread, while the plan-view bounds check
            // below runs at once.
            SwingUtilities.invokeLater(() -> {
                updateRoomChanges((TransformObject) evt.getNewValue());
            });

            List<TransformObject> needToFixTOs = new ArrayList<>();

            // Only the changed object is checked; bounds are rebuilt from the room plus any
            // plan-view object found.
            boolean recalc = doWeNeedToRecalcBounds(Collections.singletonList((TransformObject) evt.getNewValue()), needToFixTOs);

            if (recalc) {
                recalcSceneBounds(needToFixTOs);
            }
        } else if (evt.getPropertyName().equals("ChangedObjects")) {
            // For a batch change the objects in the redo list are the ones checked.
            Change change = (Change) evt.getNewValue();
            List<TransformObject> fixViewpoints = new ArrayList<>();

            boolean recalc = doesChangeRequireRecalcBounds(change, fixViewpoints);

            if (recalc) {
                recalcSceneBounds(fixViewpoints);
            }
        }

        // ====================================== UNDO/REDO ======================================

        if (evt.getPropertyName().equals("POST_Undo")
                || evt.getPropertyName().equals("POST_Redo")) {

            // Undo and redo carry the affected objects as a list; null entries are skipped when
            // looking for rooms.
            List<TransformObject> fixViewpoints = (List<TransformObject>) evt.getNewValue();

            fixViewpoints.stream().filter(to -> to != null && to.getType() == TransformObject.ObjectType.ROOM).forEach(to -> {
                updateRoomChanges(to);
            });

            List<TransformObject> needToFixTOs = new ArrayList<>();

            boolean recalc = doWeNeedToRecalcBounds(fixViewpoints, needToFixTOs);

            if (recalc) {
                recalcSceneBounds(needToFixTOs);
            }
        }

        // Any add, delete, remove, undo or redo refreshes the annotation cache; POST_Undo and
        // POST_Redo also went through the block above.
        if (evt.getPropertyName().equals("POST_AddObject")
                || evt.getPropertyName().equals("POST_ObjectsWasAdded")
                || evt.getPropertyName().equals("POST_Undo")
                || evt.getPropertyName().equals("POST_Redo")
                || evt.getPropertyName().equals("POST_DeleteObject")
                || evt.getPropertyName().equals("POST_Delete")
                || evt.getPropertyName().equals("POST_Remove")) {

            annotationVisualisation.refreshCache();
        }
    }

    /**
     * Determine if a change in the list involves objects that needs recalculated bounds
     *
     * @param change        The change
     * @param needToFixTOs  List of objects to fix
     * @return              true if recalculate object bounds
     */
    boolean doesChangeRequireRecalcBounds(Change change, List<TransformObject> needToFixTOs) {
        // Only the redo side of the change is inspected.
        return doWeNeedToRecalcBounds(change.redo, needToFixTOs);
    }

    /**
     * Determines if a list of objects has POPlanView component which needs recalculated objects bounds
     *
     * @param objects       List of objects
     * @param needToFixTOs  The list of objects needed to fix
     * @return              true if recalculate object bounds
     */
    boolean doWeNeedToRecalcBounds(List<TransformObject> objects, List<TransformObject> needToFixTOs) {
        // Appends to needToFixTOs without clearing it and returns true if at least one object is a
        // POPlanView parametric object; an empty list gives false.
        boolean needToRecalc = false;

        for (TransformObject to : objects) {
            if (to.hasComponent(ParametricObjectComponent.class)) {
                ParametricObjectComponent component = to.getComponent(ParametricObjectComponent.class);

                // The match compares the stored class name string against POPlanView's fully
                // qualified name.
                if (POPlanView.class.getName().equals(component.className.get())) {
                    needToRecalc = true;
                    needToFixTOs.add(to);
                }
            }
        }

        return needToRecalc;
    }

    /**
     * Recalculate scene bounds
     *
     * @param recalulateTOs The objects used to recalculate too
     */
    void recalcSceneBounds(List<TransformObject> recalulateTOs) {
        // Bounds always restart from the room's content, so objects absent from the list are not
        // kept from earlier calls.
        BBox allBounds = new BBox(BoundingBoxHelper.getBoundingBox(AddToSceneFactory.getRoomTO().getTransform().getContent()));

        for (TransformObject to : recalulateTOs) {
            allBounds.combine(to.getBoundingBox());
        }

        recalculateSceneBounds(allBounds);
    }

    void updateRoomChanges(TransformObject to) {
        // The room tree is refreshed for any object, not only rooms.
        updateRoomConfigurator();

        if (to != null && to.getType() == TransformObject.ObjectType.ROOM) {
            log.log(Level.FINE, "Room has changed");

            BBox roomBox = new BBox(BoundingBoxHelper.getBoundingBox(to.getTransform().getContent()));

            // Nothing happens when the room's box equals the stored bounds; with no stored bounds
            // the first room change always recalculates.
            if (lastUsedBBox == null || !lastUsedBBox.equals(roomBox)) {
                boolean performRecalculation = true;

                // The check sums width, height and depth: going from 4+3+2.5=9.5 to 10+8+2.5=20.5
                // differs by 11, so only clip planes update; going to 20+8+2.5=30.5 differs by 21,
                // so system viewpoints are re-placed too.
                if (lastUsedBBox != null) {
                    Vec3 lastUsedVec = lastUsedBBox.getSize();
                    Vec3 newVec = roomBox.getSize();

                    // How much the size has changed
                    float difference = newVec.sum() - lastUsedVec.sum();

                    log.log(Level.FINE, "Old size: {0}, New size: {1}, Diff: {2}", new Object[]{lastUsedVec.sum(), newVec.sum(), difference});

                    // If the summed size changed by 15 or more, update viewpoints
                    performRecalculation = Math.abs(difference) >= 15;
                }

                // Stored bounds and clip planes follow every room change, even small ones.
                recalculateSceneBounds(roomBox);

                if (performRecalculation) {
                    // Large changes also reset system viewpoints, moving any the user had adjusted
                    // back to the new defaults.
                    updateSystemViewpoints(roomBox);
                }
            }
        }
    }

    /**
     * Show or hide dimensions on selected objects
     *
     * @param show
     */
    private void showDimensions(boolean show) {
        // Only selected objects with a SelectionVisualisation component are touched; others are
        // skipped.
        for (TransformObject to : sceneModel.getSelection()) {
            SelectionVisualisation dropMarker = to.getComponent(SelectionVisualisation.class);

            if (dropMarker != null) {
                dropMarker.showDimension.set(show);
            }
        }
    }

    // =========================================== CREATE VIEWER STUFF FOR KEEPING COMPATABLE
    @Override
    public void setRotateMode(boolean rotate) {
        // Goes through the controller instead of the input handler so the model and button state
        // stay in step.
        sceneController.setRotationMode(rotate);
    }

    @Override
    public JPanel getViewerPanel() {
        return createViewerUI.getPanel();
    }

    @Override
    public CreateInputManager getCreateInputManager() {
        return inputHandler.getInputManager();
    }

    @Override
    public void setBackgroundColor(Color3f aColor3f) {
        simpleCreateViewer.setBackgroundColor(aColor3f);
    }

    @Override
    public void setCompassVisible(boolean visible) {

    }

    @Override
    public void setManikinConfigString(String string) {

    }

    @Override
    public Grid getGrid() {
        // A new Grid object is returned on every call, with fixed settings.
        return new Grid(80, 80, .1f, .01f, false);
    }

    @Override
    public GridAction getGridAction() {
        return null;
    }

    @Override
    public void setAnnotationVisualisationVisible(boolean visible) {
        if (annotationVisualisation != null) {
            annotationVisualisation.setVisible(visible);
        }
    }

    @Override
    public void setSceneExplorerVisible(boolean visible) {

    }

    @Override
    public void setInfoBannersVisible(boolean visible) {

    }

    @Override
    public Canvas getCanvas() {
        return null;
    }

    @Override
    public NeoWorld getNeoWorld() {
        return null;
    }

    @Override
    public void clearUserManikins() {

    }

    @Override
    public void clearUserMeasurements() {

    }

    @Override
    public CameraHandler getCameraHandler() {
        return null;
    }

    @Override
    public SnapshotHandler getSnapShotHandler() {
        return null;
    }

    @Override
    public void setCursor(Cursor cursor) {

    }

    @Override
    public void resetCursor() {

    }

    @Override
    public void clearScene() {
        // Reverses the end of newSceneLoaded: hides the scene, disables the UI and forgets the
        // stored bounds so the next room change recalculates.
        annotationVisualisation.clearCache();
        AddToSceneFactory.setSceneVisibility(false);
        createViewerUI.setEnabled(false);

        lastUsedBBox = null;
    }

    @Override
    public void requestPropertyChange(Property property, Object oldValue, Object newValue) {

    }

    public void requestPropertyAdjust(Property property, Object oldValue, Object newValue) {

    }

    @Override
    public void setTravelSpeed(float travelSpeed) {
        // Stored as movement per pixel per second, one two-hundredth of the given speed: 10
        // becomes 0.05.
        inputHandler.getInputManager().navigationTool.flyMovementPerPixelPerSecond.set(travelSpeed / 200.f);
    }

    @Override
    public float getTravelSpeed() {
        // Multiplies back by 200, so a stored 0.05 reads as 10, give or take float rounding.
        return inputHandler.getInputManager().navigationTool.flyMovementPerPixelPerSecond.get() * 200.f;
    }

    @Override
    public void resetViewpoint() {
        simpleViewPointHandler.resetCurrentViewpoint();
    }

    @Override
    public void setFieldOfView(double fov) {
        getView().setFieldOfView(fov);
    }

    @Override
    public double getFieldOfView() {
        return getView().getFieldOfView();
    }

    public PickUser getPickUser() {
        // Both getters hand out the same ObjectPicker, typed as PickUser here and as ObjectPicker
        // below.
        return inputHandler.getObjectPicker();
    }

    public ObjectPicker getObjectPicker() {
        return inputHandler.getObjectPicker();
    }

    // ============================ DO NOT USE ================================

    @Override
    public void setHost(String host) {

    }

    @Override
    public void setModel(String modelURL) {

    }

    @Override
    public void setArchives(Archive... archives) {
        // Archives are handed to the scene factory, which resolves project content from them.
        AddToSceneFactory.setArchives(archives);
    }

    @Override
    public void addModelLoaderListener(ModelLoaderListener l) {

    }

    @Override
    public void destroy() {

    }

    @Override
    public void straighten() {
        log.log(Level.FINE, "Straighten");

        // The straighten tool is created on first use and reused; its end is reported to the
        // controller.
        if (straighten == null) {
            straighten = new J3DStraighten(view, viewTG);
            straighten.addFrameUpdateListener(ViewUtil.createFrameUpdateListener(null, sceneController::setStraightenEnd));
        }

        straighten.straighten();
    }

    @Override
    public void seek() {
        log.log(Level.FINE, "Seek");

        // Seek is built lazily with listeners in both directions so the action and the 3D tool
        // keep each other's state; after the seek animation the tool distance is set to
        // seekDistance.
        if (seekAction == null) {
            seekAction = new SeekAction();
            seek = new J3DSeek(canvas3D, viewTG, rootBG, seekDistance);
            seek.resetAfterUse(true);
            seekAction.addSeekListener(seek);
            seek.addSeekListener(seekAction);
            seek.addFrameUpdateListener(ViewUtil.createFrameUpdateListener(null, () -> {
                sceneController.setSeekEnd();
                inputHandler.getInputManager().setDistanceFromTool(seekDistance);
            }));
        }

        // Calling seek while seeking is active cancels it, so repeated calls toggle the mode.
        if (!seek.getSeekState()) {
            seekAction.setSeekState(true);
        } else {
            cancelSeek();
        }
    }

    private void cancelSeek() {
        // Before seek has ever been used there is nothing to cancel, so nothing is reported to the
        // controller.
        if (seekAction != null) {
            log.log(Level.FINE, "Cancel Seek");
            seek.setSeekState(false);
            sceneController.setSeekEnd();
        }

    }

    @Override
    public OrbitCameraUpdater getOrbitCameraUpdater() {
        return inputHandler.getInputManager();
    }

    @Override
    public void panToSelection() {
        panToSelection(viewUtil.getFitToView(), null);
    }

    public void panToSelection(J3DFitToView fitToView, TransformObject to) {
        // The target falls back from the given object to the selection and then to the room,
        // skipping TEMPORARY objects at each step.
        if (to == null || to.getType() == TransformObject.ObjectType.TEMPORARY) {
            to = getSelection();

            if (to == null || to.getType() == TransformObject.ObjectType.TEMPORARY) {
                to = AddToSceneFactory.getRoomTO();
            }
        }

        // The tool returns the camera's new distance to the target, which becomes the orbit and
        // movement distance.
        float distance = (float) fitToView.centerView(getBoundingBox(to), getWorldTransform(to), new Mat4());

        inputHandler.getInputManager().setDistanceFromTool(distance);
    }

    @Override
    public void zoomToSelection() {
        zoomToSelection(viewUtil.getFitToView(), null);
    }

    public void zoomToSelection(J3DFitToView fitToView, TransformObject to) {
        if (to == null || to.getType() == TransformObject.ObjectType.TEMPORARY) {
            to = getSelection();

            if (to == null || to.getType() == TransformObject.ObjectType.TEMPORARY) {
                to = AddToSceneFactory.getRoomTO();
            }
        }

        // Same fallback as panning, but the view is also zoomed so the target's box fills it.
        float distance = (float) fitToView.fitView(getBoundingBox(to), getWorldTransform(to), new Mat4());

        inputHandler.getInputManager().setDistanceFromTool(distance);
    }

    private Transform3D getWorldTransform(TransformObject to) {
        if (to != null) {
            // A null object gives a freshly constructed Mat4 as its world transform.
            return to.getTransform().getWorldTransform();
        } else {
            return new Mat4();
        }
    }

    private BoundingBox getBoundingBox(TransformObject to) {
        if (to != null) {
            // A null object gives an empty BoundingBox.
            return to.getBoundingBox();
        } else {
            return new BoundingBox();
        }
    }

    @Override
    public void alignWithSelection() {
        alignWithSelection(viewUtil.getAlignToSelection(), null);
    }

    public void alignWithSelection(AlignToSelection alignWithSelection, TransformObject to) {
        if (to == null || to.getType() == TransformObject.ObjectType.TEMPORARY) {
            to = getSelection();

            if (to == null || to.getType() == TransformObject.ObjectType.TEMPORARY) {
                to = AddToSceneFactory.getRoomTO();
            }
        }

        // Alignment uses only the target's world transform, not its bounds; the returned distance
        // updates the input manager.
        float distance = (float) alignWithSelection.alignToSelection(getWorldTransform(to), new Mat4());

        inputHandler.getInputManager().setDistanceFromTool(distance);
    }

    @Override
    public void setPerspectiveOn(boolean on) {
        // Only the compass projection changes; when the input manager has no compass this does
        // nothing.
        Compass compass = inputHandler.getInputManager().getCompass();

        if (compass != null) {
            if (on) {
                compass.setPerspective();
            } else {
                compass.setOrthographic();
            }
        }
    }

    public CursorHandler getCursorHandler() {
        return cursorHandler;
    }
}
