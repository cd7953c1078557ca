/*
 * Models a camera viewpoint as a scene graph: root holds a rotation TransformGroup, which holds a
 * Switch around a copy of a camera model. The model is loaded once from a VRML resource and cached
 * in a static field. Each instance gets its own deep clone of that model. Pitch, yaw and roll are
 * float properties in radians. Each change keeps the changed angle in range and then rebuilds the
 * rotation transform. getViewTransform builds the same rotation on demand for callers that need a
 * matrix rather than the node.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.beans.PropertyChangeEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.PluggableLoader;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.boundingbox.BoundingBoxHelper;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.loaders.Scene;

public class POViewpoint extends DefaultPropertyOwner
    implements ParametricObject
{
    private static final Logger log = Logger.getLogger(POViewpoint.class.getName());
    private static final String MODEL_PATH = "no/zenriro/hvrc/create/core/vrml/ViewpointCamera.wrl";
    /**
     * These bounds are in radians: yaw and roll wrap within ±TWO_PI, and pitch is held within
     * ±HALF_PI.
     */
    private static final float TWO_PI = (float)(Math.PI * 2);
    private static final float HALF_PI = (float)(Math.PI / 2);

    public final Property<Float> pitch =
        addObjectProperty("pitch", 0f);

    public final Property<Float> yaw =
        addObjectProperty("yaw", 0f);

    public final Property<Float> roll =
        addObjectProperty("roll", 0f);

    private final BranchGroup root = SGUtils.createBranchGroup();
    private final TransformGroup rotation = SGUtils.createTransformGroup();
    private final Switch visibilitySwitch;
    /**
     * Lazily built by getViewPointGeometry and shared by all instances, which only ever receive
     * clones of it.
     */
    private static BranchGroup viewpointBG = null;

    public POViewpoint()
    {
        root.addChild(rotation);

        visibilitySwitch =
            SGUtils.createSwitch(new Node[]{getViewPointGeometry()});

        rotation.addChild(visibilitySwitch);

        // Applies the default angles so the rotation group is set before any property change event
        // arrives.
        update();
        
        // Make visualization visible by default
        setVisualisationVisible(true);
    }

    /**
     * Shows or hides the geometry that visualises the viewpoint.
     */
    public void setVisualisationVisible(boolean isVisible)
    {
        if (isVisible) {
            visibilitySwitch.setWhichChild(Switch.CHILD_ALL);
        }
        else {
            visibilitySwitch.setWhichChild(Switch.CHILD_NONE);
        }
    }
    
    public boolean isVisualisationVisible()
    {
        // Any Switch value other than CHILD_NONE counts as visible, including a single selected
        // child index.
        return visibilitySwitch.getWhichChild() != Switch.CHILD_NONE;
    }
    
    @Override
    protected void ownerPropertyChange(PropertyChangeEvent evt)
    {
        // Only the property that fired is normalised; update then rebuilds the rotation from all
        // three current values.
        if (evt.getSource() == roll) {
            clampProperty(roll, -TWO_PI, TWO_PI);
        }
        else if (evt.getSource() == pitch) {
            // Pitch is clamped rather than wrapped, so 2.0 becomes HALF_PI (about 1.5708) and -3.0
            // becomes -HALF_PI.
            pitch.set(Math.min(pitch.get(), HALF_PI));
            pitch.set(Math.max(pitch.get(), -HALF_PI));
        }
        else if (evt.getSource() == yaw) {
            clampProperty(yaw, -TWO_PI, TWO_PI);
        }

        update();
    }

    /**
     * Wraps by adding |min| or subtracting |max| until the value lies in range. With ±TWO_PI, 7.0
     * becomes 7.0 - 6.2832 = 0.7168, and -7.0 becomes -0.7168. Values already in range are set
     * back unchanged.
     */
    private void clampProperty(Property<Float> p, float min, float max)
    {
        float v = p.get();

        while (v < min) {
            v += Math.abs(min);
        }

        while (v > max) {
            v -= Math.abs(max);
        }

        p.set(v);
    }

    private void update()
    {
        Mat4 pitchMat = new Mat4().rotateEuler(pitch.get(), 0, 0);
        Mat4 yawMat = new Mat4().rotateEuler(0, yaw.get(), 0);
        Mat4 rollMat = new Mat4().rotateEuler(0, 0, roll.get());
        // The yaw matrix is on the left of the product, followed by pitch and then roll;
        // getViewTransform uses the same order, and both must change together.
        rotation.setTransform(yawMat.mul_(pitchMat).mul_(rollMat));
    }

    
    /**
     * Returns the view point Scenegraph
     */
    @Override
    public BranchGroup getObject() {
        return root;
    }

    public TransformGroup getRotationGroup() {
        return rotation;
    }

    public void setPitch(float p) {
        pitch.set(p);
    }

    public float getPitch() {
        return pitch.get();
    }

    public void setYaw(float h) {
        yaw.set(h);
    }

    public float getYaw() {
        return yaw.get();
    }

    public void setRoll(float r) {
        roll.set(r);
    }

    public float getRoll() {
        return roll.get();
    }

    private static BranchGroup getViewPointGeometry()
    {
        if (viewpointBG == null) {
            viewpointBG = createViewpointBG();
        }

        // A Java 3D node can have only one parent, so every viewpoint needs its own deep copy of
        // the cached model.
        return (BranchGroup)viewpointBG.cloneTree(true);
    }
    
    public Mat4 getViewTransform()
    {
        Mat4 view = new Mat4();

        Mat4 pitchMat = new Mat4().rotateEuler(pitch.get(), 0, 0);
        Mat4 yawMat = new Mat4().rotateEuler(0, yaw.get(), 0);
        Mat4 rollMat = new Mat4().rotateEuler(0, 0, roll.get());

        // Only the 3x3 rotation of a new matrix is set; the rotation node itself is not read.
        view.setRotation(yawMat.mul_(pitchMat).mul_(rollMat).getMatrix3d());

        return view;
    }


    private static BranchGroup createViewpointBG()
    {
        TransformGroup tg = SGUtils.createTransformGroup();

        Scene scene = PluggableLoader.load(ClassLoader.getSystemResource(MODEL_PATH));

        // A load error is logged as a warning and not thrown, so construction goes on with the
        // scene group of the returned result.
        if (scene instanceof PluggableLoader.Error) {
            PluggableLoader.Error error = (PluggableLoader.Error)scene;
            String msg = POViewpoint.class.getSimpleName() + ".reload failed load " + MODEL_PATH + ". because: " + error.getDescription();
            log.log(Level.WARNING, "Adding {0} to image cache", msg);
        }

        tg.addChild(scene.getSceneGroup());
        Vec3 size = new BBox( BoundingBoxHelper.getBoundingBox(scene.getSceneGroup())).getSize();
        // Finds the largest side of the bounding box. For a size of (0.4, 0.2, 0.5), maxDim is
        // 0.5, the scale factor is 0.2, and the longest side becomes 0.1.
        float maxDim = -1;
        for (float dim : size.toFloats()) {
            maxDim = Math.max(maxDim, dim);
        }
        
        // Scale the model so its largest dimension is 0.1
        float scaleFactor = 0.1f/maxDim;

        Vec3 scale = new Vec3(scaleFactor, scaleFactor, scaleFactor);

        // Shift the scaled model down by half its height
        Vec3 offset = new Vec3(size).scale(scale).scale(0, -0.5f, -0);
        
        // Scales first, then sets the translation. With a height of 0.2 and a scale of 0.2, the
        // scaled height is 0.04 and the model moves down by 0.02.
        tg.setTransform(new Mat4().scale(scale).setTranslation_(offset));

        return SGUtils.wrapInBrancGroup(tg);
    }

    
    /**
     * Opens this object in ParametricObjectViewer so it can be checked on its own.
     */
    public static void main(String[] args)
    {
        ParametricObjectViewer.view(POViewpoint.class);
    }

}
