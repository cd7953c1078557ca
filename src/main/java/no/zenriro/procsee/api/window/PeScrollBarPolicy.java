package no.zenriro.procsee.api.window;

/**
* Policy for window scroll bars.
*/
public enum PeScrollBarPolicy {
	
	/**
	 * Scroll bar is shown when needed.
	 */
	PeScrollBarAsNeeded(1),
	
	/**
	 * Scroll bar is never shown.
	 */
	PeScrollBarNone(2),
	
	/**
	 * Scroll bar is always shown.
	 */
	PeScrollBarAlways(3);

	/**
	 * Integer code that value() returns and convert() maps back to a policy.
	 */
	private final int mValue;

	private PeScrollBarPolicy(final int value) {
		mValue = value;
	}
	
	/**
	 * Retrieves the corresponding integer of a PeScrollBarPolicy.
	 * @return The integer value.
	 */
	public int value() {
		return mValue;
	}
	
	/**
	 * Converts an integer to a PeScrollBarPolicy.
	 * @param value The integer to convert.
	 * @return The corresponding PeScrollBarPolicy. Default is PeScrollBarAsNeeded.
	 */
	public static PeScrollBarPolicy convert(final int value) {
		// Any code other than 2 or 3 gives PeScrollBarAsNeeded. For example, 0 maps to as-needed.
		if (value == PeScrollBarNone.value()) return PeScrollBarNone;
		else if (value == PeScrollBarAlways.value()) return PeScrollBarAlways;
		else return PeScrollBarAsNeeded;
	}
}
