/*
 * A box whose width, height, depth, colour and origin anchor are observable properties. Each
 * change reaches ownerPropertyChange, which copies the colour into the shared Appearance's
 * material or the three sizes into the dimensions vector, then rebuilds the box. The rebuilt box
 * replaces the child of a fixed root BranchGroup, so the node returned by getObject stays the
 * same. getOffset picks the box's translation from the origo setting.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.vecmath.Color3f;

public class POBox extends DefaultPropertyOwner implements ParametricObject, DimensionObject, SetColor {
    public final Property<Float> width;
    public final Property<Float> height;
    public final Property<Float> depth;
    public final Property<Color3f> color;
    public final Property<Origo> origo;

    private final Vec3 dimensions = new Vec3(1f,1f,1f);
    private final Appearance appearance = ImageBoxGeometry.createAppearance();
    /**
     * Field initializers run in order before the constructor body, so dimensions (1,1,1) and
     * appearance already exist here, but origo is still null; getOffset's null check is what lets
     * this first build succeed.
     */
    private final BranchGroup rootBG = SGUtils.wrapInBrancGroup(createBox());

    public static enum Origo {
        TOP, CENTER
    }

    public POBox() {
        super();

        // Initial property values are read from the vector and material just used to build the
        // box, so properties and geometry agree from the start.
        this.width = addObjectProperty("width", dimensions.x);
        this.height = addObjectProperty("height", dimensions.y);
        this.depth = addObjectProperty("depth", dimensions.z);
        this.color = addObjectProperty("color", SGUtils.getDiffuseColor(appearance.getMaterial()));
        this.origo = addObjectProperty("origo", Origo.CENTER);
    }

    /**
     * A colour change edits the material in place, while a size change resyncs the dimensions
     * vector. Any event, including one for origo, then rebuilds the geometry from those values.
     */
    public void ownerPropertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() == color) {
            appearance.getMaterial().setDiffuseColor(color.get());
        } else if (evt.getSource() == width || evt.getSource() == height || evt.getSource() == depth) {
            dimensions.set(width.get(), height.get(), depth.get());
        }
        update();
    }

    public void setDimension(Vec3 d) {
        width.set(d.x);
        height.set(d.y);
        depth.set(d.z);
    }

    public Vec3 getDimension() {
        // Returns a new Vec3 built from dimensions rather than the field itself, so callers cannot
        // resize the box behind the properties.
        return new Vec3(dimensions);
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
    public Color3f getColor() {
        return color.get();
    }
    public void setColor(Color3f color) {
        this.color.set(color);
    }

    /**
     * Swaps only the root's child, so scene graphs already holding rootBG see the new box.
     */
    private void update() {
        rootBG.removeAllChildren();
        rootBG.addChild(createBox());
    }

    private BranchGroup createBox() {
        return SGUtils.wrapInBrancGroup(SGUtils.createTransformGroup(getOffset(), new Shape3D(ImageBoxGeometry.createBox(dimensions), appearance)));
    }

    /**
     * With TOP the box is shifted down by its full height, e.g. height 2 gives (0,-2,0); CENTER or
     * a null origo gives no shift.
     */
    public Vec3 getOffset() {
        if (origo != null && origo.get() == Origo.TOP) {
            return new Vec3(0, -height.get(),0);
        }
        return new Vec3();
    }

    @Override
    public BranchGroup getObject() {
        return rootBG;
    }

    public static void main(String[] args) {
        ParametricObjectViewer.view(POBox.class);
    }
}
