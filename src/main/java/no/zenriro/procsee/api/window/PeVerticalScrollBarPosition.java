package no.zenriro.procsee.api.window;

/**
 * Preferred location of PcWindow vertical scroll bar.
 */
public enum PeVerticalScrollBarPosition {
	
	/**
	 * Scroll bar is shown on the left side of window.
	 */
	PeScrollBarLeft(1),
	
	/**
	 * Scroll bar is shown on the right side of window.
	 */
	PeScrollBarRight(2);
	
	/**
	 * Integer code that value() returns and convert() maps back to a position.
	 */
	private final int mValue;
	
	private PeVerticalScrollBarPosition(final int value) {
		mValue = value;
	}
	
	/**
	 * Retrieves the corresponding integer of a PeVerticalScrollBarPosition.
	 * @return The integer value.
	 */
	public int value() {
		return mValue;
	}

	/**
	 * Converts an integer to a PeVerticalScrollBarPosition.
	 * @param value The integer to convert.
	 * @return The corresponding PeVerticalScrollBarPosition. Default is PeScrollBarRight.
	 */
	public static PeVerticalScrollBarPosition convert(final int value) {
		// Any code other than 1 gives PeScrollBarRight. For example, 0 and 3 both map to right.
		if (value == PeScrollBarLeft.value()) return PeScrollBarLeft;
		else return PeScrollBarRight;
	}
}
