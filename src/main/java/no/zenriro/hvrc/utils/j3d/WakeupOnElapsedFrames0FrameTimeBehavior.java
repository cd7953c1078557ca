/*
 * Calls a Callback once per rendered frame with the seconds elapsed since the previous frame,
 * measured with System.nanoTime, and arms the same frame criterion again after each call so the
 * wakeups continue.
 */
package no.zenriro.hvrc.utils.j3d;

import java.util.Iterator;

import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.WakeupCriterion;
import org.jogamp.java3d.WakeupOnElapsedFrames;

public class WakeupOnElapsedFrames0FrameTimeBehavior extends Behavior {
    private final Callback callback;
    private final WakeupCriterion wakeupCriterion = new WakeupOnElapsedFrames(0, false);
    /**
     * -1 means no frame has been seen yet, so the first frame reports 0 seconds instead of a time
     * since an arbitrary origin.
     */
    private long lastTime = -1;
    /** Measured time since last frame in [s] */
    public float frameTime = 0;


    public WakeupOnElapsedFrames0FrameTimeBehavior(Callback callback) {
        this.callback = callback;
        setSchedulingBounds(SGUtils.infiniteSphere);
        setEnable(true);
    }

    @Override
    public void initialize() {
        wakeupOn(wakeupCriterion);
    }

    @Override
    public void processStimulus(Iterator<WakeupCriterion> iterator) {
        long now = System.nanoTime();
        // Nanoseconds to seconds: a gap of 16,666,667 ns gives about 0.0167 s.
        frameTime = lastTime < 0 ? 0 : (now - lastTime) / 1000000000f;
        lastTime = now;
        callback.newFrame(frameTime);
        wakeupOn(wakeupCriterion);
    }

    public interface Callback {
        public void newFrame(float frameDuration_s);
    }
}
