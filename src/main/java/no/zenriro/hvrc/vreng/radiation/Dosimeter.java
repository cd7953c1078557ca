/*
 * Mirrors the dose rate at the object's position into a read-only property and fires its Out event
 * whenever the value changes. The value is recomputed only when the radiation system's calculator
 * or the object's transform path has changed since the last reading.
 */
package no.zenriro.hvrc.vreng.radiation;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.event.EventMethod;
import no.zenriro.hvrc.vreng.event.EventOut;

/**
 * A simple mockup of a radiation dosimeter.
 * The radiation dose at the simulation object is calculated by forwarding to the calculator
 * discovered at the {@link RadiationSystem}.
 */
@I18N
public class Dosimeter extends SimulationComponent {

	public final Property<Float> doseRate = addObjectProperty("DoseRate", 0f);
	public final Property<EventOut> out = addObjectProperty("Out", new EventOut());
	private long lastUpdate = -1;


	public Dosimeter() {
		doseRate.setReadOnly(true);
	}


	@EventMethod(runInEditor = true)
	public void update(float deltaSeconds) {
		RadiationSystem system = getSystem(RadiationSystem.class);
		if (system == null)
			return;
		// The later of the two change marks decides whether the stored reading is out of date.
		long changed = Math.max(system.lastTimeCalculatorChanged, getTransform().getLastChangeToPath());
		if (changed > lastUpdate) {
			// The counter is stored before computing, so a change that arrives during the
			// calculation still counts as newer next time.
			lastUpdate = getWorld().getChangeCounter().get();

			Vec3 p = getTransform().getWorldTranslation();
			float oldDoseRate = doseRate.get();
			// Only the first entry of the calculator's result array is used as the dose rate.
			float newDoseRate = system.getCalculator().getRadiation(new float[]{p.x, p.y, p.z})[0];
			if (oldDoseRate != newDoseRate) {
				// forceSet is needed because the constructor made the property read-only.
				doseRate.forceSet(newDoseRate);
				out.get().invoke();
			}
		}
	}

}
