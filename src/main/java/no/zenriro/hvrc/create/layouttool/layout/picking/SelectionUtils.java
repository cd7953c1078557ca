package no.zenriro.hvrc.create.layouttool.layout.picking;

import org.jogamp.java3d.TransformGroup;

/**
 * class SelectionUtils
 */
public class SelectionUtils {

	/**
	 * currently returns the given group unchanged
	 */
	public static TransformGroup getTopmostParent(TransformGroup tg) {
		// Callers get back the same instance they passed, never an ancestor.
		return tg;
	}

}
