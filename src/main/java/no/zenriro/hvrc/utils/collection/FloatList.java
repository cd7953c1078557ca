package no.zenriro.hvrc.utils.collection;

import java.util.Arrays;

/**
 * Simple float-list, the float counterpart of IntList.
 * Similar to arrays, but grows on append and on set past the end.
 */
public class FloatList {
    private static final int DEFAULT_INITIAL_CAPACITY = 32;
    private float[] data;
    private int size = 0;

    public FloatList() {
        this(DEFAULT_INITIAL_CAPACITY);
    }

    public FloatList(int initialCapacity) {
        data = new float[Math.max(initialCapacity, DEFAULT_INITIAL_CAPACITY)];
    }

    public FloatList append(float... floats) {
        return set(size, floats);
    }

    /**
     * Writes the values from index on; the list grows to cover them, and any gap before index
     * reads as 0.
     */
    public FloatList set(int index, float... floats) {
        int end = index + floats.length;
        if (data.length < end) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, end));
        }
        System.arraycopy(floats, 0, data, index, floats.length);
        size = Math.max(size, end);
        return this;
    }

    public int size() {
        return size;
    }

    public float get(int index) {
        return data[index];
    }

    /**
     * A new array of the values from (inclusive) to to (exclusive).
     */
    public float[] copyOfRange(int from, int to) {
        if (to > size) {
            throw new IndexOutOfBoundsException(to + " > size " + size);
        }
        return Arrays.copyOfRange(data, from, to);
    }

    /**
     * A new array of exactly size() entries.
     */
    public float[] toArray() {
        return Arrays.copyOf(data, size);
    }
}
