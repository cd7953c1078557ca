/*
 * Shows a small marker sphere under a watched group while that group is in collision, and removes
 * it when the collision ends. initialize arms an entry wakeup. Each processStimulus call flips
 * isCollided, attaches or detaches the sphere's branch group, then arms the opposite wakeup, so
 * entry and exit calls are expected to alternate.
 */
package no.zenriro.hvrc.create.util.manikin;

import java.util.Iterator;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.WakeupCriterion;
import org.jogamp.java3d.WakeupOnCollisionEntry;
import org.jogamp.java3d.WakeupOnCollisionExit;
import org.jogamp.java3d.utils.geometry.Sphere;

public class CollisionBehavior extends Behavior {

	private boolean isCollided;

	Group group;
	
	BranchGroup sBG = new BranchGroup();

	Sphere sphere = new Sphere(0.2f, new Appearance());

	private WakeupOnCollisionEntry wEnter;

	private WakeupOnCollisionExit wExit;

	public CollisionBehavior(Group group) {
		isCollided = false;
		this.group = group;
		sBG.setCapability(BranchGroup.ALLOW_DETACH);
		// Not collidable, so the marker sphere placed under the group does not itself raise
		// collision wakeups.
		sBG.setCollidable(false);
		sBG.addChild(sphere);
	}

	@Override
	public void initialize() {
		// speed hint 10: geometry-based collision test
		wEnter = new WakeupOnCollisionEntry(group, 10);
		wExit = new WakeupOnCollisionExit(group, 10);
		wakeupOn(wEnter);
	}

	public void processStimulus(Iterator<WakeupCriterion> iterator) {
		isCollided = !isCollided;
		if (isCollided) {
			System.out.println("isCollided");
			group.addChild(sBG);
			wakeupOn(wExit);
		} else {
			System.out.println("!isCollided");
			// Detach runs only while the marker branch is attached to a live graph.
			if (sBG.isLive()) {
				sBG.detach();
			}
			wakeupOn(wEnter);
		}
	}


}
