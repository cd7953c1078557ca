package no.zenriro.procsee.api.internal.misc;

/**
 * Helpers for the variable handles (STIs) handed out by the SWBus in the native layer.
 * A good STI is a positive number; zero and negative numbers are the failure results.
 */
public final class IPcSWBus {

	private IPcSWBus() {
	}

	/**
	 * @return true if sti refers to a variable or class known to the SWBus
	 */
	public static boolean SbDGood(int sti) {
		return sti > 0;
	}

	/**
	 * @return true if sti is a failure result, that is not SbDGood(sti)
	 */
	public static boolean SbDBad(int sti) {
		return !SbDGood(sti);
	}
}
