package no.zenriro.hvrc.vreng.j3d;

import java.awt.Color;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.vecmath.Color3f;

/**
 * Appearance for unlit geometry with colour, transparency, fill and line width that can all be
 * changed while the geometry is shown. The colour is also a property (getColor/setColor with
 * java.awt.Color, whose alpha gives the opacity).
 */
public class App extends Appearance {

	private final ColoringAttributes coloring = new ColoringAttributes();
	private final PolygonAttributes polygon = new PolygonAttributes();
	private final LineAttributes line = new LineAttributes();
	private final TransparencyAttributes transparency = new TransparencyAttributes(TransparencyAttributes.NONE, 0f);

	public App() {
		coloring.setCapability(ColoringAttributes.ALLOW_COLOR_READ);
		coloring.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
		polygon.setCapability(PolygonAttributes.ALLOW_MODE_WRITE);
		polygon.setCapability(PolygonAttributes.ALLOW_CULL_FACE_WRITE);
		line.setCapability(LineAttributes.ALLOW_WIDTH_WRITE);
		transparency.setCapability(TransparencyAttributes.ALLOW_MODE_WRITE);
		transparency.setCapability(TransparencyAttributes.ALLOW_VALUE_READ);
		transparency.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
		setCapability(ALLOW_RENDERING_ATTRIBUTES_READ);
		setCapability(ALLOW_RENDERING_ATTRIBUTES_WRITE);
		setCapability(ALLOW_TRANSPARENCY_ATTRIBUTES_READ);
		setColoringAttributes(coloring);
		setPolygonAttributes(polygon);
		setLineAttributes(line);
		setTransparencyAttributes(transparency);
	}

	public void setColor(Color3f color) {
		coloring.setColor(color);
	}

	/** Sets the colour; an alpha below 255 makes the geometry see-through. */
	public void setColor(Color color) {
		coloring.setColor(new Color3f(color.getColorComponents(null)));
		setTransparency(1f - color.getAlpha() / 255f);
	}

	public Color getColor() {
		Color3f c = new Color3f();
		coloring.getColor(c);
		return new Color(c.x, c.y, c.z, 1f - transparency.getTransparency());
	}

	/**
	 * Sets how see-through the geometry is, 0 opaque to 1 invisible. Blending is switched on for
	 * any value above 0 unless another mode has been chosen.
	 */
	public void setTransparency(float value) {
		transparency.setTransparency(value);
		if (value > 0 && transparency.getTransparencyMode() == TransparencyAttributes.NONE) {
			transparency.setTransparencyMode(TransparencyAttributes.BLENDED);
		}
	}

	public void setCullFace(int cullFace) {
		polygon.setCullFace(cullFace);
	}

	/** Filled polygons when solid, else outlines. */
	public void setSolid(boolean solid) {
		polygon.setPolygonMode(solid ? PolygonAttributes.POLYGON_FILL : PolygonAttributes.POLYGON_LINE);
	}

	public void setLineWidth(float width) {
		line.setLineWidth(width);
	}
}
