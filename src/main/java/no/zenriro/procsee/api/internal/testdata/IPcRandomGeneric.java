package no.zenriro.procsee.api.internal.testdata;

/** Interface that will generate the random value for a generic value. */
public interface IPcRandomGeneric<T> {
	/**
	 * The result is typed Object, not T, so it need not share the bounds' type.
	 */
	public Object value(T minValue, T maxValue, java.util.Random rand);
}
