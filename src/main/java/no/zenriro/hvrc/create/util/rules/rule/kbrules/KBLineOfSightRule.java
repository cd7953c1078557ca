/*
 * Checks that each object tagged manikinTag has an unobstructed line of sight to each object
 * tagged targetTag. For every manikin-target combination it builds a LineOfSight from the manikin,
 * adds a line visualisation coloured by that line's result, and ANDs the result into an overall
 * flag. The status is GREEN if no line intersects anything, RED if any line does, and UNKNOWN when
 * there is no manikin-target combination.
 */
package no.zenriro.hvrc.create.util.rules.rule.kbrules;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.rules.VisualisationList;
import no.zenriro.hvrc.create.util.viewer.calc.LineOfSight;
import no.zenriro.hvrc.create.util.viewer.visualisations.NeoVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.LineOfSightVisualisation;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.property.Property;

@Deprecated
public class KBLineOfSightRule extends Rule {

	public final Property<String> manikinTag = addObjectProperty("ManikinTag", "manikin");
	public final Property<String> targetTag = addObjectProperty("TargetTag", "");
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
		boolean anyManikin = false;
		// isLOS starts true and is ANDed, so a single blocked line makes the rule RED.
		boolean isLOS = true;
		for (NeoObject manikin : world.getObjectsByTag(manikinTag.get())) {
			for (NeoObject target : world.getObjectsByTag(targetTag.get())) {
				LineOfSight line = manikin.createLineOfSight(target);
				isLOS &= isOK(line);
				addVisualisation(world, line);
				// This is set inside the inner loop, so manikins with no targets, or no targets at
				// all, leave the status UNKNOWN.
				anyManikin = true;
			}
		}
		status.forceSet(anyManikin ? (isLOS ? Status.GREEN : Status.RED) : Status.UNKNOWN);
		return status.get();
	}

	/**
	 * A line passes only when its intersects flag is false.
	 */
	private boolean isOK(LineOfSight line) {
		return !line.intersects;
	}

	/**
	 * One visualisation is created per manikin-target line. Its visibility follows visualise, and
	 * its colour follows isOK.
	 */
	private NeoVisualisation addVisualisation(NeoWorld world, LineOfSight line) {
		NeoVisualisation vis_h = new LineOfSightVisualisation(line, world.getVisualisationBg());
		vis_h.setVisible(visualise.get());
		vis_h.setStatus(isOK(line) ? Status.GREEN : Status.RED);
		visualisations.add(vis_h);
		return vis_h;
	}

	public String toString() {
		return manikinTag.get() + " has line of sight to all " + targetTag.get() + "s";
	}

}
