package no.zenriro.hvrc.utils.properties;

/**
 * This class provides constants for the value constraints of numerical
 * property values. <code>MIN_VALUE</code> represents the minimum value
 * constraint. <code>MAX_VALUE</code> represents the maximum value constraint.
 * <code>STEP_SIZE</code> represents the increment value used by a spinner
 * component if the range is changed. <code>NUM_FRACTION_DIGITS</code>
 * represents the number of digits shown after the decimal separator symbol.
 */
public class Constraints {

	/** Constant for a minimum value restriction for some property */
	public final static String MIN_VALUE = "MIN_VALUE";

	/** Constant for a maximum value restriction for some property */
	public final static String MAX_VALUE = "MAX_VALUE";

	/** Constant for a step size of value increments for some property */
	public final static String STEP_SIZE = "STEP_SIZE";

	/**
	 * Constant for the number of digits displayed after the decimal separator for
	 * some floating point property
	 */
	public final static String NUM_FRACTION_DIGITS = "NUM_FRACTION_DIGITS";

}
