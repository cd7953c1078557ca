/*
 * Wraps a StairSpiralAdvanced as a property-driven spiral stair with a square footprint. Every
 * property event copies all values into the stair, rebuilds it and lifts it by half its height
 * through tg. Colors go into two appearances, one for the trunk and one for the steps, which the
 * stair receives on each update. Depth is an alias of width, so reading or setting either one
 * touches the same property.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.awt.Color;
import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.create.util.parametric.architectural.util.StairSpiralAdvanced;
import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Color3f;

public class POStairSpiral extends DefaultPropertyOwner implements ParametricObject, DimensionObject, SetColor {
	public final Property<Float> width;

	public final Property<Float> height;

	public final Property<Color3f> color;

	public final Property<Color3f> colorTrunk;

	public final Property<Integer> numSteps;

	public final Property<Integer> numStepsFlat;

	public final Property<Integer> numSteps360;

	public final Property<Float> stepHeight;

	/**
	 * Holds the stair's root node; only its transform changes after construction.
	 */
	private TransformGroup tg;

	private BranchGroup rootBG;

	private StairSpiralAdvanced stair;

	/**
	 * Trunk and step appearances are handed to the stair on each update; property events set their
	 * diffuse colors.
	 */
	private Appearance appTrunk = ImageBoxGeometry.createAppearance(new Color3f(Color.DARK_GRAY.getColorComponents(null)));

	private Appearance appStep = ImageBoxGeometry.createAppearance(new Color3f(Color.LIGHT_GRAY.getColorComponents(null)));

	public POStairSpiral() {

		width = addObjectProperty("width", 2f);
		width.clamp(0f, Float.MAX_VALUE);

		height = addObjectProperty("height", 2.4f);
		height.clamp(0f, Float.MAX_VALUE);

		color = addObjectProperty("color", SGUtils.getDiffuseColor(appStep.getMaterial()));

		colorTrunk = addObjectProperty("colorTrunk", SGUtils.getDiffuseColor(appTrunk.getMaterial()));

		numSteps = addObjectProperty("numSteps", 25);
		// Steps are limited to 0..200, while the flat and per-turn counts only have to be
		// non-negative.
		numSteps.clamp(0, 200);

		numStepsFlat = addObjectProperty("numStepsFlat", 3);
		numStepsFlat.clamp(0, Integer.MAX_VALUE);

		numSteps360 = addObjectProperty("numSteps360", 15);
		numSteps360.clamp(0, Integer.MAX_VALUE);

		stepHeight = addObjectProperty("stepHeight", 0.03f);
		stepHeight.clamp(0f, Float.MAX_VALUE);

		stair = new StairSpiralAdvanced();
		stair.setSectionsNum(1);
		stair.setStairHeightRatio(1);
		stair.setStairWidthRatio(0.1f);

		// enable backfaces
		final PolygonAttributes pa = new PolygonAttributes();
		pa.setCullFace(PolygonAttributes.CULL_NONE);
		// Culling is turned off for the step appearance only; the trunk keeps its default.
		appStep.setPolygonAttributes(pa);

		// The stair's root node is attached here once; update rebuilds the stair without
		// re-attaching it.
		tg = SGUtils.createTransformGroup(new Mat4(), new Node[] { stair.getRootBG() });
		rootBG = SGUtils.wrapInBrancGroup(tg);

		// Runs after the stair and tg exist, since update configures one and moves the other.
		update();
	}

	@Override
	public void ownerPropertyChange(PropertyChangeEvent evt) {
		if (evt.getSource() == color) {
			appStep.getMaterial().setDiffuseColor(color.get());
		} else if (evt.getSource() == colorTrunk) {
			appTrunk.getMaterial().setDiffuseColor(colorTrunk.get());
		}

		// Every event, including a color change, reconfigures and rebuilds the whole stair.
		update();
	}

	@Override
	public BranchGroup getObject() {
		return rootBG;
	}

	public int getNumberOfSteps() {
		return numSteps.get();
	}

	public void setNumberOfSteps(final int steps) {
		this.numSteps.set(steps);
	}

	public int getNumberOfStepsFlat() {
		return numStepsFlat.get();
	}

	public void setNumberOfStepsFlat(final int numStepsFlat) {
		this.numStepsFlat.set(numStepsFlat);
	}

	public int getNumberOfSteps360() {
		return numSteps360.get();
	}

	public void setNumberOfSteps360(final int steps360) {
		this.numSteps360.set(steps360);
	}

	public float getStepHeight() {
		return stepHeight.get();
	}

	public void setStepHeight(final float stepHeight) {
		this.stepHeight.set(stepHeight);
	}

	public void setHeight(final float in) {
		this.height.set(in);
	}

	public float getHeight() {
		return height.get();
	}

	public void setWidth(final float in) {
		this.width.set(in);
	}

	public float getWidth() {
		return width.get();
	}

	// fake depth (width)
	public void setDepth(final float in) {
		this.width.set(in);
	}

	/**
	 * Depth reads the same width property, so the reported footprint is always square.
	 */
	public float getDepth() {
		return width.get();
	}

	@Override
	public void setDimension(final Vec3 bbdim) {
		bbdim.absolute();

		// The stair fits the smaller horizontal extent: (3, 2.4, 2) gives width 2 and height 2.4.
		width.set(Math.min(bbdim.x, bbdim.z));
		height.set(bbdim.y);
	}

	@Override
	public Vec3 getDimension() {
		return new Vec3(width.get(), height.get(), width.get());
	}

	@Override
	public Axis getAllowedAxis() {
		return Axis.XYZ;
	}

	public Color3f getColourTrunk() {
		return colorTrunk.get();
	}

	public void setColourTrunk(final Color3f colour) {
		this.colorTrunk.set(colour);
	}

	public Color3f getColor() {
		return color.get();
	}

	@Override
	public void setColor(final Color3f color) {
		this.color.set(color);
	}

	private void update() {
		// update components
		stair.setAppearance(appTrunk, appStep);
		// Single-element arrays fill the one section set up in the constructor.
		stair.setSectionNumSteps(new int[] { numSteps.get() });
		stair.setSectionNumStepsFlat(new int[] { numStepsFlat.get() });
		stair.setStairHeight(height.get());
		stair.setStairWidth(width.get());
		stair.setStairNumSteps360(numSteps360.get());
		stair.setStepHeight(stepHeight.get());

		// Called after all setters so the stair is regenerated from the complete set of values.
		stair.rebuild();

		// lift the stair by half its height
		tg.setTransform(new Mat4().translate(0, getHeight() * 0.5f, 0));

	}

	/**
	 * Opens the object in ParametricObjectViewer for a visual check.
	 */
	public static void main(final String args[]) {
		ParametricObjectViewer.view(POStairSpiral.class);
	}

}
