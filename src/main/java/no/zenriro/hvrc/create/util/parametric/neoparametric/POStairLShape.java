/*
 * Builds an L-shaped stair of two straight flights, each climbing half the total height, joined by
 * a square landing block at the corner. Flight A runs along one side over the lower half; flight B
 * sits at the far edge over the upper half, turned 90 or 270 degrees depending on the right flag.
 * Property events refresh the cached footprint when stepWidth, height or stairLength change, then
 * regenerate all children of root, which itself stays the same node.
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
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Color3f;

public class POStairLShape extends DefaultPropertyOwner implements ParametricObject, DimensionObject, SetColor {
	public final Property<Float> height;

	public final Property<Float> stairLength;

	public final Property<Float> stepWidth;

	public final Property<Float> stepHeight;

	public final Property<Color3f> color;

	public final Property<Integer> numSteps;

	public final Property<Boolean> right;

	// component fields
	private final BranchGroup root = SGUtils.createBranchGroup();

	/**
	 * Cached footprint, refreshed only when stepWidth, height or stairLength change. x and z are
	 * both stepWidth + stairLength. The defaults give height 2.4, stairLength ≈1.333 and stepWidth
	 * ≈0.667, which add up to 2.
	 */
	private final Vec3 dimensions = new Vec3(2, 3, 2);

	private final Appearance appearance = ImageBoxGeometry.createAppearance(new Color3f(Color.LIGHT_GRAY.getColorComponents(null)));

	private float defaultHeight = 2.4f;

	public POStairLShape() {
		// Only the height of the cached footprint is replaced; x and z keep 2, from which the
		// stairLength and stepWidth defaults below are derived.
		dimensions.set(dimensions.x, defaultHeight, dimensions.z);
		height = addObjectProperty("height", dimensions.y);
		stairLength = addObjectProperty("stairLength", dimensions.z / 3 * 2);
		stepWidth = addObjectProperty("stepWidth", dimensions.x / 3);
		color = addObjectProperty("color", SGUtils.getDiffuseColor(appearance.getMaterial()));

		numSteps = addObjectProperty("numSteps", 10);
		numSteps.clamp(0, 200);
		stepHeight = addObjectProperty("stepHeight", 0.03f);
		stepHeight.clamp(0f, Float.MAX_VALUE);
		right = addObjectProperty("right", false);
		// Runs once every property exists, because update reads all of them.
		update();
	}

	@Override
	public void ownerPropertyChange(PropertyChangeEvent evt) {
		if (evt.getSource() == color) {
			appearance.getMaterial().setDiffuseColor(color.get());
		} else if (evt.getSource() == stepWidth || evt.getSource() == height || evt.getSource() == stairLength) {
			dimensions.set(stepWidth.get() + stairLength.get(), height.get(), stepWidth.get() + stairLength.get());
		}

		update();
	}

	private void update() {
		final Vec3 dim = new Vec3(getStepWidth(), getHeight() / 2, getStairLength());
		// Two separate flights are made because a Java 3D node can only have one parent.
		final BranchGroup stairA = POStairStraight.makeStair(dim, stepHeight.get(), numSteps.get(), appearance);
		final BranchGroup stairB = POStairStraight.makeStair(dim, stepHeight.get(), numSteps.get(), appearance);

		float blockStepSize = this.getStepHeight();
		// Riser height of one flight, which caps the landing block's thickness. Defaults give 1.2
		// / 10 = 0.12, so the 0.03 step height is kept. With zero steps the float division gives
		// infinity and the step height is kept as is.
		final float stepHeight = dim.y / numSteps.get();

		if (blockStepSize > stepHeight) {
			blockStepSize = stepHeight;
		}

		final GeometryArray box = ImageBoxGeometry.createBox(stepWidth.get(), blockStepSize, stepWidth.get());

		// The block sits on the same x side as flight A; with the default footprint 2 and step
		// width ≈0.667 that is ±0.667.
		final float boxDisplacement = (right.get() ? (dimensions.x / 2 - stepWidth.get() / 2)
				: -dimensions.x / 2 + stepWidth.get() / 2);
		final TransformGroup tgBox = SGUtils.createTransformGroup(
				new Vec3(boxDisplacement, (height.get() / 2) - blockStepSize, (dimensions.z / 2 - stepWidth.get() / 2)),
				new Shape3D(box, appearance));

		root.removeAllChildren();

		// A hugs the chosen side and B the other end; for the defaults with right false, A is at x
		// ≈ -0.667 and B at x ≈ 0.333.
		final float displacementA = (right.get() ? (dimensions.x / 2 - stepWidth.get() / 2)
				: -dimensions.x / 2 + stepWidth.get() / 2);
		final float displacementB = (right.get() ? (-dimensions.x / 2 + stairLength.get() / 2)
				: dimensions.x / 2 - stairLength.get() / 2);

		// Flight A is centred at a quarter of the height, the middle of the lower half, near the
		// front edge.
		root.addChild(SGUtils.wrapInBrancGroup(
				SGUtils.createTransformGroup(
						new Vec3(displacementA, height.get() * 0.25f,
								-dimensions.z / 2 + stairLength.get() / 2),
						stairA)));

		// Flight B is centred at three quarters of the height along the back edge, turned about y
		// so it runs across the footprint.
		root.addChild(SGUtils.wrapInBrancGroup(
				SGUtils.createTransformGroup(
						new Vec3(displacementB, height.get() * 0.75f,
								dimensions.z / 2 - stepWidth.get() / 2),
						new Vec3(0, (right.get() ? 270f : 90f), 0), stairB)));

		root.addChild(SGUtils.wrapInBrancGroup(tgBox));
	}

	@Override
	public void setDimension(final Vec3 dim) {
		// The smaller horizontal extent is split one third for step width and two thirds for
		// flight length: (3, 2.4, 4) gives 1 and 2, and a square footprint of 3.
		final float xAndZ = Math.min(dim.x, dim.z);

		stepWidth.set(xAndZ / 3);
		stairLength.set(xAndZ - xAndZ / 3);
		height.set(dim.y);
	}

	@Override
	public Vec3 getDimension() {
		// A copy keeps callers from changing the cached footprint.
		return new Vec3(dimensions);
	}

	@Override
	public Axis getAllowedAxis() {
		return Axis.XYZ;
	}

	public void setHeight(final float height) {
		this.height.set(height);
	}

	public float getHeight() {
		return height.get();
	}

	public void setNumberOfSteps(final int steps) {
		this.numSteps.set(steps);
	}

	public int getNumberOfSteps() {
		return numSteps.get();
	}

	public void setStepHeight(final float stepHeight) {
		this.stepHeight.set(stepHeight);
	}

	public float getStepHeight() {
		return stepHeight.get();
	}

	public void setStepWidth(final float stepWidth) {
		this.stepWidth.set(stepWidth);
	}

	public float getStepWidth() {
		return stepWidth.get();
	}

	public void setStairLength(final float stairLength) {
		this.stairLength.set(stairLength);
	}

	public float getStairLength() {
		return stairLength.get();
	}

	public void setRight(final boolean right) {
		this.right.set(right);
	}

	public boolean isRight() {
		return right.get();
	}

	public Color3f getColor() {
		return color.get();
	}

	@Override
	public void setColor(final Color3f color) {
		this.color.set(color);
	}

	@Override
	public BranchGroup getObject() {
		return root;
	}
}
