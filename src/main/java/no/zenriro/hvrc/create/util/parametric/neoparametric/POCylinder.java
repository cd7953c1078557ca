/*
 * A parametric cylinder with radius, height and color properties. Every property change replaces
 * its scene graph with a new cylinder built from the current values. The cylinder is lifted so its
 * base rests on y = 0. Its dimension methods map a bounding box to a radius and height using the
 * smaller horizontal extent.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.MathUtils;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.utils.geometry.Cylinder;
import org.jogamp.vecmath.Color3f;

public class POCylinder extends DefaultPropertyOwner implements ParametricObject, DimensionObject, SetColor {
    public final Property<Float> radius = addObjectProperty("radius", 1f);
    public final Property<Float> height = addObjectProperty("height", 1f);
    public final Property<Color3f> color;

    private final Appearance appearance = ImageBoxGeometry.createAppearance();
    /**
     * Radius, height and appearance must be initialized above this line, because createCylinder
     * reads all three.
     */
    private final BranchGroup rootBG    = SGUtils.wrapInBrancGroup(createCylinder());

    public POCylinder() {
        color = addObjectProperty("color", SGUtils.getDiffuseColor(appearance.getMaterial()));
    }

    /**
     * The material color is updated before the rebuild, so the new cylinder picks it up.
     */
    public void ownerPropertyChange(PropertyChangeEvent evt) {
        var source = evt.getSource();

        if (source == color) {
            appearance.getMaterial().setDiffuseColor(color.get());
        }

        update();
    }

    @Override
    public void setDimension(Vec3 d) {
        if (d != null) {
            // Example: d = (4, 2, 3) gives radius 1.5 and height 2, so the reported size becomes
            // (3, 2, 3).
            float maxRadius = Math.min(d.x, d.z) * 0.5f;
            // Nothing is written when both values already match within MathUtils.isEqual. A null
            // dimension is ignored entirely.
            if (!MathUtils.isEqual(d.y, height.get()) || !MathUtils.isEqual(maxRadius, radius.get())) {
                radius.set(maxRadius);
                height.set(d.y);
            }
        }
    }

    @Override
    public Vec3 getDimension() { return new Vec3(radius.get() * 2f, height.get(), radius.get() * 2f); }

    @Override
    public Axis getAllowedAxis() { return Axis.XYZ; }

    public float getRadius() { return radius.get(); }
    public void setRadius(float r) { radius.set(r); }
    public float getHeight() { return height.get(); }
    public void setHeight(float h) { height.set(h); }

    public Color3f getColor() { return color.get(); }
    @Override
    public void setColor(Color3f color) { this.color.set(color); }

    private void update() {
        rootBG.removeAllChildren();
        rootBG.addChild(createCylinder());
    }

    private BranchGroup createCylinder() {
        // The cylinder is built with 25 divisions around and 25 along its height, then lifted by
        // half its height so its base sits at y = 0.
        var tg = SGUtils.createTransformGroup(new Vec3(0, Math.abs(height.get())/2f, 0),
                new Cylinder(radius.get(), height.get(), Cylinder.GENERATE_NORMALS, 25, 25, appearance));

        return SGUtils.wrapInBrancGroup(tg);
    }

    @Override
    public BranchGroup getObject() { return rootBG; }

    /**
     * Opens the cylinder in ParametricObjectViewer.
     */
    public static void main(String[] args) { ParametricObjectViewer.view(POCylinder.class); }
}
