package no.zenriro.hvrc.utils.swingworker;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on a thread of its own and then finished() on the event dispatch thread.
 * Subclass it, implement construct() (and finished() if needed) and call start().
 */
public abstract class SwingWorker {

	private Object value;
	private Thread thread;

	/**
	 * The work, done off the event thread. The result is kept for get().
	 */
	public abstract Object construct();

	/**
	 * Called on the event dispatch thread after construct() has returned, also when the worker
	 * was interrupted. Does nothing unless overridden.
	 */
	public void finished() {
	}

	/**
	 * Starts the worker thread. A worker runs once.
	 */
	public synchronized void start() {
		if (thread != null) {
			return;
		}
		thread = new Thread(() -> {
			try {
				setValue(construct());
			} finally {
				SwingUtilities.invokeLater(this::finished);
			}
		}, getClass().getName());
		thread.start();
	}

	/**
	 * Interrupts the worker thread, if it is still running; construct() decides how to stop.
	 */
	public synchronized void interrupt() {
		if (thread != null) {
			thread.interrupt();
		}
	}

	/**
	 * Waits for construct() to return and gives its result; null if the worker was never started
	 * or the calling thread is interrupted while waiting (its interrupt flag is then set again).
	 */
	public Object get() {
		Thread t;
		synchronized (this) {
			t = thread;
		}
		if (t == null) {
			return null;
		}
		try {
			t.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
		return getValue();
	}

	/**
	 * The result of construct(), null until it has returned.
	 */
	protected synchronized Object getValue() {
		return value;
	}

	private synchronized void setValue(Object value) {
		this.value = value;
	}
}
