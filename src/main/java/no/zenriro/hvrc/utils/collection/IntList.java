/*
 * Growable list of primitive ints over an array of at least 32 slots. Every append first calls
 * ensureCapacity to grow the array, then copies values in after the current size, and toArray
 * returns a new array holding just the used slots.
 */
package no.zenriro.hvrc.utils.collection;

/**
 * Simple int-list.
 * Similar to arrays, but grows on append
 */
public class IntList {
    private static final int DEFAULT_INITIAL_CAPACITY = 32;
    /**
     * Backing array; only indices below size hold appended values.
     */
    private int[] data;
    private int size = 0;

    public IntList() {
        this(DEFAULT_INITIAL_CAPACITY);
    }

    public IntList(int initialCapacity) {
        data = new int[Math.max(initialCapacity, DEFAULT_INITIAL_CAPACITY)];
    }

    /**
     * Drops the old array and goes back to the default capacity, not the one given to the
     * constructor.
     */
    public IntList clear() {
        data = new int[DEFAULT_INITIAL_CAPACITY];
        size = 0;
        return this;
    }

    public IntList append(int... ints) {
        ensureCapacity(size + ints.length);
        System.arraycopy(ints, 0, data, size, ints.length);
        size += ints.length;
        return this;
    }

    public IntList append(int val) {
        ensureCapacity(size + 1);
        data[size] = val;
        size++;
        return this;
    }

    public IntList append(IntList list) {
        ensureCapacity(size + list.size);
        System.arraycopy(list.data, 0, data, size, list.size);
        size += list.size;
        return this;
    }

    private void ensureCapacity(int requestedCapacity) {
        if (data.length >= requestedCapacity)
            return;
        // Grows to at least double: with 32 slots, size 30 and 5 ints appended, the request is 35
        // and the new length is max(64, 35) = 64.
        int[] tmp = new int[Math.max(data.length * 2, requestedCapacity)];
        System.arraycopy(data, 0, tmp, 0, size);
        data = tmp;
    }

    public int size() {
        return size;
    }

    public int get(int index) {
        return data[index];
    }

    public int[] toArray() {
        if (data.length == size()) {
            return data.clone();
        }
        int[] res = new int[size()];
        System.arraycopy(data, 0, res, 0, size());
        return res;
    }
}
