/*
 * Checks that every label is close enough to every manikin's eye for the label's minimum text
 * height. For each manikin-label pair, it measures the distance from the eye position to the
 * label's position and compares it with getInvalidDistance of the label's text height. A pair that
 * is too far marks the label invalid and the rule RED. Afterwards each labelTag object gets a
 * sphere visualisation whose radius is its distance limit, coloured RED if it failed for any
 * manikin and GREEN otherwise.
 */
package no.zenriro.hvrc.create.util.rules.rule.kbrules;

import java.beans.PropertyChangeEvent;
import java.util.HashSet;
import java.util.Set;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.rules.VisualisationList;
import no.zenriro.hvrc.create.util.viewer.visualisations.NeoVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.SphereVisualisation;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.text.UnitConverter;
import no.zenriro.hvrc.utils.util.Pair;

@Deprecated
public class KBTextHeightRule extends Rule {

	public final Property<String> manikinTag = addObjectProperty("ManikinTag", "manikin");
	public final Property<String> labelTag = addObjectProperty("LabelTag", "Label");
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
		Set<NeoObject> invalid = new HashSet<NeoObject>();
		boolean anyLabel = false;
		boolean valid = true;
		for (Pair<NeoObject, NeoObject> pair : world.createPairs(manikinTag.get(), labelTag.get())) {
			float height = pair.getSecond().getMinTextHeight();
			Mat4 eyeM = pair.getFirst().getEyePositionWorld();

			// !(height >= 0) also rejects NaN. Skipped pairs neither set anyLabel nor clear valid,
			// so if every pair is skipped the result is UNKNOWN.
			if (eyeM == null || !(height >= 0)) {
				System.err.println("TextHeightRule did not find eye or label " + eyeM + " "
						+ pair.getSecond());
				continue; // can't do anything without these
			}

			anyLabel = true;
			float distance = getDistance(eyeM, pair.getSecond());
			boolean result = isInvalidDistance(distance, height);

			valid &= !result;
			if (result) { // immediate failure
				invalid.add(pair.getSecond());
			}
		}

		// The status is fixed here, before the visualisation loop, which only reads the invalid
		// set.
		status.forceSet(anyLabel ? (valid ? Status.GREEN : Status.RED) : Status.UNKNOWN);

		// This loop covers every tagged label, including those skipped above. Skipped labels were
		// never added to invalid, so they are drawn GREEN.
		for (NeoObject label : world.getObjectsByTag(labelTag.get())) {
			addVisualisation(world, label, invalid.contains(label) ? Status.RED : Status.GREEN);
		}

		return status.get();
	}

	/**
	 * Uses only the translation parts of both transforms, so orientation does not affect the
	 * distance.
	 */
	private float getDistance(Mat4 eyePosition, NeoObject o) {
		Vec3 eyePositionV = eyePosition.getTranslation();
		Vec3 objectPositionV = o.getWorldTransform().getTranslation();
		return eyePositionV.distance(objectPositionV);
	}

	private void addVisualisation(NeoWorld world, NeoObject label, Status status) {
		// The sphere radius is the label's own distance limit, so an eye outside the sphere fails
		// for that label.
		float valM = getInvalidDistance(label.getMinTextHeight());
		Vec3 labelWorldTransform = label.getWorldTransform().getTranslation();
		NeoVisualisation vis_h = new SphereVisualisation(labelWorldTransform, valM,
				world.getVisualisationBg());
		vis_h.setStatus(status);
		vis_h.setVisible(visualise.get());
		visualisations.add(vis_h);
	}

	/**
	 * The comparison is strict, so a distance exactly equal to the limit is still valid.
	 */
	public static boolean isInvalidDistance(float distance, float height) {
		return distance > getInvalidDistance(height);
	}

	// largest viewing distance at which text of the given height is still acceptable
	public static float getInvalidDistance(float height) {
		// The limit is linear in height, so doubling the text height doubles the allowed distance.
		// For example, if toMetres(1.0) returns 1, a height of 0.02 gives 0.02 / 1 / 0.004 = 5.
		return (float) (height / UnitConverter.toMetres(1.0) / 0.004);
	}

	public String toString() {
		return "Viewing distance to Label";
	}

}
