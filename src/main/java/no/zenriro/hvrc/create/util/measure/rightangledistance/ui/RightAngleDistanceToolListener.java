package no.zenriro.hvrc.create.util.measure.rightangledistance.ui;

/**
 * Receives requests to add or remove one right angle distance tool.
 */
public interface RightAngleDistanceToolListener {

	/*** Called when a new tool is to be added.
	 */
	public void addNewRightAngleDistanceTool();
    
    /*** Called when a tool is to be removed.
	 */
	public void removeRightAngleDistanceTool();
}
