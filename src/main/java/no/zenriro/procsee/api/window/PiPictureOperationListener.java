package no.zenriro.procsee.api.window;

import java.awt.Color;

/**
 * The PiPictureOperationListener interface is used to listen for operations
 * which are executed on a picture.
 *
 */
public interface PiPictureOperationListener {

	/**
	 * Is called when the background colour of the picture is changed.
     *
     * @param colour The background colour of the picture.
	 */
    public abstract void onBackground(Color colour);

}
