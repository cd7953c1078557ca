/*
 * Keeps a smoothed per-frame duration and an accumulated time in milliseconds, both updated once
 * per nextFrame call and cleared by reset.
 */
package no.zenriro.hvrc.utils.util;

public class FrameMeasureClock {
	private long timeMillis = 0;
	private long prevFrameTime = System.nanoTime();
	private float prevDurationSec = 0;
	private float smoothness = .5f;
	private float frameDurationSec = 0;
	
	public void nextFrame() {
		long now = System.nanoTime();
		long durationNanos = now-prevFrameTime;
		prevFrameTime = now;
		// The raw gap is clamped to between 0 and 1 s, so a 1.5 s pause counts as 1 s.
		float durationSec = (float) (Math.max(0,Math.min(1000000000, durationNanos)) / 1000000000.0);
		// With smoothness 0.5 this is the mean of the last two raw durations, e.g. 0.02 and 0.04
		// give 0.03.
		frameDurationSec = prevDurationSec * (1-smoothness) + durationSec * smoothness;
		prevDurationSec = durationSec;
		timeMillis += (long) (frameDurationSec * 1000);
	}
	
	public float getFrameDurationSec() {
		return frameDurationSec;
	}

	public long getTimeMillis() {
		return timeMillis;
	}

	public void reset() {
		timeMillis = 0;
		prevFrameTime = System.nanoTime();
		prevDurationSec = 0;
		frameDurationSec = 0;
	}

}
