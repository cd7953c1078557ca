/*
 * A Swing panel that shows one loaded VRML model in a Java 3D universe, with an auto-rotating
 * camera or mouse examine navigation, a grid, dimension and axis overlays, fog, a background and
 * default lights. Loading takes two calls: loadScene builds a VrmlFileLoader and reports success,
 * then processScene takes its branch group, measures its bounding box and from that fits the
 * camera distance, clip planes, fog, zoom limits, grid spacing and overlays. The model and its
 * overlays hang under one TransformGroup that centres the bounding sphere at the origin, and turns
 * it upright for z-up, while the camera moves on the view transform group. Flags such as gridOn,
 * showDimensions and wireframeView are kept while no model is present and applied again at the end
 * of processScene.
 */
package no.zenriro.hvrc.create.modelbank.viewer;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.create.modelbank.loader.ModelCapabilityParser;
import no.zenriro.hvrc.create.util.viewer.SimpleView;
import no.zenriro.hvrc.create.util.viewer.background.ColorSelector;
import no.zenriro.hvrc.create.util.viewer.fog.j3d.J3DFog;
import no.zenriro.hvrc.create.util.viewer.print.Print3DUtils;
import no.zenriro.hvrc.utils.dimensions.AxisIndicator;
import no.zenriro.hvrc.utils.dimensions.Dimensions;
import no.zenriro.hvrc.utils.dimensions.JointHeightVisualisation;
import no.zenriro.hvrc.utils.grid.Grid;
import no.zenriro.hvrc.utils.j3d.ExamineBehavior;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.PolygonModeUpdater;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.boundingbox.BoundingBoxHelper;
import no.zenriro.hvrc.utils.vrmlloader.VrmlFileLoader;
import no.zenriro.hvrc.viewer.util.headlight.j3d.J3DHeadlight;
import no.zenriro.hvrc.viewer.util.print.PrintUtilities;

import org.jogamp.java3d.AmbientLight;
import org.jogamp.java3d.Background;
import org.jogamp.java3d.BadTransformException;
import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.BoundingBox;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.ImageComponent2D;
import org.jogamp.java3d.Locale;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.RestrictedAccessException;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.View;
import org.jogamp.java3d.VirtualUniverse;
import org.jogamp.java3d.WakeupCriterion;
import org.jogamp.java3d.WakeupOnElapsedFrames;
import org.jogamp.java3d.utils.image.TextureLoader;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;

public class ModelBankClientViewer extends JPanel {

    private static final double DEFAULT_FRONT_CLIP = 0.01;
    private static final double DEFAULT_BACK_CLIP = 1.0;

    /**
     * Ratio of back to front clip distance. -1 means the preference has not been read yet; it is
     * read once and then shared by every viewer in the JVM.
     */
    private static double clipPlaneRatio = -1;

    private static final float DEFAULT_GRID_SPACING = 0.1f;

    private VirtualUniverse virtualUniverse;
    private SimpleView simpleView;

    /**
     * Root of the scene content: ambient light, background, fog and the fitToViewTG subtree. It
     * goes live once, in initViewer.
     */
    private BranchGroup mainSceneBG = SGUtils.createBranchGroup();
    private BranchGroup sceneBG;
    /**
     * Holds the model, grid, dimensions and axis indicator, so the centring and z-up rotation from
     * getCenterTransform apply to all of them together.
     */
    private TransformGroup fitToViewTG = SGUtils.createTransformGroup();
    private Background backgroundNode = new Background(
            new Color3f(ColorSelector.getBackgroundColor(UserPreferences
                    .getPrefs()).getColorComponents(null)));
    private J3DFog fogNode = new J3DFog(mainSceneBG);
    private ImageComponent2D backgroundImage = null;

    private BranchGroup dimensionsBG;
    private Dimensions dimensions;
    private JointHeightVisualisation jointHeightVisualisation = new JointHeightVisualisation();

    private BranchGroup axisIndicatorBG;
    private AxisIndicator axisIndicator;

    private Grid grid;

    private J3DHeadlight headlight;

    /**
     * True when the automatic rotation is disabled.
     */
    private boolean studyState = false;
    private boolean showDimensions = false;
    private boolean showCoordinateSystem = false;

    /**
     * Remembers that the grid should be shown while it is hidden on purpose, during loading or
     * while tools are hidden, so it can be shown again afterwards.
     */
    private boolean gridOn;

    /**
     * Bounding box corners of the last processed model. They stay at the origin until processScene
     * runs, so getModelDimensions gives a zero vector before that.
     */
    private Point3d lowerP3d = new Point3d();
    private Point3d upperP3d = new Point3d();

    private BoundingBox boundingBox;

    private BoundingSphere boundingSphere;

    private BoundingSphere universeBoundingSphere;
    private AmbientLight ambientLight;

    private Hashtable namedObjects;

    private VrmlFileLoader modelLoader;

    private boolean wireframeView;

    private boolean autoLightDetectionEnabled = false;

    /** Keep the most recent error message, if any. */
    private String errorMessage = null;

    private ExamineBehavior examineBehavior;
    /**
     * Camera distance from the centred model, computed by fitToView. Both the rotator and the
     * examine behavior read it.
     */
    private double fitToViewDistance = 5.0d;

    private boolean zUp;

    @SuppressFBWarnings(value = "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD", justification = "Intentional.")
    public ModelBankClientViewer() {

        // Infinite bounds used for the lights, background and behavior scheduling, so they act
        // wherever the camera is.
        universeBoundingSphere = new BoundingSphere(new Point3d(0.0, 0.0, 0.0),Double.POSITIVE_INFINITY);
        // A 120 by 120 grid starting at the default spacing. updateGrid later changes the spacing
        // to suit the model size.
        grid = new Grid(120, 120, DEFAULT_GRID_SPACING, 0.000000f, true);

        wireframeView = false;
        modelLoader = null;
        // initViewer must run first, because initComponents adds the Canvas3D that SimpleView
        // creates there.
        initViewer();
        initComponents();
        // Relative inline bases are enabled before any loadScene call creates a loader.
        VrmlFileLoader.enableRelativeInlineBase(true);

        // set default backface culling
        PolygonModeUpdater.POLYGON_CULL_MODE =  PolygonAttributes.CULL_NONE;

    }

    /**
     * SimpleView is the basic 3dviewer.
     * This method also sets up the scene graph for basic navigation
     */
    private void initViewer() {

        simpleView = new SimpleView();
        // Clip distances are measured from the virtual eye, so the world-unit values set in
        // updateClipPlanes apply directly.
        simpleView.getView().setFrontClipPolicy(View.VIRTUAL_EYE);

        // BackClipDistance is the distance between viewer and the farthest
        // render. Minimum value should be 0.0
        simpleView.getView().setBackClipPolicy(View.VIRTUAL_EYE);

        // the distance between viewer and the nearest render.
        // Minimum value should be 0.0
        simpleView.getView().setFrontClipDistance(0.1);
        simpleView.getView().setBackClipDistance(100.0);

        virtualUniverse = new VirtualUniverse();
        Locale simpleLocale = new Locale(virtualUniverse);

        // The view platform lives in its own branch graph, apart from mainSceneBG.
        simpleLocale.addBranchGraph(SGUtils.wrapInBrancGroup(simpleView.getViewTransformGroup()));
        mainSceneBG.addChild(fitToViewTG);

        // examine behavior for mouse navigation
        examineBehavior = new ExamineBehavior(
                simpleView.getCanvas3D(),
                simpleView.getViewTransformGroup());
        // Examine navigation starts off; setRotationEnabled(false) switches it on.
        examineBehavior.setEnable(false);
        simpleLocale.addBranchGraph(SGUtils.wrapInBrancGroup(examineBehavior));

        // rotator is already built here, because field initializers run before the constructor
        // body. It stays off until processScene or setRotationEnabled enables it.
        rotator.setEnable(false);
        simpleLocale.addBranchGraph(SGUtils.wrapInBrancGroup(rotator));

        ambientLight = new AmbientLight();
        // ALLOW_STATE_WRITE is needed so setDefaultLightsOn can switch the light while it is live.
        ambientLight.setCapability(AmbientLight.ALLOW_STATE_WRITE);
        ambientLight.setInfluencingBounds(universeBoundingSphere);
        mainSceneBG.addChild(ambientLight);
   
        // Replaces the node made by the field initializer. Colour and image write capabilities are
        // set before it goes live, because setBackgroundColor and useBackgroundImage change it
        // later.
        backgroundNode = new Background(
                new Color3f(ColorSelector.getBackgroundColor(UserPreferences
                        .getPrefs()).getColorComponents(null)));
        backgroundNode.setApplicationBounds(universeBoundingSphere);
        backgroundNode.setCapability(Background.ALLOW_COLOR_WRITE);
        backgroundNode.setCapability(Background.ALLOW_IMAGE_WRITE);
        mainSceneBG.addChild(SGUtils.wrapInBrancGroup(backgroundNode));

        // Fog initialization.
        fogNode.setFog(new Color3f(ColorSelector
                .getBackgroundColor(UserPreferences.getPrefs()).getColorComponents(null)), .8, 1.0);
        // The fog spans 0.8 to 1.0 here. updateClipPlanes resets this range once a model's size is
        // known.
        fogNode.setFogState(true);

        // Add main scene BG content to locale
        simpleLocale.addBranchGraph(mainSceneBG);

        // SG to set the default headlight and disable it if necessary.
        headlight = new J3DHeadlight(simpleView.getViewTransformGroup());
        // The headlight is attached to the view transform group, so it moves with the camera.
        headlight.setHeadlightState(true);
        // -- end of headlight stuff

        // get initial grid settings from properties
        Color3f gridColor = new Color3f((UserPreferences.getPrefs().getColourProperty("create.grid.color", Color.BLACK)).getColorComponents(null));
        grid.setGridColor(gridColor.x, gridColor.y, gridColor.z);
        // The grid is placed under fitToViewTG, so it shares the model's centring and z-up
        // rotation.
        fitToViewTG.addChild(SGUtils.wrapInBrancGroup(grid));
    }

    /**
     * Set the root of the model scene
     * Normally the model which is loaded by the loader.
     * @param sceneBG BranchGroup
     */

    public void setSceneBG(BranchGroup sceneBG) {
        // The old model is detached before the new one is attached. A failed detach is ignored,
        // apart from a debug message.
        if (this.sceneBG != null) {
            try {
                this.sceneBG.detach();
            } catch (Exception e) {
                if (CREATEVersion.DEBUG) System.out.println("ModelBankClientViewer: setSceneBG(): Detach failed");
            }
            this.sceneBG = null;
        }
        this.sceneBG = sceneBG;
        // These capabilities let children be added to and removed from the model while it is live.
        this.sceneBG.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        this.sceneBG.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        try {
            // The new model is passed to AddNodeBehavior together with fitToViewTG. If that throws
            // BadTransformException, the model is removed and an empty BranchGroup is added in its
            // place, so the viewer keeps running without it.
            new AddNodeBehavior(fitToViewTG, this.sceneBG);
        } catch (BadTransformException bte) {
            if (CREATEVersion.DEBUG) System.out.println("ModelBankClientViewer: setSceneBG(): addChild() Bad transform." );
            try {
                fitToViewTG.removeChild(this.sceneBG);
            } catch (RestrictedAccessException re) {
               if (CREATEVersion.DEBUG) System.out.println("ModelBankClientViewer: setSceneBG(): addChild() Restricted access." );
            }
            // dummy to replace scene
            fitToViewTG.addChild(SGUtils.createBranchGroup());

        }
    }


    /**
     * Clear the current scene;
     *
     * Used when user requests that the current scene be ejected pr s request
     * to open a new file.
     */
    public void clear() {
        // An empty BranchGroup replaces the model, so sceneBG is never null after clear.
        setSceneBG(SGUtils.createBranchGroup());

        if (dimensionsBG != null && dimensionsBG.isLive()) {
                dimensionsBG.detach();
                dimensionsBG = null;
        }

        if (axisIndicatorBG != null && axisIndicatorBG.isLive()) {
                axisIndicatorBG.detach();
                axisIndicatorBG = null;
        }

        // Resets the centring transform, the grid spacing and z-up. boundingSphere keeps its old
        // value, so a later setZup still re-centres on the previous model's sphere.
        fitToViewTG.setTransform(new Transform3D());
        if (grid != null) {
            grid.updateSpacing(DEFAULT_GRID_SPACING);
        }
        zUp = false;
        // Null scheduling bounds stop examine navigation until processScene sets the bounds again.
        examineBehavior.setSchedulingBounds(null);
    }

    /**
     * Set whether the model is z-up. When z-up, the model is rotated
     * upright and re-centred in the viewer.
     *
     * @param up true for z-up, false for y-up
     */

    public void setZup(Boolean up) {

        // The transform is rebuilt even when up is unchanged. upChanged only controls the debug
        // message.
        boolean upChanged = up.booleanValue() != zUp;
        zUp = up;

        if (CREATEVersion.DEBUG && upChanged) System.out.println("MBT: ModelBankClientViewer: " + "Z up set to " + up);

        // Before any model has been processed there is no sphere, so only the flag is stored and
        // processScene applies it later.
        if (boundingSphere != null) {
            // ...update the model's rotation and centre-position
            fitToViewTG.setTransform(getCenterTransform(boundingSphere));
        }
    }

    public BranchGroup getSceneBG() {
        return sceneBG;
    }

    public SimpleView getSimpleView() {
        return simpleView;
    }

    public String getErrorMessage(){
        return errorMessage;
    }

    /**
     * Load scene from file or network url.
     * This method is used when there is no potential for spefiying back geometry.
     * @return bool True if the scene was successfully loaded, false (e.g., no file name set) otherwise.
     */
    public boolean loadScene(String fileName) {
        // Rotation stops and the grid is hidden during the load. gridOn records that the grid was
        // showing, so processScene can show it again on every exit path.
        boolean dataOK = false;
        errorMessage = null;
        rotator.setEnable(false);

        if (grid.isVisible()) {
            grid.setVisible(false);
            gridOn = true;
        }

        try {
            // A loader that throws leaves dataOK false. The exception text becomes the error
            // message.
            modelLoader = new VrmlFileLoader(fileName, true);
            dataOK = true;
        } catch (Exception e) {
            System.err.println("MBT: ModelBankClientViewer: loadScene(): File load error for " + fileName);
            errorMessage = e.toString() ;
            System.err.println(errorMessage);
            if (CREATEVersion.DEBUG) { e.printStackTrace(); }
        }

        // data may be ok but the loaded scene can still be missing
        if (!dataOK || (modelLoader.getSceneObject() == null)) {
            if (errorMessage == null && modelLoader != null) {
                errorMessage = modelLoader.getMessage();
            }
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            return false;
        } else {
            namedObjects = modelLoader.getNamedObjects();
            errorMessage = null;
            // The hand cursor marks a loaded scene; the default cursor marks a failure.
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            return true;
        }

    }

    /**
     * Process SceneFile after its initiated and prepared from the vrml-loader
     * this is kept separate from the loadScene(String) so that other classes
     * like the preloader thread can call this method and process the scene file
     * in its own time.
     * @param hiddenNodes Nodes to leave out of the bounding box computation.
     * @param modelType Type of the model; "manikin" shows the joint heights.
     */
    public void processScene(List hiddenNodes, String modelType) {

        // Without a loader, rotation and the grid are restored to the state from before loadScene,
        // then the method returns without a model.
        if (modelLoader == null) {
            System.err.println("MBT: processScene: Missing File helper");
            if (!studyState){
                rotator.setEnable(true);
            }
            if (gridOn) {
                grid.setVisible(true);
            }
            return;
        }

        BranchGroup bg = modelLoader.getBranchGroup();

        // Capabilities are added while bg is not yet live, because capabilities cannot be set on
        // live nodes. ALLOW_DETACH lets the next setSceneBG call remove it.
        ModelCapabilityParser.setExtraCapabilities(bg);

        bg.setCapability(BranchGroup.ALLOW_DETACH);

        this.setSceneBG(bg);
        // hiddenNodes are left out of the bounding box, so the camera fit and grid follow only the
        // visible geometry.
        boundingBox = getBoundingBox(sceneBG, hiddenNodes);

        // A null box means nothing measurable was loaded. The model stays attached, but the
        // camera, clip planes and overlays keep their previous fit.
        if (boundingBox == null) {
            System.err.println("MBT: processScene: Empty scene");
            if (!studyState) {
                rotator.setEnable(true);
            }
            if (gridOn) {
                grid.setVisible(true);
            }
            return;
        }

        // The sphere must be set before fitToView, which reads it, and fitToView must run before
        // the examine distance is copied below.
        boundingSphere = new BoundingSphere(boundingBox);
        fitToView();

        examineBehavior.setSchedulingBounds(universeBoundingSphere);
        examineBehavior.distance = fitToViewDistance;
        // Zoom limits come from the model size and from the back clip distance that fitToView has
        // just set. For example, a radius of 2 gives a minimum zoom distance of 0.02.
        examineBehavior.minimumDistanceWhenZooming = boundingSphere.getRadius() / 100.0;
        examineBehavior.maximumDistanceWhenZooming = simpleView.getView().getBackClipDistance();

        rotator.setSchedulingBounds(universeBoundingSphere);

        // The overlays are built once, on the first model, and reused for later ones through
        // update calls.
        if (dimensionsBG == null) {
            addDimensionsBG();
        }
        if (axisIndicatorBG == null) {
            addAxisIndicatorBG();
        }

        upperP3d = new Point3d();
        boundingBox.getUpper(upperP3d);
        lowerP3d = new Point3d();
        boundingBox.getLower(lowerP3d);

        // addDimensionsBG replaces jointHeightVisualisation, so the visibility and update calls
        // must come after it.
        dimensions.update(boundingBox);

        jointHeightVisualisation.setVisible("manikin".equalsIgnoreCase(modelType));
        jointHeightVisualisation.update(sceneBG,modelLoader.getNamedObjects(), boundingBox);

        // Calling this again attaches the newly built overlay when the flag was set before any
        // model existed.
        if (showDimensions) {
            setShowDimensions(true);
        }
        axisIndicator.update(boundingSphere);
        if (showCoordinateSystem) {
            setShowCoordinateSystem(true);
        }

        updateGrid();

        if(!studyState){
            rotator.setEnable(true);
        }
        if (gridOn) {
            grid.setVisible(true);
        }
        // The stored wireframe choice is applied again to the newly loaded geometry.
        if (wireframeView) {
            setWireframeView(wireframeView,null);
        }

        // default lights only when the model brings no lights of its own

        if (autoLightDetectionEnabled) {
             // Default lights are switched off only when auto-detection is on and the file has at
             // least one light node. A null light array counts as having no lights.
             boolean lightsFound = false;
            if (modelLoader.getSceneObject().getLightNodes() != null) {
                lightsFound =  modelLoader.getSceneObject().getLightNodes().length > 0;
            }
            setDefaultLightsOn(!lightsFound);
        } else {
            setDefaultLightsOn(true);
        }
    }



    private void fitToView() {
        // Sets the distance first, then places the camera with no spin, centres the model and
        // resizes the clip planes and fog to the model.
        fitToViewDistance = getFitToViewDistance(boundingSphere, simpleView);
        simpleView.getViewTransformGroup().setTransform(getFitToViewTransform(0.0, fitToViewDistance) );
        fitToViewTG.setTransform( getCenterTransform(boundingSphere) );
        updateClipPlanes(boundingSphere, simpleView.getView(), fogNode);
    }

    /**
     * The distance at which the sphere fills half the field of view, scaled up for the canvas
     * aspect ratio. Example: radius 1 with a field of view of PI/4 gives 1/tan(0.3927) = 2.414. An
     * 800x600 canvas gives a ratio of max(1.333, 0.75) = 1.333, so the result is 2.414 * 1.383 =
     * 3.34.
     */
    private static double getFitToViewDistance(BoundingSphere boundingSphere, SimpleView simpleView) {
        double halfFov = simpleView.getView().getFieldOfView() / 2.0;
        double distance = boundingSphere.getRadius() / Math.tan(halfFov);
        Canvas3D canvas = simpleView.getCanvas3D();
        double ratio = Math.max( canvas.getWidth() / (double) canvas.getHeight(),
                canvas.getHeight() / (double) canvas.getWidth() );
        return distance * (0.05 + ratio);
    }

    /**
     * Tilts the camera by -15 degrees on the first Euler axis, turns it by angleSet on the second,
     * then moves it fitToViewDistance along z, so it orbits the origin at a fixed height angle.
     */
    private static Mat4 getFitToViewTransform(double angleSet, double fitToViewDistance) {
        return new Mat4().
                rotateEuler(new Vec3(Math.toRadians(-15.0), angleSet, 0.0)).
                translate(0.0, 0.0, fitToViewDistance);
    }

    /**
     * Moves the sphere centre to the origin. With z-up, it then rotates 90 degrees about the first
     * Euler axis to stand the model upright. Callers pass the model's bounding sphere.
     */
    public Mat4 getCenterTransform(BoundingSphere boundingSphere) {
        Mat4 transform;
        transform = new Mat4().setTranslation_(SGUtils.getCenter(boundingSphere).negate_());

        if (zUp) {
            transform = transform.rotateEuler((float) Math.toRadians(90.0), 0.0f, 0.0f);
        }
        return transform;
    }

    private void addDimensionsBG() {
        dimensions = new Dimensions();
        jointHeightVisualisation = new JointHeightVisualisation();
        // Dimensions and joint heights share one BranchGroup, so showing or hiding dimensions
        // affects both. It is not attached until setShowDimensions or setToolsVisible adds it.
        dimensionsBG = SGUtils.wrapInBrancGroup(dimensions, jointHeightVisualisation.getBG());
    }

    private void addAxisIndicatorBG() {
        axisIndicator = new AxisIndicator();
        axisIndicatorBG = SGUtils.wrapInBrancGroup(axisIndicator);
    }

    private void updateGrid() {
        if ((sceneBG == null) || (boundingSphere == null)) {
            return;
        }

        // The spacing is the largest power of ten up to 1000 that is at most a tenth of the sphere
        // diameter, with a floor of 0.01. Example: radius 3 gives d = 6, so the spacing is 0.1.
        // Radius 0.2 gives d = 0.4, so the spacing is 0.01.
        double d = boundingSphere.getRadius() * 2.0;
        float spacing;
        if (d < 1.0) {
            spacing = 0.01f;
        } else if (d < 10.0) {
            spacing = 0.1f;
        } else if (d < 100.0) {
            spacing = 1.0f;
        } else if (d < 1000.0) {
            spacing = 10.0f;
        } else if (d < 10000.0) {
            spacing = 100.0f;
        } else {
            spacing = 1000.0f;
        }
        grid.updateSpacing(spacing);
        grid.autoAdjust(boundingBox,0.2);
    }


    /**
     * Switches the ambient light and the headlight together.
     */
    private void setDefaultLightsOn(boolean b) {
        ambientLight.setEnable(b);
        headlight.setHeadlightState(b);
     }

    public void setGridVisible(boolean b) {
        // Only acts when the request differs from gridOn, so a grid hidden temporarily while
        // gridOn is true is not shown by setGridVisible(true).
        if (gridOn != b) {
            grid.setVisible(b);
            gridOn = b;
        }
    }

    public void setBackgroundImage(String file) {
        // The image is loaded from the system class path but shown only after
        // useBackgroundImage(true).
        backgroundImage = new TextureLoader(ClassLoader.getSystemResource(file), simpleView.getCanvas3D()).getImage();
    }

    public void setBackgroundColor(Color3f color) {
        backgroundNode.setColor(color);
        // The fog starts at 80 percent of the current back clip distance. Example: a back distance
        // of 100 gives fog from 80 to 100.
        fogNode.setFog(color,
                       simpleView.getView().getBackClipDistance() - 0.2* simpleView.getView().getBackClipDistance(),
                       simpleView.getView().getBackClipDistance());
    }

    public void useBackgroundImage(boolean b) {
        if (b) {
            backgroundNode.setImage(backgroundImage);
        } else {
            backgroundNode.setImage(null);
        }
    }

    public void setRotationEnabled(boolean enable) {
        // studyState keeps processScene from turning auto-rotation back on. Enabling rotation
        // disables mouse examine, and the reverse.
        studyState = !enable;
        rotator.setEnable(enable);
        examineBehavior.setEnable(!enable);
    }

    /**
     * Basically reverse of setRotationEnabled().
     */
    public void setMouseRotationEnabled(boolean b) {
        setRotationEnabled(!b);
    }

    public Vector3d getModelDimensions() {
        Vector3d ret;
        // Upper corner minus lower corner. Example: lower (0,0,0) and upper (2,1,3) give (2,1,3).
        ret = new Vector3d(upperP3d);
        ret.sub(lowerP3d);
        return ret;
    }

    public String getBoundingBoxLowerAndUpperString() {
        String ret = "";
        if (boundingBox != null) {
            // Also overwrites the stored corner fields. Without a bounding box it returns an empty
            // string.
            boundingBox.getLower(lowerP3d);
            boundingBox.getUpper(upperP3d);
            ret = lowerP3d.toString() + upperP3d.toString();
        }
        return ret;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public void setShowDimensions(boolean b) {
        // The flag is stored even before the overlay exists, so processScene can apply it once it
        // is built.
        showDimensions = b;
        if (dimensionsBG == null) {
            return;
        }
        if (showDimensions) {
            // The isLive checks keep repeated calls from adding or detaching the same BranchGroup
            // twice.
            if (!dimensionsBG.isLive()) {
                fitToViewTG.addChild(dimensionsBG);
            }
        } else {
            if (dimensionsBG.isLive()) {
                dimensionsBG.detach();
            }
        }
    }

    public void setShowCoordinateSystem(boolean b) {
        showCoordinateSystem = b;
        if (axisIndicatorBG == null)
            return;
        if (showCoordinateSystem) {
            if (!axisIndicatorBG.isLive()) {
                fitToViewTG.addChild(axisIndicatorBG);
            }
        } else {
            if (axisIndicatorBG.isLive()) {
                axisIndicatorBG.detach();
            }
        }
    }

    /**
     * Hides or shows only the overlays the user has switched on, without changing those flags.
     * Hiding a visible grid sets gridOn, so showing tools later brings it back.
     */
    public void setToolsVisible(boolean b) {
        if (b) {
            if (dimensionsBG != null && showDimensions && !dimensionsBG.isLive()) {
                fitToViewTG.addChild(dimensionsBG);
            }
            if (axisIndicatorBG != null && showCoordinateSystem && !axisIndicatorBG.isLive()) {
                fitToViewTG.addChild(axisIndicatorBG);
            }
            if (gridOn && !grid.isVisible()) {
                grid.setVisible(true);
            }
        } else {
            if (dimensionsBG != null && showDimensions && dimensionsBG.isLive()) {
                dimensionsBG.detach();
            }
            if (axisIndicatorBG != null && showCoordinateSystem && axisIndicatorBG.isLive()) {
                axisIndicatorBG.detach();
            }
            if (grid.isVisible()) {
                gridOn = true;
                grid.setVisible(false);
            }
        }
    }

    public void removeAllLocales() {
        virtualUniverse.removeAllLocales();
    }

    public void printOut() {
        Print3DUtils.print(simpleView.getView());
    }

    public void printOut(PrintUtilities printDialog, boolean b) {
        Print3DUtils.print(simpleView.getView(), printDialog, b);
    }

    @SuppressFBWarnings(value = "EI_EXPOSE_REP", justification = "Performance.")
    public Hashtable getNamedObjects() {
        return namedObjects;
    }

    /**
     * @return Grid the current Grid for 3d viewer
     */
    public Grid getGrid() {
        return grid;
    }

    /**
     * Computes and set display mode according to given parameter and an optional list of nodes
     * to exclude (keep solid/textured).
     *
     * @param wireframeView_ Whether or not to use wireframe display mode to render or not
     * @param excludeList An optional list of nodes to keep solid/textured.
     */
    public void setWireframeView(boolean wireframeView_, List excludeList)
    {
        // The mode is stored even with no scene, so processScene applies it to the next model.
        this.wireframeView = wireframeView_;

        if(sceneBG==null) return;

        // The store is passed on each call so the polygon mode updater can record attributes it
        // changes. It is emptied when returning to fill mode.
        PolygonModeUpdater.changePolygonMode(wireframeView_?
                PolygonAttributes.POLYGON_LINE : PolygonAttributes.POLYGON_FILL, sceneBG,
                excludeList,
                true,
                polygonAttributesStore);

        // if no wireframe view, drop the stored PolygonAttributes
        if (!wireframeView_){
            polygonAttributesStore.clear();
        }

    }

    private HashMap<PolygonAttributes, Integer> polygonAttributesStore = new HashMap<PolygonAttributes, Integer>();

    public void setAutoLightDetectionEnabled(boolean b) {
       autoLightDetectionEnabled = b;
    }

     /**
     * Rotator to use when not using Examiner.
     */
    private final Behavior rotator = new Behavior() {
        // Elapsed time is counted from when the viewer was built, not from when rotation was
        // enabled, so the angle goes on from that clock.
        long startTime = System.currentTimeMillis();
        public void initialize() {
            setSchedulingBounds(universeBoundingSphere);
            // Waking on zero elapsed frames runs processStimulus every frame, and each call
            // re-arms the wakeup.
            this.wakeupOn(new WakeupOnElapsedFrames(0));
        }
        public void processStimulus(Iterator<WakeupCriterion> criteria) {
            // One full turn every 8 seconds. Example: after 2 seconds the angle is (2 * 2PI) / 8 =
            // PI/2.
            double angle = ((System.currentTimeMillis() - this.startTime)/1000.0) * Math.PI*2 / 8.0D;
            simpleView.getViewTransformGroup().setTransform(
                    getFitToViewTransform(angle, fitToViewDistance));
            // Keeps the examine behavior at the same distance, so switching to mouse navigation
            // starts from where the rotation left the camera.
            examineBehavior.distance = fitToViewDistance;
            this.wakeupOn(new WakeupOnElapsedFrames(0));
        }
    };

    private void initComponents() {
        setLayout(new BorderLayout());
        add(simpleView.getCanvas3D(), BorderLayout.CENTER);
        setBackground(ColorSelector.getBackgroundColor(UserPreferences.getPrefs()));
    }

    private BoundingBox getBoundingBox(Node node, List hiddenTransforms) {
        return BoundingBoxHelper.getBoundingBox(node,hiddenTransforms);
    }

    private static void updateClipPlanes(final BoundingSphere boundingSphere, View simpleView, final J3DFog fogNode) {
        double back;

        // Models whose radius times 12 is above 1 get a back plane at 12 radii, with the front
        // plane at back divided by the preference ratio. Example: radius 0.5 gives back 6, and
        // with a ratio of 1000 the front is 0.006. Smaller models keep back 1 and front 0.01.
        if (boundingSphere.getRadius() * 12 > 1.0d) {
            back = boundingSphere.getRadius() * 12;
            if (clipPlaneRatio < 0) {
                // The preference is parsed once and its sign dropped. A missing or non-numeric
                // value makes parseDouble throw here.
                clipPlaneRatio = Math.abs(Double.parseDouble(UserPreferences.getPrefs().getProperty("create.clipPlaneRatio")));
            }
            simpleView.setFrontClipDistance(back / clipPlaneRatio);
            simpleView.setBackClipDistance(back);
        } else {
            back = 1.0d;
            simpleView.setFrontClipDistance(DEFAULT_FRONT_CLIP);
            simpleView.setBackClipDistance(back);
        }

        fogNode.setFogState(false); //needed to reset fog parameters
        // The fog runs from 80 percent of the back distance to the back plane, in the preference
        // background colour. Example: back 6 gives fog from 4.8 to 6.
        fogNode.setFog(new Color3f(ColorSelector.getBackgroundColor(UserPreferences.getPrefs()).getColorComponents(null)), back - 0.2 * back, back);

        // re-enable the fog later on the event queue to avoid an
        // "addNodeEvent for non-live or dead branch" exception
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                fogNode.setFogState(true);
            }
        });
    }

    public VrmlFileLoader getVrmlFileLoader() {
        return modelLoader;
    }
}
