/*
 * Calls the listener's tick each time a Java 3D elapsed-time wakeup fires, re-arming after each
 * wakeup so ticks repeat.
 */
package no.zenriro.hvrc.vreng.particlesystem.noise;

import java.util.Iterator;

import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.WakeupCondition;
import org.jogamp.java3d.WakeupCriterion;
import org.jogamp.java3d.WakeupOnElapsedTime;
import org.jogamp.java3d.WakeupOr;

public class ElapsedTimeBehavior extends Behavior {
	private WakeupCondition wakeupCondition = null;
	private IElapsedTimeListener listener;

	public ElapsedTimeBehavior(IElapsedTimeListener l, int elapsedFrameCount) {
		listener = l;
		WakeupCriterion[] elapsedTime = new WakeupCriterion[1];
		// The constructor argument goes straight to WakeupOnElapsedTime, which Java 3D reads as
		// milliseconds.
		elapsedTime[0] = new WakeupOnElapsedTime(elapsedFrameCount);
		wakeupCondition = new WakeupOr(elapsedTime);
	}

	@Override
	public void initialize() {
		wakeupOn(wakeupCondition);
	}

	@Override
	public void processStimulus(Iterator<WakeupCriterion> criteria) {
		while (criteria.hasNext()) {
			WakeupCriterion criterion = criteria.next();
			if (criterion instanceof WakeupOnElapsedTime) {
				listener.tick();
			}
		}
		// Java 3D wakeups are one-shot; without this call the listener would tick only once.
		wakeupOn(wakeupCondition);
	}
}
