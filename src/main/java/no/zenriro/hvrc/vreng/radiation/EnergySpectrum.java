/*
 * Holds an activity value and a list of energy peaks, and can copy itself into a new
 * factory-created instance.
 */
package no.zenriro.hvrc.vreng.radiation;

import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.rad.calc.model.EnergySpectrumPeak;

@I18N
public class EnergySpectrum extends DefaultPropertyOwner {

	public final Property<Float> activity = addObjectProperty("Activity", 0f);
	public final List<EnergySpectrumPeak> peaks = new ArrayList<>();


	/**
	 * The clone gets its own list, but the peak objects in it are the same references as in this
	 * spectrum.
	 */
	public EnergySpectrum cloneEnergySpectrum() {
		EnergySpectrum clone = PropertyOwnerFactory.create(EnergySpectrum.class);
		clone.activity.set(activity.get());
		// Clearing first ensures the clone holds exactly this spectrum's peaks, even if the
		// factory pre-filled the list.
		clone.peaks.clear();
		clone.peaks.addAll(peaks);
		return clone;
	}


	@Override
	public String toString() {
		return "EnergySpectrum{" +
				"activity=" + activity +
				", peaks=" + peaks +
				'}';
	}
}
