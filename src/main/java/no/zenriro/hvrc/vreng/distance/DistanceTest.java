/*
 * On each update, finds the DistanceObject in the world nearest to this component's world position
 * and publishes its distance and identity as properties. It also colours the result: the previous
 * closest turns grey, and the new closest turns red when the distance is at most 0 and blue
 * otherwise. A change of inside state recolours the same object.
 */
package no.zenriro.hvrc.vreng.distance;

import java.awt.Color;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.event.EventMethod;

public class DistanceTest extends SimulationComponent {

	public final Property<Float> distanceOut = addObjectProperty("DistanceOut", 0f);
	public final Property<DistanceObject> closestObject = addObjectProperty("ClosestObject", DistanceObject.class);
	private DistanceObject previousDistanceField = null;
	private boolean previousInside = false;

	@EventMethod(runInEditor = true)
	public void update(float dt) {
		World world = getWorld();
		if (world == null) {
			return;
		}

		// With no DistanceObject, or only ones without a transform, the result stays
		// Float.MAX_VALUE and null; the strict less-than keeps the first of equal distances.
		float closestDistance = Float.MAX_VALUE;
		DistanceObject closestField = null;
		Vec3 position = getWorldPosition();
		for (DistanceObject distanceField : world.getComponents(DistanceObject.class)) {
			float distance = distanceField.getDistanceTo(position);
			if (distance < closestDistance) {
				closestDistance = distance;
				closestField = distanceField;
			}
		}

		distanceOut.set(closestDistance);
		closestObject.set(closestField);

		if (previousDistanceField != closestField) { // Set all object to grey except our detected
			if (previousDistanceField != null) {
				previousDistanceField.setColor(Color.GRAY);
				previousDistanceField = null;
			}
			if (closestField != null) {
				System.out.println(closestDistance);
				closestField.setColor(closestDistance <= 0 ? Color.RED : Color.BLUE);
			}
			previousDistanceField = closestField;
		}

		boolean inside = closestDistance <= 0;
		if (previousDistanceField != null && inside != previousInside) {
			previousDistanceField.setColor(closestDistance <= 0 ? Color.RED : Color.BLUE);
			previousInside = inside;
		}
	}

	public Vec3 getWorldPosition() {
		return getTransform().getWorldTranslation();
	}
}
