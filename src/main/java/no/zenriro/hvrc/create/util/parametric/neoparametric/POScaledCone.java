/*
 * Builds a cone scaled separately along x, y and z, and rebuilds it under a fixed rootBG whenever
 * a property changes. Each property event reaches ownerPropertyChange. That method updates the
 * shared material colour when the colour changed and then always replaces the inner branch group
 * with a newly scaled cone.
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
import org.jogamp.java3d.utils.geometry.Cone;
import org.jogamp.vecmath.Color3f;

public class POScaledCone extends DefaultPropertyOwner implements ParametricObject, DimensionObject, SetColor {

	public final Property<Float> width = addObjectProperty("width", 1f);
	public final Property<Float> height = addObjectProperty("height", 1f);
	public final Property<Float> depth = addObjectProperty("depth", 1f);
	public final Property<Color3f> color;
	
	
	private final Appearance appearance;
	private final BranchGroup rootBG;
	
	public POScaledCone() {
		this.appearance = ImageBoxGeometry.createAppearance();
		this.rootBG = SGUtils.wrapInBrancGroup(createCone());
		// Added after createCone, so the colour property starts from the material's current
		// diffuse colour.
		color = addObjectProperty("color", SGUtils.getDiffuseColor(appearance.getMaterial()));
	}
	
	@Override
	public void ownerPropertyChange(PropertyChangeEvent evt) {
		if (evt.getSource() == color) {
			appearance.getMaterial().setDiffuseColor(color.get());
		}
		update();
	}

	@Override
	public void setDimension(Vec3 dimension) {
		// A null dimension is ignored; each axis maps directly to width, height and depth, so
		// getDimension returns exactly what was set.
		if (dimension != null) {
			width.set(dimension.x);
			height.set(dimension.y);
			depth.set(dimension.z);
		}
	}

	@Override
	public Vec3 getDimension() {
		return new Vec3(getWidth(), getHeight(), getDepth());
	}

	@Override
	public Axis getAllowedAxis() {
		return Axis.XYZ;
	}

	public float getWidth() {
		return width.get();
	}
	
	public void setWidth(float width) {
		this.width.set(width);
	}
	
	public float getHeight() {
		return this.height.get();
	}
	
	public void setHeight(float height) {
		this.height.set(height);
	}
	
	public float getDepth() {
		return this.depth.get();
	}
	
	public void setDepth(float depth) {
		this.depth.set(depth);
	}
	
	public Color3f getColor() {
	    return color.get();
	}
	
	@Override
	public void setColor(Color3f color) {
	    this.color.set(color);
	}
	
	private void update() {
		rootBG.removeAllChildren();
		rootBG.addChild(createCone());
	}

	private BranchGroup createCone() {
		Mat4 m = new Mat4();
		// A unit Cone is centred on the origin, so lifting it by half the absolute height puts its
		// base on y = 0 when the height is positive.
		m.setTranslation(new Vec3(0, Math.abs(height.get()) / 2, 0));
		// The radius-1, height-1 cone is scaled to radii width/2 and depth/2; for example width 2,
		// height 3 and depth 4 give a 2 by 4 elliptical base and a cone 3 tall.
		m.setScale(width.get() / 2, height.get(), depth.get() / 2);

		return SGUtils.wrapInBrancGroup(SGUtils.createTransformGroup(m, new Cone(1, 1, appearance)));
	}
	
	@Override
	public BranchGroup getObject() {
		return rootBG;
	}

	public static void main(final String[] args) {
        ParametricObjectViewer.view(POScaledCone.class);
    }
}
