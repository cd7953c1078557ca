/*
 * Abstract base with a single abstract method taking a box's minimum and maximum corner arrays.
 */
package no.zenriro.hvrc.navigation.tools.fittoview;

public abstract class FitToView {

	public abstract void fitToView(double[] bmin, double[] bmax);
}
