/*
 * For each pair of fromTag and toTag objects produced by createPairs, it measures the distance
 * between them, optionally at the sub-parts named by fromDef and toDef. It then builds a width by
 * height by depth convex volume from that distance result and tests whether anything in the world
 * intersects it. Pairs whose distance is not found are skipped. The status is GREEN if every built
 * volume is clear, RED if any is intersected, and UNKNOWN when no pair yields a distance. Each
 * built volume gets a visualisation coloured by its own result.
 */
package no.zenriro.hvrc.create.util.rules.rule.kbrules;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.rules.VisualisationList;
import no.zenriro.hvrc.create.util.viewer.calc.DistanceResult;
import no.zenriro.hvrc.create.util.viewer.visualisations.NeoVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.VolumeVisualisation;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.util.Pair;
import no.zenriro.hvrc.vred.tools.ConvexVolume;

@Deprecated
public class KBRectangularVolumeRule extends Rule {
	public final Property<String> fromTag = addObjectProperty("FromTag", "");
	public final Property<String> fromDef = addObjectProperty("FromDef", "");
	public final Property<String> toTag = addObjectProperty("ToTag", "");
	public final Property<String> toDef = addObjectProperty("ToDef", "");
	/**
	 * All three dimensions default to 1.0f and are passed to createVolumeTool in the order width,
	 * height, depth.
	 */
	public final Property<Float> width = addObjectProperty("Width", 1.0f);
	public final Property<Float> height = addObjectProperty("Height", 1.0f);
	public final Property<Float> depth = addObjectProperty("Depth", 1.0f);
	private final VisualisationList visualisations = new VisualisationList();

	protected void ownerPropertyChange(PropertyChangeEvent changed) {
		if (changed.getSource() == visualise) {
			visualisations.setVisible(visualise.get());
		}
	}

	@Override
	public void destroy() {
		visualisations.destroy();
	}

	public Status evaluate(NeoWorld world) {
		visualisations.destroy();
		status.forceSet(Status.UNKNOWN);

		// get all the objects referenced and evaluate based on checks
		boolean anyFrom = false;
		// pass starts true and is ANDed per volume, so a single intersected volume turns the rule
		// RED.
		boolean pass = true;
		for (Pair<NeoObject, NeoObject> from : world.createPairs(fromTag.get(), toTag.get())) {
			DistanceResult dist = world.getUtils().getDistance(from.getFirst(), from.getSecond(),
					fromDef.get(), toDef.get());
			// Only pairs with a found distance set anyFrom. If no pair yields a distance, the rule
			// stays UNKNOWN rather than GREEN.
			if (dist.found()) {
				anyFrom = true;
				ConvexVolume bounds = world.getUtils().createVolumeTool(dist, width.get(),
						height.get(), depth.get());
				// result is true when the volume is free of intersections, which is the passing
				// case.
				boolean result = !world.getUtils().intersects(bounds);
				pass &= result;
				addVisualisation(world, bounds, result);
			}
		}
		status.forceSet(anyFrom ? (pass ? Status.GREEN : Status.RED) : Status.UNKNOWN);
		return status.get();
	}

	private void addVisualisation(NeoWorld world, ConvexVolume bounds, boolean result) {
		NeoVisualisation vis_h = new VolumeVisualisation(bounds, world.getVisualisationBg());
		vis_h.setVisible(visualise.get());
		vis_h.setStatus(result ? Status.GREEN : Status.RED);
		visualisations.add(vis_h);
	}

	/**
	 * An empty def shows just the tag. Otherwise it shows "def in tag", so fromDef "Top" with
	 * fromTag "Desk" prints "Top in Desk".
	 */
	public String toString() {
		return "Rectangular volume between "
				+ (fromDef.get().isEmpty() ? fromTag.get() : fromDef.get() + " in "
						+ fromTag.get()) + " and "
				+ (toDef.get().isEmpty() ? toTag.get() : toDef.get() + " in " + toTag.get())
				+ " must be more than " + width.get() + "x" + height.get() + "x" + depth.get()
				+ " mm";
	}

}
