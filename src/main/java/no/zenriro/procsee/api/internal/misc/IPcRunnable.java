package no.zenriro.procsee.api.internal.misc;

/**
 * IPcRunnable corresponds to the runnable in the C implementation of ProcSeeAPI.
 */
public class IPcRunnable implements Runnable {
	/**
	 * Set once by the private constructor; run() is native and works with this instance.
	 */
	public long mNativeId;

	/**
	 * Constructor
	 * @param id native id of the runnable
	 */
	private IPcRunnable(long id) {
		super();
		mNativeId = id;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public native void run();
}
