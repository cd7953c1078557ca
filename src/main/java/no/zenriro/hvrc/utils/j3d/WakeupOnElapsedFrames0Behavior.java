/*
 * Runs a supplied Runnable once per rendered frame: initialize arms a WakeupOnElapsedFrames(0)
 * criterion, and each processStimulus runs the task and arms the same criterion again, because a
 * Java 3D behavior wakes only once per wakeupOn call.
 */
package no.zenriro.hvrc.utils.j3d;

import java.util.Iterator;

import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.WakeupCriterion;
import org.jogamp.java3d.WakeupOnElapsedFrames;

/**
 * Convenience behavior with a run method that is executed every "frame".
 */
public class WakeupOnElapsedFrames0Behavior extends Behavior {
    private final Runnable runnable;
    private final WakeupCriterion wakeupCriterion = new WakeupOnElapsedFrames(0, false);

    public WakeupOnElapsedFrames0Behavior(Runnable runnable) {
        this.runnable = runnable;
        // Java 3D only schedules a behavior whose scheduling bounds meet the view's activation
        // volume, so these bounds decide where the task runs.
        setSchedulingBounds(SGUtils.infiniteSphere);
        setEnable(true);
    }

    @Override
    public void initialize() {
        wakeupOn(wakeupCriterion);
    }

    @Override
    public void processStimulus(Iterator<WakeupCriterion> iterator) {
        runnable.run();
        wakeupOn(wakeupCriterion);
    }
}
