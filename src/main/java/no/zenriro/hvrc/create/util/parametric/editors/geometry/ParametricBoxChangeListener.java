package no.zenriro.hvrc.create.util.parametric.editors.geometry;

import org.jogamp.vecmath.Point3d;

/**
 * @deprecated Legacy editor geometry interface.
 */
@Deprecated
public interface ParametricBoxChangeListener {

	/**
	 * Called with the handle index and that handle's new position.
	 */
	public void handleChanged(int index, Point3d p);

}
