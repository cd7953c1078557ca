/*
 * Prints a frames-per-second figure to standard output each time Java 3D has rendered a set number
 * of frames, and re-arms its own wakeup after every report.
 */
package no.zenriro.hvrc.vreng.particlesystem.noise;

import java.util.Iterator;

import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.WakeupCriterion;
import org.jogamp.java3d.WakeupOnElapsedFrames;

/**
 * Just a way to measure the actual frame rate that Java3D achieves.
 */
public class FrameRateBehavior extends Behavior {

    private WakeupOnElapsedFrames wakeupCondition = null;
	private static int REPORT_INTERVAL = 100;
    private long startTime = 0;
	
	public FrameRateBehavior(int report_interval) {
		wakeupCondition = new WakeupOnElapsedFrames(report_interval);
	}
	
	public FrameRateBehavior() {
		wakeupCondition = new WakeupOnElapsedFrames(REPORT_INTERVAL);
	}
	
	public void initialize() {
		wakeupOn(wakeupCondition);
	}
	
	@Override
	public void processStimulus(Iterator<WakeupCriterion> criteria) {
        while(criteria.hasNext()) {
            WakeupCriterion wakeup = criteria.next();
            if( wakeup instanceof WakeupOnElapsedFrames) {
            	// The first wakeup only records the start time. Later wakeups divide frames by
            	// elapsed milliseconds: 100 frames in 1600 ms gives 100 × 1000 / 1600 = 62 with
            	// integer division.
            	if (startTime > 0) {
    				long elapsedTime = System.currentTimeMillis() - startTime;
    				System.out.println("FPS: " + 
    						wakeupCondition.getElapsedFrameCount() * 1000 / elapsedTime);
    			}
            	startTime = System.currentTimeMillis();
            }
        }
        // A wakeup condition fires once, so it must be registered again here or no further reports
        // appear.
        wakeupOn(wakeupCondition);
    }
	
}
