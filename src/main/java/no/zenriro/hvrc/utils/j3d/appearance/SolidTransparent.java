/*
 * An Appearance subclass that draws filled polygons from both sides at a fixed transparency of
 * 0.7. It starts green, and its color can be changed later through the ColoringAttributes created
 * in the constructor. The class constants give four preset colors for that.
 */
package no.zenriro.hvrc.utils.j3d.appearance;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.vecmath.Color3f;

/**
 * A transparent appearance with a changeable color.
 */
public class SolidTransparent extends Appearance {
	
	public static final Color3f RED		= new Color3f(0.9f, 0.5f, 0.5f);
	public static final Color3f AMBER	= new Color3f(0.9f, 0.75f, 0.5f);
	public static final Color3f GREEN	= new Color3f(0.5f, 0.9f, 0.5f);
	public static final Color3f GRAY	= new Color3f(0.5f, 0.5f, 0.5f);
	
	private static final float TRANSPARENCY = 0.7f;
	
	public SolidTransparent() {
		ColoringAttributes ca = new ColoringAttributes(GREEN, ColoringAttributes.NICEST);
		// Needed so setColor still works once the appearance is part of a live scene.
		ca.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
		setColoringAttributes(ca);
		TransparencyAttributes ta = new TransparencyAttributes(
				TransparencyAttributes.NICEST, TRANSPARENCY);
		setTransparencyAttributes(ta);
		
		// Turn off back face culling.
		PolygonAttributes pa = new PolygonAttributes(
				PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0.0f);
		setPolygonAttributes(pa);
	}
	
	/**
     * Sets the color.
     */
    public void setColor(Color3f color) {
        // Relies on the ColoringAttributes installed by the constructor still being attached.
        getColoringAttributes().setColor(color);
    }

    /**
     * Returns the color.
     */
    public Color3f getColor() {
    	// Returns a fresh copy, so changing the result does not recolor the appearance.
    	Color3f color = new Color3f();
        getColoringAttributes().getColor(color);
        return color;
    }
    

}
