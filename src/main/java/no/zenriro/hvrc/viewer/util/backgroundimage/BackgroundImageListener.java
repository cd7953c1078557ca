/*
 * Callback for a new background image; callers in this package pass null to clear it.
 */
package no.zenriro.hvrc.viewer.util.backgroundimage;

import java.awt.image.BufferedImage;

public interface BackgroundImageListener {
	public void setBackgroundImage(BufferedImage backgroundImage);

}
