package no.zenriro.hvrc.utils.j3d;

import java.util.Arrays;

/**
 * A sort class, using a radix sort (LSB first).<BR>
 * <UL>
 * <LI> Allocates just 4 [#element] array, so memory usage is kept down.
 * <LI> Can handle negative values.
 * </UL>
 */
public final class RadixSort {
    /**
     * Histogram buffer
     */
    private final int[] mHistogram = new int[256*4];
    /**
     * Offsets
     */
    private final int[] mOffset = new int[256];
    /**
     * Indices in sorted order
     */
    private int[] mIndices;
    /**
     * 2nd buffer for indices.
     */
    private int[] mIndices2;
    /**
     * -1 is below any valid count, so the first non-empty sort always allocates the buffers.
     */
    private int mCurrentSize = -1;
    /**
     * Sort keys of the sortables
     */
    private int[] sortOrder;
    /**
     * Four bytes per value, least significant first: byte b of value k is at p[k * 4 + b].
     */
    private int[] p;

    /**
     * get the array containing the indices.
     *
     * @return an int[] of indices.  The order of this array reflects the
     *         most recent call to <code>sort</code>.
     */
    public int[] getIndices() {
        // This is the live internal buffer and is swapped on every sorting pass. Its length is the
        // largest nb seen so far, and only the first nb entries were reordered by the last sort.
        return mIndices;
    }

    /**
     * Resets indices buffer to the identity order.
     *
     * @return this: for chained calls
     */
    public RadixSort resetIndices() {
        // Covers all mCurrentSize slots, not just the last nb.
        for (int i = 0; i < mCurrentSize; i++) {
            mIndices[i] = i;
        }
        return this;
    }

    /**
     * Main sort routine.
     * This one is for integer values.
     *
     * @param input Array to sort.
     * @return this: for chained calls
     */
    public RadixSort sort(final int[] input) {
        return this.sort(input, input.length);
    }

    /**
     * Main sort routine
     * This one is for integer values.
     * After the call, mIndices contains a list of indices in sorted order,
     * i.e. in the order you may process your data.
     *
     * @param input Array to sort.
     * @param nb    Number of values to sort
     * @return this: for chained calls
     */
    public RadixSort sort(final int[] input, int nb) {
        // Checkings
        if (null == input) {
            throw new IllegalArgumentException("Null array input to radix sort");
        }
        // An empty sort leaves the previous index order untouched.
        if (0 == nb) {
            return this;
        }
        // Buffers only ever grow. A smaller nb reuses them with the indices reset, and an equal nb
        // starts from the index order left by the previous call.
        if (nb > mCurrentSize) {
            // Resize buffers
            mIndices = new int[nb];
            mIndices2 = new int[nb];
            p = new int[nb * 4];
            mCurrentSize = nb;
            // Initialise indices
            resetIndices();
        } else if (nb < mCurrentSize) {
            resetIndices();
        }
        // Create histograms (without touching mIndices).
        // Counters are reset too.
        Arrays.fill(mHistogram, 0);
        // Build histograms
        final int addVal = 8;
        // Four 256-entry histograms share mHistogram, one per byte position.
        final int fbc = 0;
        final int fbc256 = 256;
        final int fbc512 = 512;
        final int fbc768 = 768;
        // Create Histograms and check..
        boolean alreadySorted = true;    // Optimism...
        // Split every value into its four bytes
        int i = 0;
        for (int j = 0; j < nb; j++) {
            final int io0 = input[j];
            p[i++] = (io0) & 0xFF;
            p[i++] = (io0 >> 8) & 0xFF;
            p[i++] = (io0 >> 16) & 0xFF;
            // The shift is 24, and the mask drops the sign extension, so negative values get a top
            // byte of 128..255. Examples: -1 gives 255,255,255,255 and 0x01020304 gives 4,3,2,1.
            p[i++] = (io0 >> (addVal + 16)) & 0xFF;
        }
        int sp = i;
        i = 0;

        // Check pass
        int ip = 0;
        // Walks the values in the current index order while building the histograms. The first
        // drop in value stops the walk. Histograms do not depend on order, so counting in input
        // order with ip is still correct.
        int val0 = input[this.mIndices[0]];
        while (sp != ip) {
            int val1 = input[this.mIndices[i++]];
            if (val1 < val0) {
                alreadySorted = false;
                break;
            }    // Early out
            val0 = val1;
            mHistogram[fbc + p[ip++]]++;
            mHistogram[fbc256 + p[ip++]]++;
            mHistogram[fbc512 + p[ip++]]++;
            mHistogram[fbc768 + p[ip++]]++;
        }

        // If all input values are already sorted, we just have to return and leave the
        // previous list unchanged.
        if (alreadySorted) {
            // Already sorted: mIndices is returned as it was, with no passes run.
            return this;
        }
        // Else there has been an early out and we must finish computing the histograms
        while (sp != ip) {
            mHistogram[fbc + p[ip++]]++;
            mHistogram[fbc256 + p[ip++]]++;
            mHistogram[fbc512 + p[ip++]]++;
            mHistogram[fbc768 + p[ip++]]++;
        }
        // Compute #negative values involved
        int nNeg = 0;
        // Top bytes 128..255 are exactly the negative values.
        for (i = 128; i < 256; i++) {
            nNeg += mHistogram[fbc768 + i];    // 768 for last byte
        }
        // Radix sort, j is the pass number (0=LSB, 3=MSB)
        for (int j = 0; j < 4; j++) {
            // Check pass validity
            // If all values have the same byte, sorting is useless.
            boolean pv = true;
            // Finds the first non-empty bucket for this byte. If that bucket holds all nb values,
            // every value shares the byte and the pass is skipped. For example, when all values
            // are in 0..255, passes 1 to 3 are skipped.
            for (i = 0; i < 256; i++) {
                if (mHistogram[(j << 8) + i] == nb) {
                    pv = false;
                    break;
                }
                if (mHistogram[(j << 8) + i] != 0) {
                    break;
                }
            }
            // Sort on current byte
            if (pv) {
                // Create offsets
                if (j != 3) {
                    // Positive values order
                    mOffset[0] = 0;
                    // Exclusive prefix sum gives each bucket's start slot. Counts 2,3,... give
                    // offsets 0,2,5,...
                    for (int n = 1; n < 256; n++) {
                        mOffset[n] = mOffset[n - 1] + mHistogram[(j << 8) + n - 1];
                    }
                } else {
                    // Negative values (top byte 128..255) go first, positive values after them
                    mOffset[0] = nNeg;    // Get negative value count
                    // Last pass: non-negative top bytes 0..127 start after the nNeg negatives.
                    // Negatives start at 0 and, being two's complement, rise with their top byte.
                    // For example, -2^31 has top byte 128 and -1 has 255.
                    for (int n = 1; n < 128; n++) {
                        mOffset[n] = mOffset[n - 1] + mHistogram[(j << 8) + n - 1];
                    }
                    mOffset[128] = 0;
                    for (int n = 129; n < 256; n++) {
                        mOffset[n] = mOffset[n - 1] + mHistogram[(j << 8) + n - 1];
                    }
                }
                // Perform Radix Sort
                final int ciBase = j;
                        // The scatter is stable: equal bytes keep their prior relative order.
                        // LSB-first radix sort depends on this to keep the lower-byte order from
                        // earlier passes.
                        for (i = 0; i < nb; i++) {
                            int Radix = p[(mIndices[i] << 2) + ciBase];
                            mIndices2[mOffset[Radix]++] = mIndices[i];
                        }
                // Swap pointers for next pass. Valid indices - the most recent ones - are in mIndices after the swap.
                {
                    // After the swap, mIndices holds this pass's order and the old array becomes
                    // scratch for the next pass.
                    int[] Tmp = mIndices;
                    mIndices = mIndices2;
                    mIndices2 = Tmp;
                }
            }
        }
        return this;
    }

    /**
     * Main sort routine.
     * This one is for integer values.
     * After the call, mIndices contains a list of indices in sorted order,
     * i.e. in the order you may process your data.
     *
     * @param sortables Array of values to sort
     * @param nb        Number of values to sort
     * @return this: for chained calls
     */
    public RadixSort sort(final Sortable[] sortables, int nb) {
        // Checkings
        if (null == sortables) {
            throw new IllegalArgumentException("Null array input to radix sort");
        }
        if (0 == nb) {
            return this;
        }
        if (nb > mCurrentSize) {
            // Resize buffers
            mIndices = new int[nb];
            mIndices2 = new int[nb];
            p = new int[nb * 4];
            mCurrentSize = nb;
            // Initialise indices
            resetIndices();
        } else if (nb < mCurrentSize) {
            resetIndices();
        }
        if (sortOrder == null || sortOrder.length < nb) {
            sortOrder = new int[nb];
        }
        // Create histograms (without touching mIndices).
        // Counters are reset too.
        Arrays.fill(mHistogram, 0);
        // Build histograms
        final int addVal = 8;
        final int fbc = 0;
        final int fbc256 = 256;
        final int fbc512 = 512;
        final int fbc768 = 768;
        // Create Histograms and check..
        boolean alreadySorted = true;    // Optimism...
        // Split every sort key into its four bytes
        int end = 0;
        for (int j = 0; j < nb; j++) {
            // Each key is fetched once and cached in sortOrder, so sortOrder() is called exactly
            // nb times per sort.
            final int sortOrder1 = sortables[j].sortOrder();
            sortOrder[j] = sortOrder1;
            p[end++] = (sortOrder1) & 0xFF;
            p[end++] = (sortOrder1 >> 8) & 0xFF;
            p[end++] = (sortOrder1 >> 16) & 0xFF;
            p[end++] = (sortOrder1 >> (addVal + 16)) & 0xFF;
        }

        int i = 0;// Check pass
        int ip = 0;
        // Same check pass as the int version, run on the cached keys.
        int val0 = sortOrder[this.mIndices[0]];
        while (end != ip) {
            int val1 = sortOrder[this.mIndices[i++]];
            if (val1 < val0) {
                alreadySorted = false;
                break;
            }    // Early out
            val0 = val1;
            mHistogram[fbc + p[ip++]]++;
            mHistogram[fbc256 + p[ip++]]++;
            mHistogram[fbc512 + p[ip++]]++;
            mHistogram[fbc768 + p[ip++]]++;
        }

        // If all input values are already sorted, we just have to return and leave the
        // previous list unchanged.
        if (alreadySorted) {
            return this;
        }
        // Else there has been an early out and we must finish computing the histograms
        while (end != ip) {
            mHistogram[fbc + p[ip++]]++;
            mHistogram[fbc256 + p[ip++]]++;
            mHistogram[fbc512 + p[ip++]]++;
            mHistogram[fbc768 + p[ip++]]++;
        }
        // Compute #negative values involved
        int nNeg = 0;
        for (i = 128; i < 256; i++) {
            nNeg += mHistogram[fbc768 + i];    // 768 for last byte
        }
        // Radix sort, j is the pass number (0=LSB, 3=MSB)
        for (int j = 0; j < 4; j++) {
            // Check pass validity
            // If all values have the same byte, sorting is useless.
            boolean pv = true;
            for (i = 0; i < 256; i++) {
                if (mHistogram[(j << 8) + i] == nb) {
                    pv = false;
                    break;
                }
                if (mHistogram[(j << 8) + i] != 0) {
                    break;
                }
            }
            // Sort on current byte
            if (pv) {
                // Create offsets
                if (j != 3) {
                    // Positive values order
                    mOffset[0] = 0;
                    for (int n = 1; n < 256; n++) {
                        mOffset[n] = mOffset[n - 1] + mHistogram[(j << 8) + n - 1];
                    }
                } else {
                    // Negative values (top byte 128..255) go first, positive values after them
                    mOffset[0] = nNeg;    // Get negative value count
                    for (int n = 1; n < 128; n++) {
                        mOffset[n] = mOffset[n - 1] + mHistogram[(j << 8) + n - 1];
                    }
                    mOffset[128] = 0;
                    for (int n = 129; n < 256; n++) {
                        mOffset[n] = mOffset[n - 1] + mHistogram[(j << 8) + n - 1];
                    }
                }
                // Perform Radix Sort
                final int ciBase = j;
                for (i = 0; i < nb; i++) {
                    int Radix = p[(mIndices[i] << 2) + ciBase];
                    mIndices2[mOffset[Radix]++] = mIndices[i];
                }
                // Swap pointers for next pass. Valid indices - the most recent ones - are in mIndices after the swap.
                {
                    int[] Tmp = mIndices;
                    mIndices = mIndices2;
                    mIndices2 = Tmp;
                }
            }
        }
        return this;
    }

    /**
     * Keys are compared as signed ints, so negative keys sort before positive ones.
     */
    public interface Sortable {
        /**
         * return an int unique to this sort order so that o1.sortOrder() < o2.sortOrder() <=> o1 less o2
         *
         * @return the sort key of this object
         */
        int sortOrder();
    }
}
