package no.zenriro.hvrc.vred.tools.grid;

import java.awt.Color;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;

@I18N
public class GridConfig extends DefaultPropertyOwner {
	
	public final Property<Boolean> visible = addObjectProperty("Visible", true);
	/** Size of squares */
	public final Property<Float> spacing = addObjectProperty("Spacing", 1f);
	/** Number of squares */
	public final Property<Integer> extent = addObjectProperty("Extent", 10);
	public final Property<Color> color = addObjectProperty("Color", Color.GRAY);
	public final Property<Integer> majorLineInterval = addObjectProperty("MajorLineInterval", 5);
	/** Draw the x and z axis lines in their own colors */
	public final Property<Boolean> useAxisColors = addObjectProperty("UseAxisColors", true);
	
	
	public GridConfig() {
		// Spacing may not be negative. Extent is capped at 256 steps per side.
		spacing.clamp(0f, Float.MAX_VALUE);
		extent.clamp(0, 256);
		// 0 means no major lines.
		majorLineInterval.clamp(0, 256);
	}
	
	
	/** @return total size of grid */
	public float getSize() {
		// The grid runs from -extent*spacing to +extent*spacing. For example, 1 * 10 * 2 = 20.
		return spacing.get() * extent.get() * 2;
	}

}
