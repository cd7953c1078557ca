package no.zenriro.procsee.api.internal.apithread;

import no.zenriro.procsee.api.internal.nativecalls.IPcNative;

public class IPcAPIThread implements Runnable {
	// wait until init() is completed
	private IPcWaitLock mWaitLock = new IPcWaitLock();
	private Thread mThread = null;
	private boolean mIsRunning = false;

	/* ************************************************* 
	 * signal() is intended to be called from C/C++ code
	 * due to the API thread has been started
	 */
	private void signal() {
		// Set before the lock is released, so the constructor sees the running state once it
		// wakes.
		mIsRunning = true;
		// release lock
		mWaitLock.signal();
	}

	/* ************************************************* 
	 * API thread constructor
	 */
	public IPcAPIThread() {
		// initialize and start the API thread
		mThread = new Thread(this, "API Thread");
		// The constructor returns only after await() returns, which happens when native code calls
		// signal() or the waiting thread is interrupted.
		mThread.start();
		// wait for init complete
		mWaitLock.await();
	}

	/*
	 * *************************************************
	 * status (started, not started)
	 */
	public boolean isRunning() {
		return mIsRunning;
	}

	/*
	 * *************************************************
	 * set thread in suspend mode
	 * if thread is not running, return false
	 * @return true: suspend completed
	 */
	public boolean suspend(Object sync) {
		// Before signal() has run, suspend and resume return false without reaching native code.
		if (mIsRunning == false)
			return false;
		return IPcNative.suspend(sync);
	}

	/*
	 * *************************************************
	 * resume thread from suspend mode
	 * if thread is not running, return false
	 * @return true: resume completed
	 */
	public boolean resume() {
		if (mIsRunning == false)
			return false;
		return IPcNative.resume();
	}

	@Override
	public void run() {
		// Runs on the new thread. The native side receives this object so it can call signal()
		// back.
		IPcNative.run(this);
	}
}
