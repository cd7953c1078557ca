/*
 * Contract for objects that receive and report the distance tool's on/off state.
 */
package no.zenriro.hvrc.create.util.measure.rightangledistance.ui;

public interface RightAngleDistanceStateListener {

	public void setRightAngleDistanceState(boolean state);
	
	public boolean getRightAngleDistanceState();
}
