/*
 * Connects a MeasurementProvider, chosen through the Measurements property, to a radiation
 * calculator built by a subclass's createCalculator. Each method reads the provider afresh and has
 * a fallback for null: an empty list, stamp 0, the mSvh unit, no dependants, or a calculator that
 * returns zeros. setVisualisationGrid fits the world's visualisation grid around the measurement
 * positions.
 */
package no.zenriro.hvrc.vreng.radiation.interpolation;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.rad.calc.RadiationCalculator;
import no.zenriro.hvrc.rad.calc.Unit;
import no.zenriro.hvrc.rad.calc.interpolation.MeasuredRadData;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.event.EventMethod;
import no.zenriro.hvrc.vreng.keyframe.KeyframedRadiationCalc;
import no.zenriro.hvrc.vreng.radiation.CalculatorFactoryComponent;
import no.zenriro.hvrc.vreng.radiation.VisualisationGridBase;

public abstract class InterpolationFactory extends CalculatorFactoryComponent {
	public final Property<MeasurementProvider> measurements = addObjectProperty("Measurements", MeasurementProvider.class);

	public abstract RadiationCalculator createCalculator(List<MeasuredRadData> measurements);
	
	@Override
	public RadiationCalculator regenerateCalculator() {
		MeasurementProvider mp = measurements.get();
		List<MeasuredRadData> m = mp != null ? mp.getMeasurements() : new ArrayList<>();
		return createCalculator(m);
	}

	@Override
	public long calculateLastChangeToRequiredData() {
		MeasurementProvider mp = measurements.get();		
		// The property's own stamp counts too, so choosing another provider registers as a change
		// even if that provider's data is older.
		return Math.max(mp != null ? mp.getLastChangeToMeasurements() : 0l, measurements.getLastChange());
	}

	@Override
	public Unit getUnit() {
		MeasurementProvider mp = measurements.get();
		return mp != null ? mp.getUnit() : Unit.mSvh;
	}
	
	@Override
	public List<? extends SimulationComponent> getDependantComponents() {
		MeasurementProvider mp = measurements.get();
		return mp != null ? mp.getDependantComponents() : new ArrayList<>();
	}

	@Override
	public RadiationCalculator generateCalculator(float t, KeyframedRadiationCalc krc) {
		MeasurementProvider mp = measurements.get();
		if (mp != null) {
			List<MeasuredRadData> measurements = mp.getMeasurementsAtTime(t, krc);
			return createCalculator(measurements);
		}
		
		// without a provider every position (packed x,y,z) gets a zero value
		return positions -> new float[positions.length / 3];
	}
	
	@EventMethod
	public void setVisualisationGrid() {
		VisualisationGridBase grid = getWorld().getComponent(VisualisationGridBase.class);
		MeasurementProvider mp = measurements.get();
		
		if(grid != null && mp != null){
			// getMeasurements has already applied the world transform, so the box covers the data
			// where it sits in the scene.
			BBox b = new BBox(Vec3.toPackedFloats(mp.getMeasurements().stream().map(m -> m.position).collect(Collectors.toList())));
			// With no measurements the box is empty and the grid is left as it was.
			if (!b.isEmpty()) {
				grid.getTransform().setWorldTranslation(b.getCenter());
				grid.getProperty("Size").set(b.getSize());
			}
		}
	}
}
