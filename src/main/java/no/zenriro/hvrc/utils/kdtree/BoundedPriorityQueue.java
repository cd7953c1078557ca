package no.zenriro.hvrc.utils.kdtree;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * List kept sorted by the given comparator and limited to a maximum number of elements.
 * 
 * @param <E>
 */
public class BoundedPriorityQueue<E> extends ArrayList<E> {

  /**
   * Used both as the list's initial capacity and as the size limit. A negative value makes the
   * ArrayList constructor throw.
   */
  private int capacity;

  private Comparator<? super E> comparator;

  /**
   * 
   * @param capacity
   *          The maximum number of elements to store.
   * @param comparator
   *          The ordering of the elements; the last element is dropped when the capacity is exceeded.
   */
  public BoundedPriorityQueue(int capacity, Comparator<? super E> comparator) {
    super(capacity);
    this.capacity = capacity;
    this.comparator = comparator;
  }

  /**
   * The maximum number of elements this queue keeps.
   */
  public int getCapacity() {
    return capacity;
  }

  /**
   * Adds (inserts) the given item into the priority queue, re-sorts it and drops the last item if the capacity is exceeded.
   * 
   * @param o The item to add to the priority queue.
   * @return The result of adding the item to the underlying list, before any item is dropped.
   */
  @Override
  public boolean add(E o) {
    // The whole list is re-sorted on each add, so the comparator's largest element always ends up
    // last.
    boolean added = super.add(o);
    sort(comparator);
    // Each add grows the list by one, so dropping a single last element keeps the size at most
    // capacity.
    if (this.size() > capacity) {
      remove(size() - 1);
    }
    return added;
  }

  /**
   * Returns the element ranked worst by the comparator, or null when empty.
   */
  public E peekLast() {
    if (this.isEmpty()) {
      return null;
    }
    return this.get(this.size() - 1);
  }

}
