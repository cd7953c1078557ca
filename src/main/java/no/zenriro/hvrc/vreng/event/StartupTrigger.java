/*
 * Fires FirstUpdate on the first update it receives, including in the editor, and passes
 * simulation start and stop notifications on to their events; unset events are skipped.
 */
package no.zenriro.hvrc.vreng.event;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

@I18N
public class StartupTrigger extends SimulationComponent {
	
	public final Property<EventOut> firstUpdate = addObjectProperty("FirstUpdate", new EventOut());
	public final Property<EventOut> simulationStarted = addObjectProperty("SimulationStarted", new EventOut());
	public final Property<EventOut> simulationStopped = addObjectProperty("SimulationStopped", new EventOut());
	
	/**
	 * Cleared after the first update and not reset anywhere here, so FirstUpdate fires once per
	 * instance.
	 */
	private boolean isFirst = true;

	@EventMethod(runInEditor = true)
	public void update(float deltaTimeSeconds) {
		if (isFirst) {
			EventOut.invokeIfNotNull(firstUpdate.get());
		}
		isFirst = false;
	}

	@Override
	public void simulationStarted() {
		EventOut.invokeIfNotNull(simulationStarted.get());
	}

	@Override
	public void simulationStopped() {
		EventOut.invokeIfNotNull(simulationStopped.get());
	}

}
