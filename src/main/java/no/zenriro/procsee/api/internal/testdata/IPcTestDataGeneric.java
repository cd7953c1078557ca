package no.zenriro.procsee.api.internal.testdata;

import java.util.Random;

import no.zenriro.procsee.api.testdata.PiTestDataValue;

/**
 * The bounds are handed to the generator unchanged on every call. No check that the minimum lies
 * below the maximum is made here.
 */
public class IPcTestDataGeneric<T> implements PiTestDataValue {
	private T mMinValue;
	private T mMaxValue;
	private IPcRandomGeneric<T> mValue;
	
	/** Creates the random structure */
	public IPcTestDataGeneric(T minV, T maxV, IPcRandomGeneric<T> value) {
		mMinValue = minV;
		mMaxValue = maxV;
		mValue = value;
	}
	
	/**
	 * Generates the value based on the current value
	 * @param rand The random generator 
	 */
	public Object value(Random rand) {
		return mValue.value(mMinValue, mMaxValue, rand);
	}
}
