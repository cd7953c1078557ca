/*
 * Callback told whether rotate mode has been switched on or off.
 */
package no.zenriro.hvrc.create.util.viewer.picking;

public interface RotateListener
{
	public void setRotateMode(boolean rotateModeEnabled);
}
