/*
 * Flips the visibility of every object carrying a sample or measurement component, together with
 * all objects below it in the tree.
 */
package no.zenriro.hvrc.vreng.categorisation;

import java.util.HashSet;
import java.util.Set;

import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.event.EventMethod;

public class ToggleMeasurementVisualisation extends SimulationComponent {

	@EventMethod
	public void toggle() {
		toggle(getWorld());
	}

	public static void toggle(World world) {
		if (world == null) {
			return;
		}
		// A set, so an object with several sample types is flipped once, not back and forth.
		Set<SimulationObject> samples = new HashSet<SimulationObject>();
		samples.addAll(world.search(CoreSample.class, null).objects());
		samples.addAll(world.search(RadMeasurement.class, null).objects());
		samples.addAll(world.search(SurfaceContamination.class, null).objects());
		samples.addAll(world.search(VolumeSample.class, null).objects());
		Boolean b = null;
		for (SimulationObject sampleObject : samples) {
			// The target state is the inverse of the visibility of the first object in set order,
			// which HashSet leaves unspecified. Every object then gets that same value, so mixed
			// states end up uniform. With no samples nothing changes.
			if (b == null) {
				b = !sampleObject.getTransform().visible.get();
			}
			sampleObject.getTransform().visible.set(b);
			for (SimulationObject visualObject : sampleObject.getTransform().getChildObjectsInTree()) {
				visualObject.getTransform().visible.set(b);
			}
		}
	}

}
