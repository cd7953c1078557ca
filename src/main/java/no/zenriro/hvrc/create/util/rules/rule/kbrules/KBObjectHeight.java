/*
 * Holds height bounds and tags that describe objects, an ancestor, a filter and a floor, and owns
 * a list of visualisations. evaluate clears the visualisations and reports UNKNOWN, and none of
 * the properties affect that result. toString describes the rule as objectTag lying between
 * minHeight and maxHeight metres above the floor.
 */
package no.zenriro.hvrc.create.util.rules.rule.kbrules;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.rules.VisualisationList;
import no.zenriro.hvrc.create.util.viewer.calc.DistanceResult;
import no.zenriro.hvrc.create.util.viewer.visualisations.NeoVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.DistanceVisualisation;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.property.Property;

@Deprecated
public class KBObjectHeight extends Rule {
	/**
	 * Owned by the rule. It is shown or hidden through ownerPropertyChange, and emptied by destroy
	 * and at the start of evaluate.
	 */
	private final VisualisationList visualisations = new VisualisationList();

	/**
	 * Both bounds default to 0.0f.
	 */
	public final Property<Float> maxHeight = addObjectProperty("maxHeight", 0.0f);
	public final Property<Float> minHeight = addObjectProperty("minHeight", 0.0f);
	public final Property<String> objectTag = addObjectProperty("objectTag", "");
	public final Property<String> ancestor = addObjectProperty("ancestor", "");
	public final Property<String> objectTagFilter = addObjectProperty("objectTagFilter", "");
	public final Property<String> floorTag = addObjectProperty("floorTag", "");
	public final Property<String> floorDef = addObjectProperty("floorDef", "");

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
		return status.get();
	}

	/**
	 * Wraps a distance result in a DistanceVisualisation, coloured GREEN when within is true and
	 * RED otherwise. It is stored so that later visibility changes and destroy calls reach it.
	 */
	private NeoVisualisation addVisualisation(NeoWorld world, DistanceResult distResult,
			boolean within) {
		NeoVisualisation vis_h = new DistanceVisualisation(distResult, world.getVisualisationBg());
		vis_h.setVisible(visualise.get());
		vis_h.setStatus(within ? Status.GREEN : Status.RED);
		visualisations.add(vis_h);
		return vis_h;
	}

	public String toString() {
		return objectTag.get() + " is between " + minHeight.get() + " and " + maxHeight.get() + " meter above the floor";
	}
}
