/*
 * Describes a sphere by a single radius and a color, both kept as properties. ownerPropertyChange
 * applies color changes to the shared material and rebuilds the sphere under rootBG, which stays
 * the same node. As a dimension object it reports a cube of side 2 × radius and takes its radius
 * from the smaller horizontal extent of a box.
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
import org.jogamp.java3d.utils.geometry.Sphere;
import org.jogamp.vecmath.Color3f;

/**
 * Parametric Object for a sphere.
 */
public class POSphere extends DefaultPropertyOwner implements ParametricObject, DimensionObject, SetColor {

    public final Property<Float> radius = addObjectProperty("radius", 1f);

    public final Property<Color3f> color;

    private final Appearance appearance;

    private final BranchGroup rootBG;

    public POSphere() {
        appearance = ImageBoxGeometry.createAppearance();

        // Built before the color property exists; createSphere reads only the radius and
        // appearance.
        rootBG = SGUtils.wrapInBrancGroup(createSphere());

		color = addObjectProperty("color", SGUtils.getDiffuseColor(appearance.getMaterial()));
    }

	@Override
	public void ownerPropertyChange(PropertyChangeEvent evt) {
		if (evt.getSource() == color) {
			appearance.getMaterial().setDiffuseColor(color.get());
		}
		update();
	}

    /**
     * Uses half of the smaller of width and depth as the radius
     */
    @Override
    public void setDimension(Vec3 bbdim) {
        if (bbdim != null) {
            // use half of the shortest side
            float newSize = Math.min(bbdim.x, bbdim.z) * 0.5f;

            // The y extent is ignored: (3, 5, 2) gives radius min(3, 2) × 0.5 = 1. A value equal
            // by MathUtils.isEqual skips both the set and the rebuild.
            if (!MathUtils.isEqual(newSize, radius.get())) {
                radius.set(newSize);
				update();
            }
        }
    }

    /**
     * Returns (diameter, diameter, diameter)
     */
    @Override
    public Vec3 getDimension() {
        return new Vec3(radius.get() * 2f, radius.get() * 2f, radius.get() * 2f);
    }

    @Override
    public Axis getAllowedAxis() {
        return Axis.XYZ;
    }

    public float getRadius() {
        return radius.get();
    }

    public void setRadius(final float radius) {
        this.radius.set(radius);
    }

    public Color3f getColor() {
        return color.get();
    }

    @Override
    public void setColor(final Color3f color) {
        this.color.set(color);
    }

    private void update() {
        rootBG.removeAllChildren();
        rootBG.addChild(createSphere());
    }

    private BranchGroup createSphere() {
		// The sphere is shifted up by its radius so it rests on y = 0; radius 1 puts the center at
		// 1 and spans 0 to 2.
		return SGUtils.wrapInBrancGroup(SGUtils.createTransformGroup(new Vec3(0f, radius.get(), 0f),
				new Sphere(radius.get(), appearance)));
    }

	@Override
	public BranchGroup getObject() {
        return rootBG;
    }

    public static void main(final String[] args) {
		ParametricObjectViewer.view(POSphere.class);
    }
}
