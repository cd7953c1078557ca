package no.zenriro.hvrc.viewer.util.backgroundcolor;

import java.awt.Color;

/**
 * Receives the new background color.
 */
public interface BackgroundColorListener {
	public void setBackgroundColor(Color backgroundColor);

}
