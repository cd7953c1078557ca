/*
 * Abstract base for background targets that receive images through the listener callback.
 */
package no.zenriro.hvrc.viewer.util.backgroundimage;

public abstract class BackgroundImage implements BackgroundImageListener {
	
	public BackgroundImage() {
		
	}
		
}
