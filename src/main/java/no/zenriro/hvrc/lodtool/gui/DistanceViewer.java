/*
 * Callback for anything that shows a single float distance value.
 */
package no.zenriro.hvrc.lodtool.gui;

public interface DistanceViewer {

	public void displayDistance(float distance);
}
