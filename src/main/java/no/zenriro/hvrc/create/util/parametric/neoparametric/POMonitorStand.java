/*
 * Builds a parametric monitor stand in the Java3D scene graph: a flat base box, an upright stand
 * box, a horizontal cylindrical anchor bar, a block joining the bar to the stand, and one named
 * snap point. Sizes, placement and angle come from Property fields. Any change other than color
 * rebuilds the shapes and transforms in updateGeometry, while a color change only retunes the
 * shared material. The transform groups nest base, then stand, then anchor, so each part is placed
 * relative to its parent and moves with it. getObject returns the root branch group that the
 * constructor builds once.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.beans.PropertyChangeEvent;
import java.util.HashMap;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.MathUtils;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.Cylinder;
import org.jogamp.vecmath.Color3f;

public class POMonitorStand extends DefaultPropertyOwner implements ParametricObject, DimensionObject, SetColor, GetSnapPoints {

    public final Property<Float> anchorAngle;
    public final Property<Float> anchorHeightPercentage;
    public final Property<Float> anchorOffsetFromStandPercentage;
    public final Property<Float> standHeight;
    public final Property<Float> baseWidth;
    public final Property<Float> baseHeight;
    public final Property<Float> baseDepth;
    public final Property<Color3f> color;

    /**
     * Every stand shape except the snap marker uses this one appearance, so recoloring its
     * material recolors the whole stand.
     */
    private final Appearance appearance;
    private final BranchGroup rootBG;
    /**
     * The snap marker has its own appearance, so the color property never touches it.
     */
    private final Appearance snapBoxAppearance;

    /**
     * The constructor nests these: baseTG holds standTG, which holds anchorTG, and anchorTG holds
     * the snap point chain, the rotated bar and the joining block; each transform is local to its
     * parent.
     */
    private final TransformGroup baseTG;
    private final TransformGroup standTG;
    private final TransformGroup anchorTG;
    private final TransformGroup snapBoxPointTG;
    private final TransformGroup snapBoxVisOffsetTG;
    private final TransformGroup anchorVisTG;
    private final BranchGroup baseVisBG;
    private final BranchGroup standVisBG;
    private final BranchGroup snapBoxVisBG;
    private final BranchGroup anchorVisBG;
    private final BranchGroup anchorOffsetVisBG;

    /**
     * These are fractions, not percents: the stand is 0.4 of the base width and 0.2 of the base
     * depth.
     */
    private float standWidthPercentage = 0.4f;
    private float standDepthPercentage = 0.2f;

    private float snapBoxExtents = 0.05f;
    /**
     * Fraction of the stand depth used as the anchor bar radius; with default sizes this is 0.04 *
     * 0.35 = 0.014.
     */
    float anchorWidthPercentage = 0.35f;

    public POMonitorStand() {
        // The appearances must exist before the properties, because the color property's default
        // is read from this material.
        snapBoxAppearance = ImageBoxGeometry.createSnapBoxAppearance();
        appearance = ImageBoxGeometry.createAppearance();

        anchorAngle = addObjectProperty("anchorAngle", 0f);
        anchorHeightPercentage = addObjectProperty("anchorHeightPercentage", 85f);
        anchorOffsetFromStandPercentage = addObjectProperty("anchorOffsetFromStandPercentage", 45f);
        standHeight = addObjectProperty("standHeight", 0.3f);
        baseWidth = addObjectProperty("baseWidth", 0.2f);
        baseHeight = addObjectProperty("baseHeight", 0.01f);
        baseDepth = addObjectProperty("baseDepth", 0.2f);
        color = addObjectProperty("color", SGUtils.getDiffuseColor(appearance.getMaterial()));

        baseTG = SGUtils.createTransformGroup();
        standTG = SGUtils.createTransformGroup();
        anchorTG = SGUtils.createTransformGroup();
        snapBoxPointTG = SGUtils.createTransformGroup();
        // This name becomes the key that getSnapPoints returns for the point.
        snapBoxPointTG.setName("snapBox_1");
        snapBoxVisOffsetTG = SGUtils.createTransformGroup();
        anchorVisTG = SGUtils.createTransformGroup();

        baseTG.addChild(standTG);
        standTG.addChild(anchorTG);
        anchorTG.addChild(snapBoxPointTG);
        snapBoxPointTG.addChild(snapBoxVisOffsetTG);
        anchorTG.addChild(anchorVisTG);

        baseVisBG = SGUtils.createBranchGroup();
        standVisBG = SGUtils.createBranchGroup();
        snapBoxVisBG = SGUtils.createBranchGroup();
        anchorVisBG = SGUtils.createBranchGroup();
        anchorOffsetVisBG = SGUtils.createBranchGroup();
        baseTG.addChild(baseVisBG);
        standTG.addChild(standVisBG);
        snapBoxVisOffsetTG.addChild(snapBoxVisBG);
        anchorVisTG.addChild(anchorVisBG);
        anchorTG.addChild(anchorOffsetVisBG);

        {
            // The snap marker keeps a fixed size, so it is built once here rather than in
            // updateGeometry.
            Shape3D snapBoxVis = new Shape3D(ImageBoxGeometry.createBox(new Vec3(snapBoxExtents, snapBoxExtents, snapBoxExtents)), snapBoxAppearance);
            snapBoxVisBG.addChild(SGUtils.wrapInBrancGroup(snapBoxVis));
        }

        rootBG = SGUtils.wrapInBrancGroup(baseTG);

        // This runs only after every property exists, since updateGeometry reads all of them.
        update();
    }

    public void ownerPropertyChange(PropertyChangeEvent e) {
        // Color needs no rebuild because all stand shapes share appearance, so setting its diffuse
        // color is enough; every other property change falls through to a full rebuild.
        if (e.getSource() == color) {
            appearance.getMaterial().setDiffuseColor(color.get());
            return;
        }

        update();
    }

    public void update() {
        updateGeometry();
    }

    private void updateGeometry() {
        Vec3 baseSize = new Vec3(baseWidth.get(), baseHeight.get(), baseDepth.get());

        {
            Shape3D shape = new Shape3D(ImageBoxGeometry.createBox(baseSize), appearance);
            Node node = SGUtils.wrapInBrancGroup(shape);
            // The old shape is removed before the new one is added, so repeated rebuilds replace
            // geometry instead of piling it up.
            baseVisBG.removeAllChildren();
            baseVisBG.addChild(node);
        }

        // With defaults (0.2, 0.01, 0.2) and standHeight 0.3, this gives (0.08, 0.3, 0.04).
        Vec3 standSize = new Vec3(baseSize.x * standWidthPercentage, standHeight.get(), baseSize.z * standDepthPercentage);

        {
            Shape3D shape = new Shape3D(ImageBoxGeometry.createBox(standSize), appearance);

            // Lifts the stand by the base height and pushes it toward the back edge of the base,
            // leaving a gap of a tenth of the stand depth; defaults give z = -0.1 + 0.02 + 0.004 =
            // -0.076.
            standTG.setTransform(new Mat4().setTranslation_(new Vec3(
                    0f,
                    baseSize.y,
                    -baseSize.z * 0.5f + standSize.z * 0.5f + standSize.z * 0.1f
            )));

            Node node = SGUtils.wrapInBrancGroup(shape);
            standVisBG.removeAllChildren();
            standVisBG.addChild(node);
        }

        // x is the bar radius and z is the bar length, which equals the stand width.
        Vec3 anchorBarSize = new Vec3(standSize.z * anchorWidthPercentage, 0.1f, standSize.x);

        // Java3D's Cylinder takes the radius and then the height, here 0.014 and 0.08 with
        // defaults, with 25 divisions each way.
        Node shape = new Cylinder(anchorBarSize.x, anchorBarSize.z, Cylinder.GENERATE_NORMALS, 25, 25, appearance);

        // The percent is clamped to 0..100 and then scaled by the stand depth; 45% of 0.04 gives
        // 0.018.
        float anchorOffsetZWorld = MathUtils.clamp(anchorOffsetFromStandPercentage.get(), 0f, 100f) / 100f * standSize.z;

        float anchorHeightPer = MathUtils.clamp(anchorHeightPercentage.get(), 0f, 100f) / 100f;

        {
            Mat4 mat = new Mat4();
            {
                // Height runs from one radius at 0% to standHeight minus one radius at 100%,
                // keeping the bar within the stand's height; defaults give 0.014 + 0.85 * (0.3 -
                // 0.028) = 0.2452 up and 0.014 + 0.0091 + 0.018 = 0.0411 along Z.
                mat.setTranslation(new Vec3(
                    0f,
                    anchorBarSize.x + anchorHeightPer * (standSize.y - anchorBarSize.x * 2f),
                    anchorBarSize.x + anchorBarSize.x * (1f - anchorWidthPercentage) + anchorOffsetZWorld
                ));
            }
            anchorTG.setTransform(mat);
        }
        {
            Mat4 mat = new Mat4();
            // Composes a rotation of minus anchorAngle degrees about X with an offset of one bar
            // radius along Z, so the snap point swings around the anchor origin as the angle
            // changes.
            mat.mul_(new Mat4().setEulerDeg(new Vec3(-anchorAngle.get(), 0f, 0f)));
            mat.mul_(new Mat4().setTranslation_(new Vec3(0f, 0f, anchorBarSize.x)));
            snapBoxPointTG.setTransform(mat);
        }
        {
            // Lowers the marker by half of snapBoxExtents.
            Mat4 mat = new Mat4().setTranslation_(new Vec3(0f, snapBoxExtents * -0.5f, 0f));
            snapBoxVisOffsetTG.setTransform(mat);
        }
        {
            Mat4 mat = new Mat4();
            // Turns the cylinder 90 degrees so that its length, which Java3D's Cylinder builds
            // along Y, lies across the stand width.
            mat.rotateEulerDeg(0f, 0f, 90f);
            anchorVisTG.setTransform(mat);
        }

        anchorVisBG.removeAllChildren();
        {
            Node node = SGUtils.wrapInBrancGroup(shape);
            anchorVisBG.addChild(node);
        }

        {
            // The joining box takes the bar length as width, the bar diameter as height and twice
            // the offset as depth, placed one radius down and one offset back from the anchor;
            // defaults give size (0.08, 0.028, 0.036) at (0, -0.014, -0.018).
            Mat4 offsetMat = new Mat4();
            offsetMat.setTranslation(new Vec3(0f, -anchorBarSize.x, -anchorOffsetZWorld));

            Node node = SGUtils.wrapInBrancGroup(SGUtils.createTransformGroup(
                    offsetMat,
                    new Shape3D(ImageBoxGeometry.createBox(new Vec3(anchorBarSize.z, anchorBarSize.x * 2f, anchorOffsetZWorld * 2f)), appearance)));
            anchorOffsetVisBG.removeAllChildren();
            anchorOffsetVisBG.addChild(node);
        }
    }

    @Override
    public BranchGroup getObject() {
        return rootBG;
    }

    @Override
    public void setDimension(Vec3 dimension) {
        baseWidth.set(dimension.x);
        baseDepth.set(dimension.z);
        standHeight.set(dimension.y);
    }

    @Override
    public Vec3 getDimension() {
        return new Vec3(1, 1, 1);
    }

    @Override
    public Axis getAllowedAxis() {
        return Axis.Y;
    }

    public void setAnchorAngle(float value) {
        anchorAngle.set(value);
    }

    public float getAnchorAngle() {
        return anchorAngle.get();
    }

    public void setAnchorHeightPercentage(float value) {
        anchorHeightPercentage.set(value);
    }

    public float getAnchorHeightPercentage() {
        return anchorHeightPercentage.get();
    }

    public void setAnchorOffsetFromStandPercentage(float value) {
        anchorOffsetFromStandPercentage.set(value);
    }

    public float getAnchorOffsetFromStandPercentage() {
        return anchorOffsetFromStandPercentage.get();
    }

    public void setStandHeight(float value) {
        standHeight.set(value);
    }

    public float getStandHeight() {
        return standHeight.get();
    }

    public void setBaseWidth(float value) {
        baseWidth.set(value);
    }

    public float getBaseWidth() {
        return baseWidth.get();
    }

    public void setBaseHeight(float value) {
        baseHeight.set(value);
    }

    public float getBaseHeight() {
        return baseHeight.get();
    }

    public void setBaseDepth(float value) {
        baseDepth.set(value);
    }

    public float getBaseDepth() {
        return baseDepth.get();
    }

    @Override
    public void setColor(Color3f color) {
        this.color.set(color);
    }

    public Color3f getColor() {
        return color.get();
    }

    @Override
    public HashMap<String, Object> getSnapPoints() {
        // Each call returns a fresh map that holds the single snap transform under its name,
        // snapBox_1.
        HashMap<String, Object> pointTGs = new HashMap<>();
        pointTGs.put(snapBoxPointTG.getName(), snapBoxPointTG);
        return pointTGs;
    }
}
