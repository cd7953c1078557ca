package no.zenriro.hvrc.database.modeldb.ui.uploadmodelwizard;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import no.zenriro.hvrc.navigation.tools.fittoview.j3d.J3DFitToView;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.boundingbox.BoundingBoxHelper;
import no.zenriro.hvrc.viewer.util.headlight.j3d.J3DHeadlight;
import no.zenriro.hvrc.viewer.util.offscreenimage.j3d.J3DOffScreenImageCapture;

import org.jdesktop.j3d.loaders.vrml97.VrmlLoader;
import org.jdesktop.j3d.loaders.vrml97.VrmlScene;
import org.jogamp.java3d.AmbientLight;
import org.jogamp.java3d.Background;
import org.jogamp.java3d.BoundingBox;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.GraphicsConfigTemplate3D;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.ImageComponent2D;
import org.jogamp.java3d.Light;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.View;
import org.jogamp.java3d.loaders.ParsingErrorException;
import org.jogamp.java3d.loaders.Scene;
import org.jogamp.java3d.utils.image.TextureLoader;
import org.jogamp.java3d.utils.universe.SimpleUniverse;
import org.jogamp.java3d.utils.universe.ViewingPlatform;
import org.jogamp.vecmath.Point3d;

/**
 * Singleton class responsible for caching model information and
 * providing access to Java3D for creating images and getting bounds info.
 */
public class ModelInformation {
    
    // View clip information
    private static final double DEFAULT_FRONT_CLIP = 0.25;
    private static final double DEFAULT_BACK_CLIP = 500.0;
    
    private static final double LARGE_DISTANCE = 1000.0;
    private static final double SMALL_DISTANCE = 0.001;
    
    private static final int ICON_SIZE = 128;
    
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("no/zenriro/hvrc/database/modeldb/ui/uploadmodelwizard/uploadmodelwizard");
    /**
     * Singleton instance
     */
    private static ModelInformation instance;

    /**
     * Java3D rendering components
     */
    private final SimpleUniverse universe;
    private final BranchGroup worldBG;
    /**
     * The bounding box must be updated when appropriate.
     */
    private BoundingBox boundingBox;
    /**
     * VRML loader.
     */
    private final VrmlLoader loader;
    private Scene scene;
    /**
     * The model file (source).
     */
    private File modelFile;
    /**
     * Ambient light is enabled when loaded model has no lights.
     */
    private final AmbientLight ambientLight;
    /**
     * Headlight is enabled when loaded model has no lights.
     */
    private final J3DHeadlight headlight;

    /**
     * Singleton constructor.
     */
    private ModelInformation() {
        // Create and configure canvas
        GraphicsConfigTemplate3D template = new GraphicsConfigTemplate3D();
        template.setSceneAntialiasing(GraphicsConfigTemplate3D.PREFERRED);
        template.setDoubleBuffer(GraphicsConfigTemplate3D.UNNECESSARY);
        template.setDepthSize(24);
        template.setStencilSize(8);
        GraphicsConfiguration config = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getBestConfiguration(template);
        Canvas3D canvas3D = new Canvas3D(config, false);
        universe = new SimpleUniverse(canvas3D);
        // These defaults apply only until the first model is loaded, when updateClipPlanes
        // replaces them.
        universe.getViewer().getView().setFrontClipDistance(DEFAULT_FRONT_CLIP);
        universe.getViewer().getView().setBackClipDistance(DEFAULT_BACK_CLIP);

        // Set up world branch graph
        worldBG = new BranchGroup();
        // worldBG goes live through addBranchGraph, so adding and removing models later needs
        // these capabilities set now.
        worldBG.setCapability(Group.ALLOW_CHILDREN_WRITE);
        worldBG.setCapability(Group.ALLOW_CHILDREN_EXTEND);
        
        // Ambient light and headlight, switched depending on the model's own lights
        ambientLight = new AmbientLight();
        // Lets the light be switched on and off after the graph is live.
        ambientLight.setCapability(Light.ALLOW_STATE_WRITE);
        // Infinite bounds make the light reach the model whatever its size or position.
        ambientLight.setInfluencingBounds(new BoundingSphere(new Point3d(), Double.POSITIVE_INFINITY));
        worldBG.addChild(ambientLight);
        headlight = new J3DHeadlight(universe.getViewingPlatform().getViewPlatformTransform());
        
        // Add picture retrieved from the resource file
        BranchGroup BGBranch = new BranchGroup();
        URL u = this.getClass().getClassLoader().getResource("no/zenriro/hvrc/database/modeldb/ui/uploadmodelwizard/images/bgPicture.jpg");        
        TextureLoader textureLoader = new TextureLoader(u, universe.getCanvas());
        ImageComponent2D image = textureLoader.getImage();
        Background bg = new Background(image);
        bg.setApplicationBounds(new BoundingSphere(new Point3d(), Double.POSITIVE_INFINITY));
        BGBranch.addChild(bg);
        universe.getLocale().addBranchGraph(BGBranch);
        //Add world
        universe.getLocale().addBranchGraph(worldBG);


        // Create loader
        loader = new VrmlLoader();
    }

    /**
     * Gets the ModelInformation singleton.
     */
    public static ModelInformation getInstance() {
        if (instance == null) {
            // Created on the first call. Every caller then shares one universe, loaded model,
            // bounds and lights.
            instance = new ModelInformation();
        }

        return instance;
    }

    /**
     * Loads the model (to cache). Returns true if the model was successfully
     * loaded.
     */
    public boolean loadModel(File modelFile) {
        
        if(modelFile == null) return false;
        // This is set before loading, so after a failed load the file getters describe the new
        // file while the bounds and scene may not.
        this.modelFile = modelFile;

        // Scene information
        boolean modelLoaded = true;

        // Only these three exceptions turn into a false result; any other exception reaches the
        // caller.
        try {
            // Clear scene as a precaution
            clearScene();

            // Load scene and attach to world branch graph (required for calculating bounds)
            scene = loader.load(modelFile.toURI().toURL());
            // Allow the loaded model to be detached again
            scene.getSceneGroup().setCapability(BranchGroup.ALLOW_DETACH);
            worldBG.addChild(scene.getSceneGroup());

            // We need to update the bounding box
            boundingBox = BoundingBoxHelper.getBoundingBox(worldBG);
            
            // Use our own lights only when the model has none
            if (scene.getLightNodes().length > 0) {
                ambientLight.setEnable(false);
                headlight.setHeadlightState(false);
            }
            else {
                ambientLight.setEnable(true);
                headlight.setHeadlightState(true);
            }
            // Update clip planes
            updateClipPlanes();

        } catch (MalformedURLException e) {
            e.printStackTrace();
            modelLoaded = false;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            modelLoaded = false;
        } catch (ParsingErrorException e) {
            e.printStackTrace();
            modelLoaded = false;
        }

        return modelLoaded;
    }
    
    /**
     * Replaces the current model with bg. In both branches the shared ambient light and headlight
     * end up off. A model without lights gets indoor lights added inside bg, so clearScene removes
     * them along with it.
     */
    public void setModel(BranchGroup bg){
        
        clearScene();
        worldBG.addChild(bg);
        
        // Check if lights exist
        final Light[] lightNodes = SGUtils.getNodesByType(bg, Light.class);
        // Only lights inside bg count; the shared ambient light is not searched.
        boolean lightsExist = (lightNodes.length > 0);
        System.out.println("setMode hasLights " + lightsExist);
        if (lightsExist) {
            for(Light light : lightNodes){
                System.out.println("  "+light.getClass());
            }
            ambientLight.setEnable(false);
            headlight.setHeadlightState(false);
        }
        else {
            ambientLight.setEnable(false);
            headlight.setHeadlightState(false);
            BranchGroup indoorLights = SGUtils.createIndoorLights();
            bg.addChild(indoorLights);
        }
        
        // We need to update the bounding box
        boundingBox = BoundingBoxHelper.getBoundingBox(worldBG);
        
        // Java 3D's default box spans -1 to 1 on each axis. This gives the clip planes and the
        // icon fit a finite volume instead of a null.
        if(boundingBox==null) {
            System.out.println("bounding box is null");
            boundingBox = new BoundingBox();
        }
        System.out.println("bbbbbbbb "+boundingBox);
        
        // Update clip planes
        updateClipPlanes();
    }


    /**
     * Generates an image that fits the model (in the current view).
     */
    public BufferedImage getIconImage() {
        // See if we can set a standard view
        ViewingPlatform vp = universe.getViewingPlatform();
        TransformGroup vpt = vp.getViewPlatformTransform();
        // Pitches the view 15 degrees downward and discards any earlier view transform, so each
        // icon starts from the same angle.
        double angle = Math.toRadians(15);
        Transform3D t3d = new Transform3D();
        t3d.rotX(-angle);
        vpt.setTransform(t3d);

        // Get a fit to view object without animation
        J3DFitToView fit = new J3DFitToView(universe.getCanvas().getView(), vpt);
        // Zero transition time applies the fit at once, before the capture below.
        fit.setTransitionTime(0);
        
        Point3d lower = new Point3d();
        Point3d upper = new Point3d();
        // Requires a model to have been loaded; boundingBox is null until then.
        boundingBox.getLower(lower);
        boundingBox.getUpper(upper);
        double[] _xyzMin = new double[3];
        lower.get(_xyzMin);
        double[] _xyzMax = new double[3];
        upper.get(_xyzMax);
        fit.fitToView(_xyzMin, _xyzMax);
        
        // Get an off screen image capture
        J3DOffScreenImageCapture imgCapture = J3DOffScreenImageCapture.getInstance();
        imgCapture.configure(universe.getCanvas().getView(), false);
        BufferedImage image = imgCapture.captureImage(ICON_SIZE, ICON_SIZE);

        return image;

    }

    /**
     * Gets model name.
     */
    public String getModelName() {
        if (modelFile == null) {
            return null;
        }

        String name = modelFile.getName();
        // Only the last extension is stripped: "chair.v2.wrl" gives "chair.v2". A name with no dot
        // is kept whole, and ".wrl" gives an empty name.
        int index = name.lastIndexOf('.');

        if (index != -1) {
            name = name.substring(0, index);
        }

        return name;
    }

    /**
     * Get bounding box coordinates.
     */
    public String getBoundingBox() {
        String bounds = "";

        if (boundingBox != null) {
            Point3d lower = new Point3d();
            Point3d upper = new Point3d();
            boundingBox.getLower(lower);
            boundingBox.getUpper(upper);

            // The two points are joined with no separator between them.
            bounds = lower.toString() + upper.toString();
        }

        return bounds;
    }

    /**
     * Gets the dimensions (in meters).
     */
    public String getDimensions() {

        String dimensions = "";

        if (boundingBox != null) {
            Point3d lower = new Point3d();
            Point3d upper = new Point3d();
            boundingBox.getLower(lower);
            boundingBox.getUpper(upper);

            double width = upper.x - lower.x;
            // Y is reported as depth and Z as height. A box from (0,0,0) to (2,1,3) gives
            // "2.0x1.0x3.0".
            double depth = upper.y - lower.y;
            double height = upper.z - lower.z;

            dimensions = width + "x" + depth + "x" + height;

        }

        return dimensions;

    }

    /**
     * Gets model triangle count.
     */
    public String getPolygonCount() {

        // Only a VRML scene can report a triangle count; anything else gives an empty string.
        if (scene == null || !(scene instanceof VrmlScene)) {
            return "";
        }
        VrmlScene vrmlscene = (VrmlScene) scene;
        return vrmlscene.getNumTris() + " triangles";
    }

    /**
     * Gets model file size (in bytes).
     */
    public String getFileSize() {
        if (modelFile != null) {
            return modelFile.length() + " bytes";
        } else {
            return "";
        }
    }

    /**
     * Gets model date modified.
     */
    public String getDateModified() {
        if (modelFile != null) {
            long ms = modelFile.lastModified();
            Date d = new Date(ms);
            // Short date style, formatted for the default locale.
            return DateFormat.getDateInstance(DateFormat.SHORT).format(d);
        } else {
            return "";
        }
    }

    /**
     * Check if model dimensions are within acceptable bounds. This method returns 
     * null if model dimensions are determined to lie within desired range, otherwise
     * it's a warning message telling whether the model is very large or very small.
     */
    public String getModelDimensionsWarning() {
        // Get approximate model size
        String result = null;

        if (boundingBox != null) {
            Point3d lower = new Point3d();
            Point3d upper = new Point3d();
            boundingBox.getLower(lower);
            boundingBox.getUpper(upper);
            
            double w = upper.x - lower.x;
            double d = upper.y - lower.y;
            double h = upper.z - lower.z;
            
            // Take largest dimension as an estimate of size
            double size = Math.max(h, Math.max(w, d));

            if (size > LARGE_DISTANCE || size < SMALL_DISTANCE) {
                if (size > LARGE_DISTANCE) {
                    // The bundle keys are the English message texts themselves.
                    result = BUNDLE.getString("THIS IS A VERY LARGE MODEL!");
                } else if (size < SMALL_DISTANCE) {
                    result = BUNDLE.getString("THIS IS A VERY SMALL MODEL!");
                }
            }
        }

        return result;
    }

    /**
     * Removes the loaded model from the world branch graph.
     */
    public void clearScene() {
        // Remove old applied node
        if (worldBG.numChildren() > 1) {
            // Child 0 is always the ambient light added in the constructor, so a loaded model is
            // always at index 1 and only one model is attached at a time. The background lives in
            // its own branch graph, so it does not shift this index.
            worldBG.removeChild(1);
        }
        scene = null;
    }

    /**
     * Updates the front and back clip planes to fit the current model.
     */
    private void updateClipPlanes() {
        BoundingSphere boundingSphere = new BoundingSphere(boundingBox);
        // The back clip is six times the bounding-sphere radius, and the front clip is a fixed
        // 1/2000 of that. For example, radius 10 gives back 60 and front 0.03.
        double distance = boundingSphere.getRadius() * 6.0;
        double frontClip = distance / 2000.0;
        
        universe.getViewer().getView().setFrontClipPolicy(View.VIRTUAL_EYE);
        universe.getViewer().getView().setBackClipPolicy(View.VIRTUAL_EYE);
        universe.getViewer().getView().setFrontClipDistance(frontClip);
        universe.getViewer().getView().setBackClipDistance(distance);

    }
}
