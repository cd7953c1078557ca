/*
 * Groups several visualisations so they act as one: callers add members, visibility and status
 * changes go out to each member, replace swaps in a new set while destroying only dropped members,
 * and destroy tears down every member and empties the group.
 */
package no.zenriro.hvrc.create.util.rules;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import no.zenriro.hvrc.create.util.viewer.visualisations.NeoVisualisation;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Transform3D;

/**
 * Passes visibility and status on to its members. Transform setters do nothing, and the getters
 * return new empty values.
 */
public class VisualisationList implements NeoVisualisation {
	private final List<NeoVisualisation> visualisations = new ArrayList<NeoVisualisation>();
	private boolean destroyed = false;

	/**
	 * There is no null or duplicate check; a member added twice receives each forwarded call
	 * twice.
	 */
	public void add(NeoVisualisation visualisation) {
		visualisations.add(visualisation);
	}

	public void setVisible(boolean visible) {
		for (NeoVisualisation visualisation : visualisations)
			visualisation.setVisible(visible);
	}

	public void setStatus(Rule.Status status) {
		for (NeoVisualisation visualisation : visualisations)
			visualisation.setStatus(status);
	}

	/**
	 * Only members missing from the new list are destroyed; those kept stay alive. The new list is
	 * taken over in its order.
	 */
	public void replace(List<NeoVisualisation> newVisualisations) {
		// The set starts as a copy of the current members, and removeAll by equals leaves only
		// those absent from the new list; with old [a, b, c] and new [b, d], a and c are destroyed
		// and the group becomes [b, d].
		HashSet<NeoVisualisation> removedVisualisations = new HashSet<NeoVisualisation>(
				visualisations);
		removedVisualisations.removeAll(newVisualisations);
		for (NeoVisualisation visualisation : removedVisualisations)
			visualisation.destroy();
		visualisations.clear();
		visualisations.addAll(newVisualisations);
	}

	public int getSize() {
		return visualisations.size();
	}

	public NeoVisualisation get(int index) {
		// An index outside 0..getSize()-1 throws from the backing list.
		return visualisations.get(index);
	}

	@Override
	public void setTransform(Transform3D... transforms) {
	}

	@Override
	public void setLocation(Vec3... locations) {
	}

	@Override
	public void setScale(Vec3... scales) {
	}

	@Override
	public void setRotation(Vec3... rotations) {
	}

	@Override
	public Mat4 getTransform() {
		return new Mat4();
	}

	@Override
	public BranchGroup getBranchGroup() {
		return SGUtils.createBranchGroup();
	}

	@Override
	public BBox getBBox() {
		return new BBox();
	}

	@Override
	public void destroy() {
		// Once members are destroyed and the list cleared, later setVisible or setStatus calls
		// reach nothing.
		destroyed = true;
		for (NeoVisualisation visualisation : visualisations)
			visualisation.destroy();
		visualisations.clear();
	}

	@Override
	public boolean isDestroyed() {
		return destroyed;
	}
}
