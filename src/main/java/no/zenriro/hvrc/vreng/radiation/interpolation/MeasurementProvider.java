/*
 * Defines what interpolation factories read from a measurement source: the measurements, a change
 * stamp, their unit and the dependent components. By default there are no dependent components and
 * every time returns the same measurements. Only subclasses that override getMeasurementsAtTime
 * vary with time.
 */
package no.zenriro.hvrc.vreng.radiation.interpolation;

import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.rad.calc.Unit;
import no.zenriro.hvrc.rad.calc.interpolation.MeasuredRadData;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.keyframe.KeyframedRadiationCalc;

public abstract class MeasurementProvider extends SimulationComponent {
	public abstract List<MeasuredRadData> getMeasurements();
	public abstract long getLastChangeToMeasurements();
	public abstract Unit getUnit();

	public List<? extends SimulationComponent> getDependantComponents() {
		return new ArrayList<>();
	}
	public List<MeasuredRadData> getMeasurementsAtTime(float t, KeyframedRadiationCalc krc) {
		return getMeasurements();
	}
}
