package no.zenriro.hvrc.utils.table;

import org.jogamp.vecmath.Color3f;

/**
 * Notified when the user makes a selection from the Colour Editor.
 */
public interface ColorListener {
	/**
	 * Called by Color3fEditor only after OK, with the Color3f it just built.
	 */
	public void colorSelected(Color3f color3f);
}
