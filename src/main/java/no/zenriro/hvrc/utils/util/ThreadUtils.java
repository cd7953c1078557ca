package no.zenriro.hvrc.utils.util;

public class ThreadUtils {

	/**
	 * Sleeps for the given time. An interrupt ends the sleep early and is kept in the thread's
	 * interrupt flag.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
