package no.zenriro.hvrc.vreng.util;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A simple time accumulating profiling utility. Use start and stop methods to accumulate 
 * time spent on any given logical objects. Print writes a list of all accumulated times
 * to the specified stream.
 * 
 * The Profiler can also be disabled to avoid the performance overhead.
 */
public class Profiler {
	/**
	 * Keys are matched by equals/hashCode, so equal objects share one sum.
	 */
	private final Map<Object, AtomicLong> sums = new HashMap<Object, AtomicLong>();
	private final Map<Object, Long> startTimes = new HashMap<Object, Long>();

	private boolean enabled = true;
	private long lastPrint = System.currentTimeMillis();

	// Time interval between each print out in milliseconds:
	private long printInterval = 2 * 1000;

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Start (use System.nanoTime()) or restart time accumulation
	 */
	public void start(Object object) {
		if (enabled) {
			// A second start before stop overwrites the earlier start time.
			startTimes.put(object, System.nanoTime());
		}
	}

	/**
	 * Add to accumulated time (stop if start has been called with this object)
	 */
	public void stop(Object object) {
		if (enabled) {
			// A stop without a matching start adds nothing.
			Long startTime = startTimes.remove(object);
			if (startTime != null) {
				AtomicLong al = sums.get(object);
				if (al == null) {
					al = new AtomicLong();
					sums.put(object, al);
				}
				al.addAndGet(System.nanoTime() - startTime);
			}
		}
	}

	public void clear() {
		// Running timers survive clear and still add their time on the next stop.
		sums.clear();
	}

	/**
	 * Print if Profiler is enabled and time since last print exceeds print interval
	 */
	public void print(PrintStream stream) {
		if (enabled) {
			long now = System.currentTimeMillis();
			// Strictly more than the interval, 2000 ms.
			if (now - lastPrint > printInterval) {
				lastPrint = now;
				stream.println(toString());
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Code profiler:");
		for (Object object : sums.keySet()) {
			// Nanoseconds to whole milliseconds: 2,500,000 ns prints as 2.
			sb.append("  " + object + " = " + sums.get(object).get() / 1000000 + "\n");
		}
		return sb.toString();
	}
}
