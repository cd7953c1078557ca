package no.zenriro.hvrc.rad.calc.intersect.csg;

import java.util.Arrays;

/**
 * Sorted, disjoint intervals on a line, stored as from/to pairs in data: interval i runs from
 * data[2i] to data[2i+1]. Used for the inside parts of a ray and for time intervals.
 */
public class Segments {
    public int segmentCount = 0;
    public float[] data = new float[8];

    public void clear() {
        segmentCount = 0;
    }

    public float from(int i) {
        return data[2 * i];
    }

    public float to(int i) {
        return data[2 * i + 1];
    }

    /**
     * Appends an interval that starts at or after the last one. An interval that touches or
     * overlaps the last one is merged into it; an empty one is dropped.
     */
    public Segments addAtEnd(float from, float to) {
        if (to < from) {
            return this;
        }
        if (segmentCount > 0 && from <= data[2 * segmentCount - 1]) {
            data[2 * segmentCount - 1] = Math.max(to, data[2 * segmentCount - 1]);
            return this;
        }
        if (data.length < 2 * segmentCount + 2) {
            data = Arrays.copyOf(data, data.length * 2);
        }
        data[2 * segmentCount] = from;
        data[2 * segmentCount + 1] = to;
        segmentCount++;
        return this;
    }

    public Segments set(Segments other) {
        clear();
        for (int i = 0; i < other.segmentCount; i++) {
            addAtEnd(other.from(i), other.to(i));
        }
        return this;
    }

    /**
     * Sum of the interval lengths.
     */
    public float getTotal() {
        float sum = 0;
        for (int i = 0; i < segmentCount; i++) {
            sum += to(i) - from(i);
        }
        return sum;
    }

    public static Segments unite(Segments a, Segments b, Segments result) {
        return combine(a, b, result, 0);
    }

    public static Segments intersection(Segments a, Segments b, Segments result) {
        return combine(a, b, result, 1);
    }

    /**
     * The parts of a that are not in b.
     */
    public static Segments difference(Segments a, Segments b, Segments result) {
        return combine(a, b, result, 2);
    }

    /**
     * Sweeps the sorted end points of both sets once, tracking whether the sweep is inside a and
     * inside b, and writes the intervals where the operation's condition holds.
     */
    private static Segments combine(Segments a, Segments b, Segments result, int op) {
        Segments out = result == a || result == b ? new Segments() : result;
        out.clear();
        int ia = 0, ib = 0;
        boolean inA = false, inB = false, inside = false;
        float start = 0;
        int na = 2 * a.segmentCount, nb = 2 * b.segmentCount;
        while (ia < na || ib < nb) {
            float x;
            if (ib >= nb || (ia < na && a.data[ia] <= b.data[ib])) {
                x = a.data[ia++];
                inA = (ia & 1) == 1;
            } else {
                x = b.data[ib++];
                inB = (ib & 1) == 1;
            }
            boolean now = op == 0 ? inA || inB : op == 1 ? inA && inB : inA && !inB;
            if (now && !inside) {
                start = x;
            } else if (!now && inside) {
                out.addAtEnd(start, x);
            }
            inside = now;
        }
        if (out != result) {
            result.set(out);
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Segments[");
        for (int i = 0; i < segmentCount; i++) {
            sb.append(i > 0 ? ", " : "").append(from(i)).append("..").append(to(i));
        }
        return sb.append(']').toString();
    }
}
