/*
 * Builds a straight staircase as a Java 3D scene graph from width, height, depth, step count, step
 * thickness and colour properties. The constructor registers the properties and calls update once.
 * After that, every property change reaches ownerPropertyChange, which copies the colour into the
 * material or copies width, height and depth into the dimensions vector, then calls update to
 * rebuild the steps under the root group. The static makeStair does the geometry work, and
 * POStairUShape also uses it for each of its two flights.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.awt.Color;
import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Color3f;

public class POStairStraight
        extends DefaultPropertyOwner
        implements ParametricObject, DimensionObject, SetColor {

    public final Property<Float> width;
    public final Property<Float> height;
    public final Property<Float> depth;
    public final Property<Color3f> color;
    public final Property<Integer> numSteps;
    public final Property<Float> stepHeight;

    private final BranchGroup root = SGUtils.createBranchGroup();
    /**
     * Cached width, height and depth (defaults 1.0, 2.4, 2.0) that update and getDimension read;
     * it is refreshed only in ownerPropertyChange, when one of those three properties changes.
     */
    private final Vec3 dimensions = new Vec3(1.0f, 2.4f, 2.0f);
    private final Appearance appearance;

    public POStairStraight() {
        // The appearance must exist before the properties, because the colour property takes its
        // default from this material's diffuse colour.
        appearance = ImageBoxGeometry.createAppearance(new Color3f(Color.LIGHT_GRAY.getColorComponents(null)));

        width = addObjectProperty("width", dimensions.x);
        height = addObjectProperty("height", dimensions.y);
        depth = addObjectProperty("depth", dimensions.z);
        color = addObjectProperty("color", SGUtils.getDiffuseColor(appearance.getMaterial()));
        numSteps = addObjectProperty("numSteps", 10);
        // The step count is held between 0 and 200; with 0, the loop in makeStair creates no step
        // nodes.
        numSteps.clamp(0, 200);
        stepHeight = addObjectProperty("stepHeight", 0.03f);
        stepHeight.clamp(0.0f, Float.MAX_VALUE);
        // Built once here, after every property field is assigned, because update reads
        // dimensions, stepHeight and numSteps.
        update();
    }

    /**
     * Colour changes only touch the material, yet the geometry is rebuilt after every change; step
     * count and step height need no bookkeeping here because update reads them directly.
     */
    public void ownerPropertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() == color) {
            appearance.getMaterial().setDiffuseColor(color.get());
        } else if (evt.getSource() == width || evt.getSource() == height || evt.getSource() == depth) {
            dimensions.set(width.get(), height.get(), depth.get());
        }
        update();
    }

    @Override
    public void setDimension(Vec3 d) {
        width.set(d.x);
        height.set(d.y);
        depth.set(d.z);
    }

    @Override
    public Vec3 getDimension() {
        return new Vec3(dimensions); // return a copy
    }

    @Override
    public Axis getAllowedAxis() {
        return Axis.XYZ;
    }

    public void setWidth(float width) {
        this.width.set(width);
    }

    public float getWidth() {
        return width.get();
    }

    public void setHeight(float height) {
        this.height.set(height);
    }

    public float getHeight() {
        return height.get();
    }

    public void setDepth(float depth) {
        this.depth.set(depth);
    }

    public float getDepth() {
        return depth.get();
    }

    public void setNumberOfSteps(int n) {
        numSteps.set(n);
    }

    public int getNumberOfSteps() {
        return numSteps.get();
    }

    public void setStepHeight(float h) {
        stepHeight.set(h);
    }

    public float getStepHeight() {
        return stepHeight.get();
    }

    public Color3f getColor() {
        return color.get();
    }

    public void setColor(Color3f color) {
        this.color.set(color);
    }

    public BranchGroup getObject() {
        return root;
    }

    /**
     * Rebuilds the steps into the same root, so the group handed out by getObject shows the new
     * shape. makeStair offsets steps by -Y/2, and the lift by half the absolute height moves them
     * back up; Math.abs keeps the lift upward for a negative height.
     */
    private void update() {
        BranchGroup stair = makeStair(dimensions, stepHeight.get(), numSteps.get(), appearance);
        root.removeAllChildren();
        root.addChild(SGUtils.wrapInBrancGroup(SGUtils.createTransformGroup(new Vec3(0, Math.abs(dimensions.getY()) / 2, 0), stair)));
    }

    /**
     * Splits depth and height into numSteps equal treads and risers; each step is a box d.x wide,
     * stepHeight thick and one tread deep. Each step's TransformGroup is a child of the previous
     * one, so a constant offset of one riser up and one tread forward accumulates. Example with d
     * = (1, 2.4, 2.0), 10 steps and stepHeight 0.03: tread 0.2, riser 0.24, first step at y = 0.24
     * - 0.03 - 1.2 = -0.99, z = 0.1 - 1.0 = -0.9, tenth step at y = 1.17, z = 0.9.
     */
    public static BranchGroup makeStair(Vec3 d, float stepHeight, int numSteps, Appearance app) {
        BranchGroup bg = SGUtils.createBranchGroup();
        float stepSurfaceDepth = d.getZ() / numSteps;
        float stepSurfaceHeight = d.getY() / numSteps;
        // A step is never thicker than one riser; for instance 0.5 becomes 0.24 when height 2.4 is
        // split into 10 steps.
        if (stepHeight > stepSurfaceHeight)
            stepHeight = stepSurfaceHeight;

        // One geometry array is shared by every step's Shape3D; only the transforms differ.
        GeometryArray ga = ImageBoxGeometry.createBox(d.getX(), stepHeight, stepSurfaceDepth);
        TransformGroup[] tgs = new TransformGroup[numSteps];

        // The Transform3D and vector are reused across iterations, since setTransform takes the
        // transform's value at the time of the call.
        Transform3D t3d = new Transform3D();
        Vec3 translation = new Vec3();
        for (int i = 0; i < tgs.length; i++) {
            tgs[i] = new TransformGroup();
            // Only the first step hangs off the returned group and gets an absolute offset; each
            // later step gets the relative offset from its parent step.
            if (i == 0) {
                bg.addChild(tgs[i]);
                translation.set(0.0f, stepSurfaceHeight - stepHeight - d.getY() * 0.5f, stepSurfaceDepth * 0.5f - d.getZ() * 0.5f);
            } else {
                tgs[i-1].addChild(tgs[i]);
                translation.set(0.0f, stepSurfaceHeight, stepSurfaceDepth);
            }
            tgs[i].addChild(new Shape3D(ga, app));
            t3d.setIdentity();
            t3d.setTranslation(translation);
            tgs[i].setTransform(t3d);
        }
        return bg;
    }

    /**
     * Opens this object in the parametric viewer.
     */
    public static void main(String[] args) {
        ParametricObjectViewer.view(POStairStraight.class);
    }

}
