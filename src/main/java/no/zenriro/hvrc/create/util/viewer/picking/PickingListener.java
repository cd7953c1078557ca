/*
 * Callback told whether picking has been switched on or off.
 */
package no.zenriro.hvrc.create.util.viewer.picking;

public interface PickingListener
{
	public void pickingEnabled(boolean enabled);
}
