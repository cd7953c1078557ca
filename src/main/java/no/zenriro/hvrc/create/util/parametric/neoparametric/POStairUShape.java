/*
 * Builds a U-shaped staircase from two straight flights and a landing slab. The shape is set by
 * step width, landing length and width, stair length and total height. ownerPropertyChange turns
 * these into an overall size (x = 2 * stepWidth + landingLength, z = landingWidth + stairLength)
 * before update rebuilds the scene under root. POStairStraight.makeStair makes each flight at half
 * the total height, one at each X edge; the upper flight gets an extra (0, 180, 0) vector and sits
 * higher, and the landing spans the full X width at the +Z end. The right flag swaps the two
 * flights' X edges, and setDimension maps a requested size back onto the part properties.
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
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Color3f;

public class POStairUShape
        extends DefaultPropertyOwner
        implements ParametricObject, DimensionObject, SetColor {

    public final Property<Float> height;
    public final Property<Float> landingWidth;
    public final Property<Float> landingLength;
    public final Property<Float> stairLength;
    public final Property<Float> stepWidth;
    public final Property<Float> stepHeight;
    public final Property<Color3f> color;
    public final Property<Integer> numSteps;
    public final Property<Boolean> right;

    private final BranchGroup root = SGUtils.createBranchGroup();
    /**
     * Default size; the constructor replaces its y with defaultHeight, and the whole vector is
     * recomputed from the part properties on any size-related change.
     */
    private final Vec3 dimensions = new Vec3(4.0f, 4.0f, 4.0f);
    private final Appearance appearance;
    private float defaultHeight = 2.4f;

    public POStairUShape() {
        appearance = ImageBoxGeometry.createAppearance(new Color3f(Color.LIGHT_GRAY.getColorComponents(null)));
        // Done before the properties read dimensions. The defaults become landingLength 4/3,
        // landingWidth 0.8, stairLength 3.2 and stepWidth 4/3, which give back x = 2 * 4/3 + 4/3 =
        // 4 and z = 0.8 + 3.2 = 4, so the starting vector matches the formula in
        // ownerPropertyChange.
        dimensions.set(dimensions.x, defaultHeight, dimensions.z);

        height = addObjectProperty("height", dimensions.y);
        landingLength = addObjectProperty("landingLength", dimensions.x / 3.0f);
        landingWidth = addObjectProperty("landingWidth", dimensions.z * 0.2f);
        stairLength = addObjectProperty("stairLength", dimensions.z * 0.8f);
        stepWidth = addObjectProperty("stepWidth", dimensions.x / 3.0f);
        color = addObjectProperty("color", SGUtils.getDiffuseColor(appearance.getMaterial()));
        numSteps = addObjectProperty("numSteps", 10);
        numSteps.clamp(0, 200);
        stepHeight = addObjectProperty("stepHeight", 0.03f);
        stepHeight.clamp(0.0f, Float.MAX_VALUE);
        right = addObjectProperty("right", false);
        update();
    }

    /**
     * Colour goes to the material, any of the five size properties recomputes dimensions, and
     * every change then rebuilds the geometry.
     */
    public void ownerPropertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() == color) {
            appearance.getMaterial().setDiffuseColor(color.get());
        } else if (evt.getSource() == stepWidth || evt.getSource() == height || evt.getSource() == landingLength || evt.getSource() == landingWidth || evt.getSource() == stairLength) {
            // Example: stepWidth 1, landingLength 0.5, landingWidth 0.8 and stairLength 3 give x =
            // 2.5 and z = 3.8, with y equal to height.
            dimensions.set(stepWidth.get() * 2.0f + landingLength.get(), height.get(), landingWidth.get() + stairLength.get());
        }
        update();
    }

    /**
     * Two separate groups are built from the same size because a Java 3D node can have only one
     * parent. Each flight is stepWidth wide, half the height tall and stairLength deep.
     */
    private void update() {
        Vec3 stairSize = new Vec3(getStepWidth(), getHeight() / 2.0f, getStairLength());
        BranchGroup stair1 = POStairStraight.makeStair(stairSize, stepHeight.get(), numSteps.get(), appearance);
        BranchGroup stair2 = POStairStraight.makeStair(stairSize, stepHeight.get(), numSteps.get(), appearance);

        // Repeats makeStair's cap so the landing is as thick as a step. Height 2.4 gives 1.2 per
        // flight, and with 10 steps the cap is 0.12, so the default 0.03 stays.
        float sh = getStepHeight();
        {
            float maxStepHeight = stairSize.y / numSteps.get();
            if (sh > maxStepHeight)
                sh = maxStepHeight;
        }
        GeometryArray landingBase = ImageBoxGeometry.createBox(dimensions.x, sh, landingWidth.get());
        // The landing is centred at the +Z end: with z = 4 and landingWidth 0.8, its centre is at
        // 2 - 0.4 = 1.6. It sits one thickness below half the height.
        TransformGroup landingTG = SGUtils.createTransformGroup(new Vec3(0, height.get() / 2 - sh, dimensions.z / 2 - landingWidth.get() / 2), new Shape3D(landingBase, appearance));

        root.removeAllChildren();
        // Centres of the two step-wide strips at the X edges. With x = 4 and stepWidth 4/3 they
        // are 4/3 and -4/3, leaving the landing length between them.
        float x1stair = dimensions.x / 2 - stepWidth.get() / 2;
        float x2stair = -dimensions.x / 2 + stepWidth.get() / 2;

        // The lower flight is centred at a quarter of the height, which cancels makeStair's -Y/2
        // offset for a half-height flight. Both flights sit at the -Z end, e.g. -2 + 1.6 = -0.4
        // for depth 4 and stairLength 3.2.
        root.addChild(SGUtils.wrapInBrancGroup(SGUtils.createTransformGroup(new Vec3(right.get() ? x2stair : x1stair, height.get() * 0.25f, -dimensions.z / 2 + stairLength.get() / 2), stair1)));
        // The upper flight is centred at three quarters of the height, on the opposite X edge from
        // the lower one.
        root.addChild(SGUtils.wrapInBrancGroup(SGUtils.createTransformGroup(new Vec3(right.get() ? x1stair : x2stair, height.get() * 0.75f, -dimensions.z / 2 + stairLength.get() / 2), new Vec3(0, 180, 0), stair2)));
        root.addChild(SGUtils.wrapInBrancGroup(landingTG));
    }

    /**
     * Keeps the current step width unless two of them exceed the new width, in which case each
     * step gets half the width. Landing length takes the rest of X, landing width becomes the step
     * width, and the stair takes the rest of Z. Example: stepWidth 4/3 and d = (2, 3, 5): 8/3 > 2,
     * so sw = 1, landingLength 0, landingWidth 1, stairLength 4 and height 3, which the
     * ownerPropertyChange formula turns back into x = 2 and z = 5.
     */
    @Override
    public void setDimension(Vec3 d) {
        float sw = stepWidth.get();
        if (sw * 2 > d.x) {
            sw = d.x / 2;
        }
        landingLength.set(d.x - sw * 2);
        landingWidth.set(sw);
        stairLength.set(d.z - sw);
        stepWidth.set(sw);
        height.set(d.y);
    }

    @Override
    public Vec3 getDimension() {
        return new Vec3(dimensions); // return copy
    }

    @Override
    public Axis getAllowedAxis() {
        return Axis.XYZ;
    }

    public void setHeight(float height) {
        this.height.set(height);
    }

    public float getHeight() {
        return height.get();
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

    public void setStepWidth(float w) {
        stepWidth.set(w);
    }

    public float getStepWidth() {
        return stepWidth.get();
    }

    public void setLandingLength(float l) {
        landingLength.set(l);
    }

    public float getLandingLength() {
        return landingLength.get();
    }

    public void setLandingWidth(float w) {
        landingWidth.set(w);
    }

    public float getLandingWidth() {
        return landingWidth.get();
    }

    public void setStairLength(float l) {
        stairLength.set(l);
    }

    public float getStairLength() {
        return stairLength.get();
    }

    public void setRight(boolean right) {
        this.right.set(right);
    }

    public boolean isRight() {
        return right.get();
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

}
