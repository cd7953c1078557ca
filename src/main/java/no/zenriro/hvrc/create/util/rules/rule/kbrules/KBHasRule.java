/*
 * Checks that every object tagged parentTag has a number of children tagged childTag within the
 * cardinality bound. Each parent gets its own label visualisation, coloured by that parent's check
 * alone. The rule is GREEN only if every parent passes, RED if any parent fails, and UNKNOWN when
 * no object carries parentTag. Visibility follows the visualise property through
 * ownerPropertyChange.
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
public class KBHasRule extends Rule {

	public final Property<String> parentTag = addObjectProperty("ParentTag", "");
	public final Property<String> childTag = addObjectProperty("ChildTag", "");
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
		visualisations.destroy();
		status.forceSet(Status.UNKNOWN);

		// get all the objects referenced and evaluate based on checks
		boolean anyParent = false;
		// r_has starts true and is only ever ANDed with results, so one failing parent is enough
		// to make it false. anyParent separates "no parents" from "all passed".
		boolean r_has = true;
		for (NeoObject o_parentTag : world.getObjectsByTag(parentTag.get())) {
			List<? extends NeoObject> o_childTag = o_parentTag.getChildrenByTag(childTag.get());
			// Every parent is visited and labelled even after an earlier one has failed.
			addVisualisation(world, o_parentTag, o_childTag);
			r_has &= isOk(o_childTag.size());
			anyParent = true;
		}
		// For example, with EXACT 1 and two parents having 1 and 3 matching children, the second
		// fails and the status is RED. With no parents at all, the status is UNKNOWN.
		status.forceSet(anyParent ? (r_has ? Status.GREEN : Status.RED) : Status.UNKNOWN);
		return status.get();
	}

	private NeoVisualisation addVisualisation(NeoWorld world, NeoObject parent,
			List<? extends NeoObject> children) {
		// The label shows only the cardinality and value, such as "MIN 2", and is attached to the
		// parent together with its counted children.
		NeoVisualisation vis_h = new GroupTextLabelVisualisation(cardinalityType.get().toString()
				+ " " + value.get(),
				parent, children, world.getVisualisationBg());
		vis_h.setVisible(visualise.get());
		vis_h.setStatus(isOk(children.size()) ? Status.GREEN : Status.RED);
		visualisations.add(vis_h);
		return vis_h;
	}

	/**
	 * Same comparison as the count check in toString's wording: MIN means size at least value, MAX
	 * means at most value, and EXACT means equal to value.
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

	public String toString() {
		return parentTag.get() + " has " + cardinalityType.get() + " " + value.get() + " "
				+ childTag.get() + "(s)";
	}

	public static enum CardinalityType {
		MIN, MAX, EXACT
	}

}
