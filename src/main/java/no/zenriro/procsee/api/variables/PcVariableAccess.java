package no.zenriro.procsee.api.variables;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import no.zenriro.procsee.api.internal.IPcManager;
import no.zenriro.procsee.api.internal.nativecalls.IPcNative;

/**
 * Class for multithread read/write access to PgPortableVariables. Use these methods if you modify
 * variables in multiple threads that are not PaThreached by ProcSee.
 *
 */
public class PcVariableAccess {

  // **********
  // Data members
  // -------------------------
  // The read write lock that manages variable access.
  private static ReentrantReadWriteLock mReadWriteLock =
      new ReentrantReadWriteLock();

  // **********
  // Native calls
  // -------------------------
  private static void nativeBeginWriteValues() {
    mReadWriteLock.writeLock().lock();
  }
  
  private static void nativeEndWriteValues() {
    mReadWriteLock.writeLock().unlock();
  }
  
  // ************
  // Private methods
  // -------------------------
  
  private static boolean lockWrite(final int millisecondsWait) {
    // A thread that already holds the write lock re-enters without suspending the API thread
    // again.
    boolean suspended = false;
    try {
      if (!mReadWriteLock.isWriteLockedByCurrentThread()) {
        Object block = new Object();
        synchronized(block) {
          // If the API thread cannot be suspended, fail at once without taking the lock.
          if (IPcManager.manager().apiThread().suspend(block)) {
            suspended = true;
            // Object.wait(0) waits until notified, so 0 here waits without a limit.
            block.wait(millisecondsWait);
          } else {
            return false;
          }
        }
      }
      final ReentrantReadWriteLock.WriteLock writeLock = mReadWriteLock.writeLock();
      // Try once without waiting, then wait up to the limit before giving up.
      if (writeLock.tryLock()) {
        PcData.addWriteThread();
        return true;
      } else {
        if (writeLock.tryLock(millisecondsWait, TimeUnit.MILLISECONDS)) {
          PcData.addWriteThread();
          return true;
        }
      }
    } catch (final InterruptedException e) {
      // Interrupted while waiting; report failure.
    }
    if (suspended) {
      IPcManager.manager().apiThread().resume();
    }
    return false;
  }
  
  private static boolean unlockWrite() {
    // Only the outermost release resumes the API thread, so nested begin/end pairs leave it
    // suspended until the last end.
    if (mReadWriteLock.getWriteHoldCount() == 1) {
      IPcManager.manager().apiThread().resume();
      PcData.removeWriteThread();
    }
    mReadWriteLock.writeLock().unlock();
    return true;
  }

  // **********
  // Public static methods
  // -------------------------

  // Write access.
  // ____________________

  /**
   * Begins write access to variables. This allows the current API write access to the global
   * variable table mutex held by the process.
   *
   * @pre Current thread is not using API thread read access.
   * @param millisecondsWait The amount of time to wait for the API thread to be suspended, in
   *        milliseconds, or 0 to wait indefinitely.
   * @return True when no errors occurred. False if something failed.
   */
  public static boolean beginWriteValues(final int millisecondsWait) {
    return lockWrite(millisecondsWait);
  }
  
  
  /**
   * Begins write access to variables. This allows the current API write access to the global
   * variable table mutex held by the process.
   *
   * @pre Current thread is not using API thread read access.
   * @return True when no errors occurred. False if something failed.
   */
  public static boolean beginWriteValues() {
    // Integer.MAX_VALUE milliseconds is close to 25 days, which acts as no limit.
    return lockWrite(Integer.MAX_VALUE);
  }

  /**
   * Ends write access to variables. If there were variables changed, they are also sent.
   *
   * @return True when write access was released, false if the current thread did not hold it.
   * @pre Current thread is using write access.
   */
  public static boolean endWriteAndSendValues() {
    // Values are flushed while the lock is still held, so no other writer can interleave.
    if (mReadWriteLock.isWriteLockedByCurrentThread()) {
      sendWrittenValues();
      return unlockWrite();
    }
    return false;
  }

  /**
   * End write access to variables. If there were variables changed, they will not be sent.
   *
   * @return True when write access was released, false if the current thread did not hold it.
   * @pre Current thread is using write access.
   */
  public static boolean endWriteValues() {
    if (mReadWriteLock.isWriteLockedByCurrentThread()) {
      return unlockWrite();
    }
    return false;
  }

  /**
   * Sends written values.
   *
   * @return True when the flush was successful, false if something failed.
   * @pre Current thread is using write access.
   */
  public static boolean sendWrittenValues() {
    if (mReadWriteLock.isWriteLockedByCurrentThread()) {
      return IPcNative.PfFlush();
    }
    return false;
  }

  /**
   * Checks if current thread has write access.
   *
   * @return True when current thread has write access, false if else.
   */
  public static boolean hasWriteAccess() {
    return mReadWriteLock.writeLock().isHeldByCurrentThread();
  }

  // Read access.
  // _____________________
  /**
   * Begins read access to variables. Waits at most the given time for write access to be
   * released.
   *
   * @param millisecondsWait The maximum amount of time to wait for read access in milliseconds.
   * @return True when read access was successful.
   */
  public static boolean beginReadValues(final int millisecondsWait) {
    try {
      final ReentrantReadWriteLock.ReadLock readLock = mReadWriteLock.readLock();
      // Same two-step attempt as for writes, but the API thread is not suspended.
      if (readLock.tryLock()) {
        PcData.addReadThread();
        return true;
      } else {
        if (readLock.tryLock(millisecondsWait, TimeUnit.MILLISECONDS)) {
          PcData.addReadThread();
          return true;
        }
      }
    } catch (final InterruptedException e) {
      // Interrupted while waiting; report failure.
    }
    return false;
  }
  
  /**
   * Begins read access to variables. Will wait until write lock is released.
   *
   * @return True on success.
   * @pre Current thread is not using write access.
   */
  public static boolean beginReadValues() {
    // Blocks without a limit. A thread that holds the write lock may still take this, since the
    // lock allows downgrading.
    mReadWriteLock.readLock().lock();
    PcData.addReadThread();
    return true;
  }

  /**
   * Ends read access to variable table.
   *
   * @return True when read was released, false if read access was not taken.
   * @pre Current thread is using read access.
   */
  public static boolean endReadValues() {
    // The hold count belongs to the current thread, so a thread that never took read access gets
    // false.
    if (mReadWriteLock.getReadHoldCount() > 0) {
      PcData.removeReadThread();
      mReadWriteLock.readLock().unlock();
      return true;
    }
    return false;
  }
}
