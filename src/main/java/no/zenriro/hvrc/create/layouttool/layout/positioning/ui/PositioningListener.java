/*
 * Callback for the end of positioning, reporting whether it was cancelled.
 */
package no.zenriro.hvrc.create.layouttool.layout.positioning.ui;

public interface PositioningListener {
	public void positioningFinished(boolean cancelled);
}
