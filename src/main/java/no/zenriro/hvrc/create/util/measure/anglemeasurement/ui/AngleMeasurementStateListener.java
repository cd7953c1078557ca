/*
 * Contract for anything that accepts and reports an on/off angle-measurement state.
 */
package no.zenriro.hvrc.create.util.measure.anglemeasurement.ui;

public interface AngleMeasurementStateListener {
	public void setAngleMeasurementState(boolean b);
	public boolean getAngleMeasurementState();
}
