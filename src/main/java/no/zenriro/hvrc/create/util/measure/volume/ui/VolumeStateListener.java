/*
 * Lets the volume tool's on/off state be set and read by the objects that share it.
 */
package no.zenriro.hvrc.create.util.measure.volume.ui;

public interface VolumeStateListener
{
	public void setVolumeState(boolean state);
	
	public boolean getVolumeState();
}
