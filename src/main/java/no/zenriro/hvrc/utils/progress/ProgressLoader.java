package no.zenriro.hvrc.utils.progress;

/**
 * Callers keep the returned key and pass it to stopProgress to remove that text.
 */
public interface ProgressLoader {

	/**
	 * Add some text that is displayed in the status bar.
	 * 
	 * @param text the text added
	 */
	Object startProgress(String text);
	
	/**
	 * Dispose the text returned from <code>startProgress</code>.
	 */
	void stopProgress(Object key);
	
}
