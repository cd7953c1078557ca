/*
 * Lets a tracked DistanceTest pick up its current closest DistanceObject and drag it. toggle
 * alternates between pickup and drop; pickup records the hand and object world positions, and each
 * update adds the hand's displacement since then to the object's starting translation. Only
 * translation follows the hand.
 */
package no.zenriro.hvrc.vreng.distance;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.event.EventMethod;

public class DistanceMove extends SimulationComponent {

	public final Property<DistanceTest> distanceTest = addObjectProperty("DistanceTest", DistanceTest.class);
	public final Property<DistanceObject> target = addObjectProperty("Target", DistanceObject.class);
	private Vec3 startHandPos = new Vec3();
	private Vec3 startObjPos = new Vec3();

	@EventMethod(runInEditor = true)
	public void update(float dt) {
		move();
	}

	@EventMethod
	public void toggle() {
		if (distanceTest.get() == null) {
			return;
		}
		if (target.get() == null) {
			pickup();
		} else {
			drop();
		}
	}

	private void pickup() {
		DistanceObject closestObject = distanceTest.get().closestObject.get();
		if (closestObject == null) {
			return;
		}
		target.set(closestObject);
		startHandPos = distanceTest.get().getWorldPosition();
		startObjPos = target.get().getTransform().getWorldTranslation();
	}

	private void drop() {
		target.set(null);
	}

	private void move() {
		if (distanceTest.get() != null && target.get() != null) {
			Vec3 newHandPos = distanceTest.get().getWorldPosition();
			// Example: a hand moving from (0,0,0) to (0,2,0) moves an object picked up at (1,0,0)
			// to (1,2,0).
			Vec3 offset = new Vec3(newHandPos).sub_(startHandPos);
			Vec3 newObjPos = offset.add_(startObjPos);
			target.get().getTransform().setWorldTranslation(newObjPos);
		}
	}
}
