package no.zenriro.procsee.api.internal.apithread;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class IPcWaitLock {
	private Lock mLock = new ReentrantLock();
	private Condition mCondition = mLock.newCondition();

	/*
	 * *****************************************************************
	 * await
	 * (called to wait until signal() is called)
	 */
	public void await() {
		mLock.lock();
		try {
			// An interrupt ends the wait silently, and the caller cannot tell it from a signal.
			mCondition.await();
		} catch (InterruptedException ie) {
			// do nothing
		} finally {
			mLock.unlock();
		}
	}

	/*
	 * *****************************************************************
	 * signal
	 * (called to signal the waiting thread)
	 */
	public void signal() {
		mLock.lock();
		try {
			// Wakes one waiting thread. A signal sent while no thread waits is not remembered.
			mCondition.signal();
		} finally {
			mLock.unlock();
		}
	}
}
