/*
 * Represents an ellipsoid as a unit sphere scaled by half of width, height and depth and lifted so
 * its lowest point sits at y = 0. The three sizes and the color are properties. On any property
 * event, ownerPropertyChange first copies a new color into the shared Appearance and then rebuilds
 * the sphere. Rebuilding swaps only the child of rootBG, so the node returned by getObject stays
 * the same for the object's lifetime.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.utils.geometry.Sphere;
import org.jogamp.vecmath.Color3f;

public class POScaledSphere extends DefaultPropertyOwner implements ParametricObject, DimensionObject, SetColor {

    public final Property<Float> width = addObjectProperty("width", 1f);

    public final Property<Float> height = addObjectProperty("height", 1f);

    public final Property<Float> depth = addObjectProperty("depth", 1f);

    public final Property<Color3f> color;

    private final Appearance appearance;
    private final BranchGroup rootBG;

    public POScaledSphere() {
        // The appearance must exist before createSphere runs, since the sphere is built with it;
        // the color property is then seeded from that material's diffuse color.
        appearance = ImageBoxGeometry.createAppearance();
        rootBG = SGUtils.wrapInBrancGroup(createSphere());
        color = addObjectProperty("color", SGUtils.getDiffuseColor(appearance.getMaterial()));

    }

    @Override
    public void ownerPropertyChange(PropertyChangeEvent evt) {
        // Events are matched by identity against the property object itself.
        if (evt.getSource() == color) {
            appearance.getMaterial().setDiffuseColor(color.get());
        }
        update();
    }

    @Override
    public void setDimension(Vec3 dim) {
        // A null vector leaves all three sizes unchanged.
        if (dim != null) {
            width.set(dim.x);
            height.set(dim.y);
            depth.set(dim.z);
        }
    }

    @Override
    public Vec3 getDimension() {
        return new Vec3(width.get(), height.get(), depth.get());
    }

    @Override
    public Axis getAllowedAxis() {
        return Axis.XYZ;
    }

    public float getWidth() {
        return width.get();
    }

    public void setWidth(final float width) {
        this.width.set(width);
    }

    public float getHeight() {
        return height.get();
    }

    public void setHeight(final float height) {
        this.height.set(height);
    }

    public float getDepth() {
        return depth.get();
    }

    public void setDepth(final float depth) {
        this.depth.set(depth);
    }

    public Color3f getColor() {
        return color.get();
    }

    @Override
    public void setColor(final Color3f color) {
        this.color.set(color);
    }

    private void update() {
        // Clearing and refilling keeps rootBG as the same node while its only child is replaced.
        rootBG.removeAllChildren();
        rootBG.addChild(createSphere());
    }

    private BranchGroup createSphere() {
        final Mat4 transform = new Mat4();
        // Lifting by half the absolute height puts the bottom at y = 0; with the default height 1
        // the center sits at 0.5 and the shape spans 0 to 1.
        transform.setTranslation(new Vec3(0, Math.abs(height.get()) / 2, 0));
        // The sphere has radius 1, so halving each size makes the extents equal the sizes, e.g.
        // width 2 gives an x radius of 1.
        transform.setScale(width.get() / 2f, height.get() / 2f, depth.get() / 2f);

        return SGUtils.wrapInBrancGroup(SGUtils.createTransformGroup(transform, new Sphere(1.0f, appearance)));
    }

    @Override
    public BranchGroup getObject() {
        return rootBG;
    }

    public static void main(final String[] args) {
        ParametricObjectViewer.view(POScaledSphere.class);
    }

}
