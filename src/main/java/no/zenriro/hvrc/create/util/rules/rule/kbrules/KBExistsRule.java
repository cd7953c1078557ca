/*
 * Checks that the number of world objects carrying objectTag satisfies a cardinality bound: at
 * least, at most, or exactly value. evaluate clears the previous run's visualisations, marks the
 * status UNKNOWN, fetches the tagged objects, and adds one group label over them. The label is
 * coloured by the same count check, and the status then becomes GREEN or RED. ownerPropertyChange
 * keeps the visibility of the stored visualisations in step with the visualise property.
 */
package no.zenriro.hvrc.create.util.rules.rule.kbrules;

import java.beans.PropertyChangeEvent;
import java.util.List;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.rules.VisualisationList;
import no.zenriro.hvrc.create.util.viewer.visualisations.NeoVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.GroupTextLabelVisualisation;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.property.Property;

@Deprecated
public class KBExistsRule extends Rule {

	public final Property<String> objectTag = addObjectProperty("ObjectTag", "");
	public final Property<CardinalityType> cardinalityType = addObjectProperty("HasType",
			CardinalityType.EXACT);
	public final Property<Integer> value = addObjectProperty("Value", 1);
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
		// Destroying first means each evaluation leaves only the label it creates itself.
		visualisations.destroy();
		status.forceSet(Status.UNKNOWN);

		// get all the objects referenced and evaluate based on checks
		List<? extends NeoObject> o_objectTag = world.getObjectsByTag(objectTag.get());
		// addVisualisation repeats the isOk check on its own, so the label colour always matches
		// the status set two lines below.
		addVisualisation(world, o_objectTag);
		boolean r_exists = isOk(o_objectTag.size());
		status.forceSet(r_exists ? Status.GREEN : Status.RED);
		return status.get();
	}

	/**
	 * Compares the count with value under the chosen cardinality. For example, MIN with value 2
	 * and 3 objects passes, EXACT with value 1 and 0 objects fails, and MAX with value 1 and 1
	 * object passes.
	 */
	private boolean isOk(int size) {
		switch (cardinalityType.get()) {
		case MIN:
			return size >= value.get();
		case MAX:
			return size <= value.get();
		case EXACT:
			return size == value.get();
		default:
			throw new RuntimeException("Unhandled case");
		}
	}

	private NeoVisualisation addVisualisation(NeoWorld world, List<? extends NeoObject> objs) {
		// The label text reads like "EXACT 1 tag". A null parent is passed, so the label covers
		// only the listed objects.
		NeoVisualisation vis_h = new GroupTextLabelVisualisation(cardinalityType.get().toString()
				+ " " + value.get() + " " + objectTag.get(), null, objs, world.getVisualisationBg());
		vis_h.setVisible(visualise.get());
		vis_h.setStatus(isOk(objs.size()) ? Status.GREEN : Status.RED);
		visualisations.add(vis_h);
		return vis_h;
	}

	/**
	 * With the defaults and a tag of "door", this gives "There exists EXACT 1 door(s)".
	 */
	public String toString() {
		return "There exists " + cardinalityType.get() + " " + value.get() + " " + objectTag.get()
				+ "(s)";
	}

	public static enum CardinalityType {
		MIN, MAX, EXACT
	}

}
