package no.zenriro.hvrc.utils.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Objects;

/**
 * Useful helpers for array operations.
 */
public class ArrayUtils {
	
	/**
	 * Modification method
	 * <p>
	 * Rebuilds an array, but removes an object
	 * <p>
	 * TODO: this really should be replaced by Apache's version
	 * 
	 * @param <T>
	 * 		The type of the objects to be removed
	 * @param source
	 * 		the source array
	 * @param removeObj
	 * 		the object to remove from the source array
	 * 
	 * @return the cleaned array (with the specified object removed)
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] remove(T[] source, T removeObj) {
		
		// Two passes: the first counts the elements that stay, so the result can be allocated at
		// its exact length.
		int numLists = 0;
		for (T e : source) {
			// Objects.equals allows a null removeObj and null elements; every equal occurrence is
			// dropped, not just the first.
			if (!Objects.equals(removeObj, e)) {
				numLists++;
			}
		}
		
		// The result keeps the source's runtime component type. Example: {"a","b","a"} with "a"
		// removed gives {"b"}.
		final T[] cleaned = (T[]) Array.newInstance(source.getClass().getComponentType(), numLists);
		
		int count = 0;
		for (T e : source) {
			if (!Objects.equals(removeObj, e)) {
				cleaned[count++] = e;
			}
		}
		
		return cleaned;
	}
	
	/**
	 * Modification method
	 * <p>
	 * Adds arrays to the end of this array (does not modify the source array(s),
	 * returns the combined list)
	 * <p>
	 * TODO: this really should be replaced by Apache's version
	 * 
	 * @param <T>
	 * 		The type of the objects in the arrays
	 * @param source
	 * 		the source array
	 * @param concat
	 * 		the arrays to be concatenated to the end of the source arrays (in specified
	 * 		order)
	 * 
	 * @return the combined array
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] concat(final T[] source, final T[] concat) {
		
		final int sourceLen = source.length;
		final int concatLen = concat.length;
		
		// The result has source's component type; each element of concat must fit that type, or
		// arraycopy throws ArrayStoreException.
		final T[] combined = (T[]) Array.newInstance(source.getClass().getComponentType(), sourceLen + concatLen);
		System.arraycopy(source, 0, combined, 0, sourceLen);
		System.arraycopy(concat, 0, combined, sourceLen, concatLen);
		
		return combined;
	}
	
	/**
	 * Concatenates any number of arrays into one (in the order they are given)
	 * 
	 * @param arrays
	 * @return the combined array
	 */
	public static int[] concat(final int[]... arrays) { 
		
		// Example: concat({1,2}, {}, {3}) gives {1,2,3}; empty arrays add nothing.
		int totLen = 0;
		for (final int[] arr : arrays) {
			totLen += arr.length;
		}
		
		final int[] combined = new int[totLen];
		
		int posn = 0;
		for (final int[] arr : arrays) {
			System.arraycopy(arr, 0, combined, posn, arr.length);
			posn += arr.length;
		}
		
		return combined;
	}
	
	/**
	 * Concatenates any number of arrays into one (in the order they are given)
	 * 
	 * @param arrays
	 * @return the combined array
	 */
	public static float[] concat(final float[]... arrays) { 
		
		int totLen = 0;
		for (final float[] arr : arrays) {
			totLen += arr.length;
		}
		
		final float[] combined = new float[totLen];
		
		int posn = 0;
		for (final float[] arr : arrays) {
			System.arraycopy(arr, 0, combined, posn, arr.length);
			posn += arr.length;
		}
		
		return combined;
	}
	
	/**
	 * Concatenates any number of arrays into one (in the order they are given)
	 * 
	 * @param arrays
	 * @return the combined array
	 */
	public static double[] concat(final double[]... arrays) { 
		
		int totLen = 0;
		for (final double[] arr : arrays) {
			totLen += arr.length;
		}
		
		final double[] combined = new double[totLen];
		
		int posn = 0;
		for (final double[] arr : arrays) {
			System.arraycopy(arr, 0, combined, posn, arr.length);
			posn += arr.length;
		}
		
		return combined;
	}

	/**
	 * Make a copy of the given array with the given new size
	 * @param inArray
	 * @param newSz
	 * @return array of the given size
	 */
	public static byte[] copyOf(byte[] inArray, int newSz) {
		// A longer size pads with zeros and a shorter one truncates: {1,2,3} at size 5 gives
		// {1,2,3,0,0}, and at size 2 gives {1,2}.
		final byte[] newArray = new byte[newSz];
		System.arraycopy(inArray, 0, newArray, 0, Math.min(inArray.length, newSz));
		return newArray;
	}
	
	/**
	 * Make a copy of the given array with the given new size
	 * @param inArray
	 * @param newSz
	 * @return array of the given size
	 */
	public static int[] copyOf(int[] inArray, int newSz) {
		final int[] newArray = new int[newSz];
		System.arraycopy(inArray, 0, newArray, 0, Math.min(inArray.length, newSz));
		return newArray;
	}
	
	/**
	 * If index is beyond array bounds, adjusts it to be within bounds using modulo mod
	 * @param index the index to clamp (will wrap if needed)
	 * @param len the array length to clamp to
	 */
	public static int clampIndexToLength(int index, int len) {
		// A length of zero or less always gives 0.
		if (len <= 0) return 0;
		// A negative index is raised by a multiple of len so that % then lands in [0, len).
		// Example: -7 with len 5 adds (12/5)*5 = 10, giving 3; -1 with len 5 gives 4.
		if (index < 0) {
			// Make sure ends up positive...
			index += ((len - index) / len) * len;
		}
		// Example: index 7 with len 5 gives 2.
		index = index % len;
		return index;
	}

	/**
	 * Does the array contain the given object (using reference equality, not .equals())?
	 * @param queryArr
	 * @param queryObj
	 * @return true if queryObj is same object as one of the array elements
	 */
	public static boolean contains(final Object[] queryArr, final Object queryObj) {
		
		for (final Object obj : queryArr) {
			if (obj == queryObj) {
				return true;
			}
		}
		
		return false;
	}
	
	
	/**
	 * Does the array contain the given object (using {@link #equals(java.lang.Object)}?
	 * 
	 * @param queryArr
	 * 		the array to be queried
	 * @param queryObj
	 * 		the object to check for within the array
	 * 
	 * @return true if queryObj is equal to one of the array elements
	 */
	public static boolean contains(final String[] queryArr, final String queryObj) {
		
		for (final String str : queryArr) {
			// equals is called on each element, so elements must be non-null; a null queryObj
			// matches nothing.
			if (str.equals(queryObj)) {
				return true;
			}
		}
		
		return false;
	}


	/**
	 * Does the int array contain the given int ({@link #equals(java.lang.Object)} method
	 * is not used - straight integer equality is assumed)?
	 * @param queryArr
	 * @param queryObj
	 * @return
	 */
	public static boolean contains(final int[] queryArr, final int queryObj) {
		
		for (final int i : queryArr) {
			if (i == queryObj) {
				return true;
			}
		}
		
		return false;
	}

	
	/**
	 * Does the array contain the given char ({@link #equals(java.lang.Object)} method
	 * is not used - straight char equality is assumed)?
	 * @param queryArr
	 * @param queryObj
	 * 
	 * @return the result
	 */
	public static boolean contains(final char[] queryArr, final char queryObj) {
		
		for (final char chr : queryArr) {
			if (chr == queryObj) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Converts a double[] to a float[]
	 * @param source
	 * @return
	 */
	public static float[] toFloats(double[] source) {
		float[] floats = new float[source.length];
		for (int i = 0; i < floats.length; i++) {
			// A narrowing cast: values beyond float range become infinity, and precision is lost.
			floats[i] = (float) source[i];
		}
		return floats;
	}
	
	public static float[] parseFloats(String...args) {
		float[] floats = new float[args.length];
		for (int i = 0; i < floats.length; i++) {
			// Throws NumberFormatException at the first string that does not parse.
			floats[i] = Float.parseFloat(args[i]);
		}
		return floats;
	}
	
	/**
	 * Max of integer list
	 * @param values
	 * @return max val form values
	 */
	public static int max(int...values) {
		// Needs at least one value; an empty call throws ArrayIndexOutOfBoundsException.
		int result = values[0];
		for (int i = 1; i < values.length; i++) {
			result = Math.max(result, values[i]);
		}
		return result;
	}
	
	/**
	 * Max of float list
	 * @param values
	 * @return max val form values
	 */
	public static float max(float...values) {
		// Math.max returns NaN if any value is NaN; the same holds for the min and double variants
		// below.
		float result = values[0];
		for (int i = 1; i < values.length; i++) {
			result = Math.max(result, values[i]);
		}
		return result;
	}
	/**
	 * Min of float list
	 * @param values
	 * @return min val form values
	 */
	public static float min(float...values) {
		float result = values[0];
		for (int i = 1; i < values.length; i++) {
			result = Math.min(result, values[i]);
		}
		return result;
	}
	

	/**
	 * Max of double list
	 * @param values
	 * @return Max val form values
	 */
	public static double max(double...values) {
		double result = values[0];
		for (int i = 1; i < values.length; i++) {
			result = Math.max(result, values[i]);
		}
		return result;
	}
	
	/**
	 * Min of double list
	 * @param values
	 * @return Min val form values
	 */
	public static double min(double...values) {
		double result = values[0];
		for (int i = 1; i < values.length; i++) {
			result = Math.min(result, values[i]);
		}
		return result;
	}
	
	/**
	 * Creates an array of class type clazz, of length numItems, with each element filled with
	 * a new instance created by the no-argument constructor.
	 * 
	 * @param clazz
	 * 		The class of elements
	 * 
	 * @param numItems
	 * 		The number of elements of the given clazz type to be created in the array
	 * 
	 * @return the created array, or null if failed
	 */
	@SuppressWarnings({"unchecked", "SuspiciousMethodCalls"})
	public static <T> T[] createAndFill(final Class<T> clazz, 
										final int numItems) {
		
		// Each slot gets its own new instance; any failure, such as a missing or inaccessible
		// no-arg constructor, returns null rather than a partly filled array.
		T[] arr = (T[]) Array.newInstance(clazz, numItems);
		
		try {
			for (int i = 0; i < arr.length; i++) {
				arr[i] = clazz.getDeclaredConstructor().newInstance();
			}
			return arr;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Unpacks a packed array. 
	 * Any uneccessary data removed.
	 * 
	 * @param packedArray
	 * 		the source array containing the row data
	 * @param offset
	 * 		the offset within the source array
	 * @param width
	 * 		the new row length of packed data bytes (i.e. that to be returned in the new array)
	 * @param stride
	 * 		the current row length +width+ of unpacked data bytes (i.e. that in the source array) 
	 * @param height
	 * 		the number of rows
	 * 
	 * @return 	the unpacked frame data
	 */
	public static float[] unpack(final float[] packedArray, 
								 final int offset,
					   			 final int width, final int stride,
					   			 final int height) {
		
		// Copies width values from each of height rows that start stride apart. Example: offset 1,
		// width 2, stride 4, height 2 reads indices 1, 2, 5, 6.
		final float[] unarray = new float[width * height];
		int y, x, finalPosn = 0;
		
		// Unpack the frame data, continue until reach end
		for (y = 0; y < height; y++) {
			for (x = 0; x < width; x++) {
				unarray[finalPosn++] = packedArray[offset + stride * y + x];
			}
		}
		
		return unarray;
	}

	/**
	 * Double version of {@link #unpack(float[], int, int, int, int)}
	 * Unpacks a packed {@code double} array. 
	 * 
	 * @param packedArray
	 * 		the source array containing the row data
	 * @param offset
	 * 		the offset within the source array
	 * @param width
	 * 		the new row length of packed data bytes (i.e. that to be returned in the new array)
	 * @param stride
	 * 		the current row length +width+ of unpacked data bytes (i.e. that in the source array) 
	 * @param height
	 * 		the number of rows
	 * 
	 * @return 	the unpacked frame data
	 */
	public static double[] unpack(final double[] packedArray, 
								final int offset,
					   			final int width, final int stride,
					   			final int height) {
		
		final double[] unarray = new double[width * height];
		int pos = 0;
		
		// Unpack the frame data, continue until reach end
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				unarray[pos++] = packedArray[offset + stride * i + j];
			}
		}
		
		return unarray;
	}
	
	/**
	 * Goes from int to short
	 */
	public static short[] toShorts(int[] v) {
		short[] out = new short[v.length];
		for (int i = 0; i < v.length; i++) {
			// Narrowing keeps the low 16 bits: 70000 becomes 4464.
			out[i] = (short)v[i];
		}
		return out;
	}
	/**
	 * Unboxing a null element throws NullPointerException; the same holds for the overloads below.
	 */
	public static float[] toPrimitive(Float[] floatObjs) {
		float[] floats = new float[floatObjs.length];
		for (int i = 0; i < floats.length; i++) {
			floats[i] = floatObjs[i];
		}
		return floats;
	}
	public static double[] toPrimitive(Double[] floatObjs) {
		double[] floats = new double[floatObjs.length];
		for (int i = 0; i < floats.length; i++) {
			floats[i] = floatObjs[i];
		}
		return floats;
	}
	public static int[] toPrimitive(Integer[] floatObjs) {
		int[] floats = new int[floatObjs.length];
		for (int i = 0; i < floats.length; i++) {
			floats[i] = floatObjs[i];
		}
		return floats;
	}
	public static long[] toPrimitive(Long[] floatObjs) {
		long[] floats = new long[floatObjs.length];
		for (int i = 0; i < floats.length; i++) {
			floats[i] = floatObjs[i];
		}
		return floats;
	}
	public static boolean[] toPrimitive(Boolean[] floatObjs) {
		boolean[] floats = new boolean[floatObjs.length];
		for (int i = 0; i < floats.length; i++) {
			floats[i] = floatObjs[i];
		}
		return floats;
	}
	
	/**
	 * Return an array of integers using the given start and step
	 * @param arraySz the number of items to generate
	 * @param start start value
	 * @param step the step
	 * @return an array of integers using the given start and step
	 */
	public static int[] createIntArray(int arraySz, int start, int step) {
		int[] array = new int[arraySz];
		for (int i = 0; i < arraySz; i++) {
			// Example: size 4, start 10, step 3 gives {10, 13, 16, 19}.
			array[i] = start + i * step;
		}
		return array;
	}	

	public static long[] createLongArray(int arraySz, long start, long step) {
		long[] array = new long[arraySz];
		for (int i = 0; i < arraySz; i++) {
			array[i] = start + i * step;
		}
		return array;
	}	
	
	public static float[] createFloatArray(int arraySz, float start, float step) {
		float[] array = new float[arraySz];
		for (int i = 0; i < arraySz; i++) {
			// Each value is computed from start rather than by repeated addition, so rounding
			// error does not build up along the array.
			array[i] = start + i * step;
		}
		return array;
	}	
	
	/**
	 * Compares two float[2D] arrays that are of the structure float[n][4]. This is useful when
	 * comparing transformation matrices
	 * @param transformFrom
	 * @param transformTo
	 * @return true if the array are identical as in they have the same value's
	 */
	public static boolean equals(float[][] transformFrom, float[][] transformTo) {
		// The same reference, including both being null, counts as equal.
		if (transformFrom == transformTo) return true;
		if (transformFrom == null || transformTo == null) return false;
		
		int length = transformFrom.length;
		if (transformTo.length != length) return false;
		
		for (int i=0; i<length; i++) {
			// Row counts must match; rows are compared with Arrays.equals, which treats NaN as
			// equal to NaN and 0.0f as different from -0.0f.
			if (!Arrays.equals(transformFrom[i], transformTo[i])) return false;
		}
		
		return true;
	}
	
	
	/**
	 * Returns the hash code of a 2D float array.
	 */
	public static int hashCode(float[][] a) {
		if (a == null)
			return 0;

		// Uses the same 31-based scheme as Arrays.hashCode over the rows, so arrays that equals
		// above treats as equal get equal hash codes.
		int result = 1;
		for (float[] element : a)
			result = 31 * result + Arrays.hashCode(element);

		return result;
	}

	/**
	 * Returns the sum of the supplied values.
	 * @param speedSamples the values to be summed
	 * @return the total of the values
	 */
	public static float sum(float[] speedSamples) {
		float tot = 0;
		for (float f : speedSamples)  {
			tot += f;
		}
		return tot;
	}
	
	public static float avg(float[] speedSamples) {
		// An empty array gives 0/0, which is NaN for float.
		return sum(speedSamples) / speedSamples.length;
	}

	/**
	 * Product of values in array (for example the dimensions of a multi-dimension array multiplied
	 * so they can all be read as a single array)
	 * @param values to be multiplied
	 * @return product of the values in the array
	 */
	public static int product(int[] values) {
		// An empty array gives 1; the product wraps around if it overflows int.
		int result = 1;
		for (int v : values) {
			result *= v;
		}
		return result;
	}

	public static int[] reverseInPlace(int[] array) {
		// Swaps pairs up to the middle; the middle element of an odd-length array stays in place.
		for(int i = 0; i < array.length / 2; i++) {
		    int temp = array[i];
		    array[i] = array[array.length - i - 1];
		    array[array.length - i - 1] = temp;
		}
		return array;
	}
	
	public static int[] reverse(int[] array) {
		// Clones first, so the caller's array is left unchanged.
		return reverseInPlace(array.clone());
	}
	
	/**
	 * Modifies and returns the same array; fill does the same.
	 */
	public static float[] mul(float[] floats, float mulVal) {
		for (int i = 0 ; i < floats.length; i++) {
			floats[i] = floats[i] * mulVal;
		}
		return floats;
	}
	
	public static int[] fill(int[] values, int fillWith) {
		java.util.Arrays.fill(values, fillWith);
		return values;
	}
	
	public static float[] fill(float[] values, float fillWith) {
		java.util.Arrays.fill(values, fillWith);
		return values;
	}
	
	/**
	 * Returns a new array, unlike mul and fill, which change their argument.
	 */
	public static float[] abs(float[] values) {
		float[] abs = new float[values.length];
		for (int i = 0; i < values.length; i++) {
			abs[i] = Math.abs(values[i]);
		}
		return abs;
	}

	
}
