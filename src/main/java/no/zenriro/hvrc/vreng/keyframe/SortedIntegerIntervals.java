/*
 * Holds a list of disjoint, ascending, closed integer intervals, where adding an interval merges
 * it with every interval it overlaps or touches at an endpoint. Example from main: adding
 * [100,110] twice, [10,20], [200,210], [90,105] and [105,120] leaves [10,20], [90,120] and
 * [200,210]. Intervals such as [10,20] and [21,30] stay separate because they share no point.
 */
package no.zenriro.hvrc.vreng.keyframe;

import java.util.ArrayList;
import java.util.List;

public class SortedIntegerIntervals {
	List<Interval> intervals = new ArrayList<>();

	public static void main(String[] args) {
		SortedIntegerIntervals list = new SortedIntegerIntervals();
		list.add(new Interval(100, 110));
		list.add(new Interval(100, 110));
		list.add(new Interval(10, 20));
		list.add(new Interval(200, 210));
		list.add(new Interval(90, 105));
		list.add(new Interval(105, 120));
		System.out.println(list);
	}

	/**
	 * Returns a copy, so callers cannot change the stored list.
	 */
	public List<Interval> get() {
		return new ArrayList<>(intervals);
	}

	/**
	 * Everything before the start position is kept, every interval from there through the end
	 * position is replaced by one merged interval, and the rest is kept. Adding [90,105] to
	 * [10,20], [100,110], [200,210] finds start index 1 not inside and end index 1 inside. It
	 * keeps [10,20] and [200,210] and inserts [90,110].
	 */
	public void add(Interval interval) {
		IntervalPosition startPosition = getPosition(intervals, interval.start);
		IntervalPosition endPosition = getPosition(intervals, interval.end);

		List<Interval> list0 = startPosition.index > 0 ? intervals.subList(0, startPosition.index) : new ArrayList<>();
		// When the end lies inside an interval, that interval is absorbed, so copying resumes
		// after it.
		int offset = endPosition.index + (endPosition.inside ? 1 : 0);
		List<Interval> list1 = offset < intervals.size() ? intervals.subList(offset, intervals.size()) : new ArrayList<>();
		int aStart = startPosition.inside ? intervals.get(startPosition.index).start : interval.start;
		int aEnd = endPosition.inside ? intervals.get(endPosition.index).end : interval.end;

		// replace the overlapped intervals with a single merged one
		intervals = new ArrayList<>();
		intervals.addAll(list0);
		intervals.add(new Interval(aStart, aEnd));
		intervals.addAll(list1);
	}

	/**
	 * Returns the index of the first interval that contains time or lies after it, with inside
	 * true when it contains it, or the list size when time is past all intervals.
	 */
	private static IntervalPosition getPosition(List<Interval> intervals, int time) {
		for (int i = 0; i < intervals.size(); i++) {
			Interval interval = intervals.get(i);
			if (time < interval.start) {
				return new IntervalPosition(i, false);
			} else if (time <= interval.end) {
				return new IntervalPosition(i, true);
			}
		}
		return new IntervalPosition(intervals.size(), false);
	}

	private static class IntervalPosition {
		final int index;
		final boolean inside;

		private IntervalPosition(int index, boolean inside) {
			this.index = index;
			this.inside = inside;
		}

		@Override
		public String toString() {
			return "IntervalPosition{" + "index=" + index + ", inside=" + inside + '}';
		}
	}

	@Override
	public String toString() {
		return "SortedIntegerIntervals{" + "intervals=" + intervals + '}';
	}

	public static final class Interval {
		public final int start;
		public final int end;

		public Interval(int start, int end) {
			this.start = start;
			this.end = end;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;

			Interval interval = (Interval) o;

			if (end != interval.end)
				return false;
			if (start != interval.start)
				return false;

			return true;
		}

		@Override
		public int hashCode() {
			int result = start;
			result = 31 * result + end;
			return result;
		}

		@Override
		public String toString() {
			return "Interval{" + "start=" + start + ", end=" + end + '}';
		}
	}
}
