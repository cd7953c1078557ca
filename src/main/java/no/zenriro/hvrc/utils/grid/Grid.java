package no.zenriro.hvrc.utils.grid;

import java.awt.Font;
import java.math.BigDecimal;
import java.math.MathContext;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BoundingBox;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.utils.geometry.Text2D;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;

/**
 * A horizontal grid of lines in the XZ plane at height yValue, rows cells deep (along Z) and
 * columns cells wide (along X), centred on (xValue, zValue). The two centre lines are drawn in the
 * origo colour; with showText the lines along the centre lines are labelled with their distance
 * from the centre. A new grid is hidden until setVisible(true).
 * <p>
 * Size, spacing and showText rebuild the grid at once; the x, y and z values take effect on the
 * next updateGrid or updateSpacing. Colours apply at once.
 */
public class Grid extends BranchGroup {

	private int rows;
	private int columns;
	private float spacing;
	private float xValue;
	private float yValue;
	private float zValue;
	private boolean showText;

	private final float[] gridColor = { 0.5f, 0.5f, 0.5f, 1f };
	private final float[] origoColor = { 0.8f, 0.2f, 0.2f, 1f };
	private final Appearance gridAppearance = createAppearance();
	private final Appearance origoAppearance = createAppearance();

	private final Switch visibleSwitch = SGUtils.createSwitch();
	private final TransformGroup transformTG = SGUtils.createTransformGroup();
	private BranchGroup content;

	/** 10 by 10 cells of 1, with labels. */
	public Grid() {
		this(10, 10, 1f, 0f, true);
	}

	public Grid(int rows, int columns, float spacing, float yValue, boolean showText) {
		setCapability(ALLOW_DETACH);
		setCapability(ALLOW_PARENT_READ);
		this.rows = rows;
		this.columns = columns;
		this.spacing = spacing;
		this.yValue = yValue;
		this.showText = showText;
		visibleSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		visibleSwitch.setWhichChild(Switch.CHILD_NONE);
		visibleSwitch.addChild(transformTG);
		addChild(visibleSwitch);
		applyColor(gridAppearance, gridColor);
		applyColor(origoAppearance, origoColor);
		updateGrid();
	}

	/** A visible grid without labels. */
	public static Grid createVisibleGridNoText(int rows, int columns, float spacing) {
		Grid grid = new Grid(rows, columns, spacing, 0f, false);
		grid.setVisible(true);
		return grid;
	}

	public void setVisible(boolean visible) {
		visibleSwitch.setWhichChild(visible ? Switch.CHILD_ALL : Switch.CHILD_NONE);
	}

	public boolean isVisible() {
		return visibleSwitch.getWhichChild() != Switch.CHILD_NONE;
	}

	public void setSize(int rows, int columns, float spacing) {
		this.rows = rows;
		this.columns = columns;
		this.spacing = spacing;
		updateGrid();
	}

	public void updateSpacing(float spacing) {
		this.spacing = spacing;
		updateGrid();
	}

	public float getSpacing() {
		return spacing;
	}

	public void setShowText(boolean showText) {
		this.showText = showText;
		updateGrid();
	}

	public void setXValue(float x) {
		xValue = x;
	}

	public void setYValue(float y) {
		yValue = y;
	}

	public void setZValue(float z) {
		zValue = z;
	}

	public float getXValue() {
		return xValue;
	}

	public float getYValue() {
		return yValue;
	}

	public float getZValue() {
		return zValue;
	}

	/** Places the whole grid; the grid's own values apply inside this transform. */
	public void setGridTransform(Transform3D t) {
		transformTG.setTransform(t);
	}

	/** Keeps the alpha. */
	public void setGridColor(float r, float g, float b) {
		setGridColor(r, g, b, gridColor[3]);
	}

	/** Alpha 1 is opaque and 0 invisible. */
	public void setGridColor(float r, float g, float b, float a) {
		set(gridColor, r, g, b, a);
		applyColor(gridAppearance, gridColor);
	}

	/** r, g, b, a */
	public float[] getGridColor() {
		return gridColor.clone();
	}

	public void setGridOrigoColor(float r, float g, float b, float a) {
		set(origoColor, r, g, b, a);
		applyColor(origoAppearance, origoColor);
	}

	/** r, g, b, a */
	public float[] getGridOrigoColor() {
		return origoColor.clone();
	}

	/**
	 * Resizes the grid to cover the box in X and Z, plus margin (0.2 adds 20 %) on each side, at
	 * the current spacing, and lays it at the bottom of the box.
	 */
	public void autoAdjust(BoundingBox box, double margin) {
		Point3d lower = new Point3d();
		Point3d upper = new Point3d();
		box.getLower(lower);
		box.getUpper(upper);
		double halfX = Math.max(Math.abs(lower.x - xValue), Math.abs(upper.x - xValue)) * (1 + margin);
		double halfZ = Math.max(Math.abs(lower.z - zValue), Math.abs(upper.z - zValue)) * (1 + margin);
		yValue = (float) lower.y;
		setSize(2 * Math.max(1, (int) Math.ceil(halfZ / spacing)), 2 * Math.max(1, (int) Math.ceil(halfX / spacing)), spacing);
	}

	/** Rebuilds the lines (and labels) from the current values. */
	public void updateGrid() {
		float width = columns * spacing;
		float depth = rows * spacing;
		float x0 = xValue - width / 2;
		float z0 = zValue - depth / 2;
		LineArray lines = new LineArray(Math.max(2, 2 * (rows + columns + 2)), GeometryArray.COORDINATES);
		int n = 0;
		for (int i = 0; i <= columns; i++)
			if (2 * i != columns)
				n = line(lines, n, x0 + i * spacing, z0, x0 + i * spacing, z0 + depth);
		for (int j = 0; j <= rows; j++)
			if (2 * j != rows)
				n = line(lines, n, x0, z0 + j * spacing, x0 + width, z0 + j * spacing);
		lines.setValidVertexCount(Math.max(2, n));
		LineArray origo = new LineArray(4, GeometryArray.COORDINATES);
		line(origo, line(origo, 0, xValue, z0, xValue, z0 + depth), x0, zValue, x0 + width, zValue);

		BranchGroup newContent = SGUtils.createBranchGroup();
		newContent.addChild(new Shape3D(lines, gridAppearance));
		newContent.addChild(new Shape3D(origo, origoAppearance));
		if (showText)
			addLabels(newContent);
		if (content != null)
			content.detach();
		content = newContent;
		transformTG.addChild(content);
	}

	private int line(LineArray lines, int n, float xa, float za, float xb, float zb) {
		lines.setCoordinate(n, new float[] { xa, yValue, za });
		lines.setCoordinate(n + 1, new float[] { xb, yValue, zb });
		return n + 2;
	}

	/** About ten labels per half axis, lying flat just in front of the lines they name. */
	private void addLabels(BranchGroup group) {
		int step = Math.max(1, Math.max(rows, columns) / 20);
		float height = spacing * step * 0.3f;
		Color3f color = new Color3f(gridColor[0], gridColor[1], gridColor[2]);
		for (int i = -columns / 2; i <= columns / 2; i += step)
			group.addChild(label(i * spacing, xValue + i * spacing, zValue, height, color));
		for (int j = -rows / 2; j <= rows / 2; j += step)
			if (j != 0)
				group.addChild(label(j * spacing, xValue, zValue + j * spacing, height, color));
	}

	private TransformGroup label(float value, float x, float z, float height, Color3f color) {
		Text2D text = new Text2D(new BigDecimal(value).round(new MathContext(4)).stripTrailingZeros().toPlainString(), color, "SansSerif", 32, Font.PLAIN);
		// Text2D is 1/256 unit per pixel and about 40 pixels high at size 32.
		Mat4 m = new Mat4().translate(x, yValue, z).rotateEulerDeg(-90, 0, 0).scale(height * 256 / 40);
		return SGUtils.createTransformGroup(m, text);
	}

	private static Appearance createAppearance() {
		Appearance app = new Appearance();
		ColoringAttributes ca = new ColoringAttributes();
		ca.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
		app.setColoringAttributes(ca);
		TransparencyAttributes ta = new TransparencyAttributes(TransparencyAttributes.NONE, 0f);
		ta.setCapability(TransparencyAttributes.ALLOW_MODE_WRITE);
		ta.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
		app.setTransparencyAttributes(ta);
		return app;
	}

	private static void applyColor(Appearance app, float[] rgba) {
		app.getColoringAttributes().setColor(rgba[0], rgba[1], rgba[2]);
		TransparencyAttributes ta = app.getTransparencyAttributes();
		ta.setTransparencyMode(rgba[3] < 1f ? TransparencyAttributes.BLENDED : TransparencyAttributes.NONE);
		ta.setTransparency(1f - rgba[3]);
	}

	private static void set(float[] c, float r, float g, float b, float a) {
		c[0] = r;
		c[1] = g;
		c[2] = b;
		c[3] = a;
	}
}
