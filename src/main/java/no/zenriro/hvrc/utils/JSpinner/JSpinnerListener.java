package no.zenriro.hvrc.utils.JSpinner;

/**
 * Told when a spinner's value is changed.
 */
public interface JSpinnerListener {

	/**
	 * @param source the spinner
	 * @param value its new value
	 */
	void jSpinnerCallback(Object source, double value);
}
