package no.zenriro.procsee.api.internal.apithread;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class IPcWaitLock {
	private Lock mLock = new ReentrantLock();
	private Condition mCondition = mLock.newCondition();
	private boolean mSignalled = false;

	/*
	 * *****************************************************************
	 * await
	 * (called to wait until signal() is called)
	 */
	public void await() {
		mLock.lock();
		try {
			// An interrupt ends the wait silently, and the caller cannot tell it from a signal.
			while (!mSignalled)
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
			// Wakes one waiting thread. A signal sent while no thread waits is remembered, so a
			// later await() returns at once.
			mSignalled = true;
			mCondition.signal();
		} finally {
			mLock.unlock();
		}
	}
}
