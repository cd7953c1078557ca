/*
 * Callbacks for creating a new volume tool and removing the current one.
 */
package no.zenriro.hvrc.create.util.measure.volume.ui;

public interface VolumeToolListener
{
	public void addNewVolumeTool();
	
	public void removeVolumeTool();
}
