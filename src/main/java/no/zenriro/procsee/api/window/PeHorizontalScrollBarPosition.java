package no.zenriro.procsee.api.window;

/**
 * Preferred location of PcWindow horizontal scroll bar.
 */
public enum PeHorizontalScrollBarPosition {

	/**
	 * Scroll bar is shown on top of window.
	 */
	PeScrollBarTop(1),
	
	/**
	 * Scroll bar is shown at the bottom of window.
	 */
	PeScrollBarBottom(2);
	
	/**
	 * Integer code that value() returns and convert() maps back to a position.
	 */
	private final int mValue;
	
	private PeHorizontalScrollBarPosition(final int value) {
		mValue = value;
	}
	
	/**
	 * Retrieves the corresponding integer of a PeHorizontalScrollBarPosition.
	 * @return The integer value.
	 */
	public int value() {
		return mValue;
	}

	/**
	 * Converts an integer to a PeHorizontalScrollBarPosition.
	 * @param value The integer to convert.
	 * @return The corresponding PeHorizontalScrollBarPosition. Default is PeScrollBarBottom.
	 */
	public static PeHorizontalScrollBarPosition convert(final int value) {
		// Any code other than 1 gives PeScrollBarBottom. For example, 0 and 5 both map to bottom.
		if (value == PeScrollBarTop.value()) return PeScrollBarTop;
		else return PeScrollBarBottom;
	}
}
