package no.zenriro.hvrc.property;

import java.util.concurrent.atomic.AtomicLong;

public class ChangeCounter {

  private AtomicLong nextIdx = new AtomicLong(1); // reserve 0 for it never changed

  /**
   * returns the current index
   */
  public long get() {
    return nextIdx.get();
  }

  /**
   * increase the index by one; return the new value
   */
  public long increase() {
    // Atomic, so concurrent callers each get their own distinct new value.
    return nextIdx.incrementAndGet();
  }

  public static final ChangeCounter global = new ChangeCounter();

  /**
   * Both methods always return -1, so owners using this counter never advance their change index.
   */
  public static final ChangeCounter broken = new ChangeCounter() {
    @Override
    public long get() {
      return -1;
    }

    @Override
    public long increase() {
      return -1;
    }
  };

}
