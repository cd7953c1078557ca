package no.zenriro.hvrc.create.util.viewer.loader;

/**
 * Callback to get informed when a model has been loaded.
 */
public interface ModelLoaderListener {
	/**
	 * Called when loading of the model has finished.
	 * @param success true if the model was loaded completely, false otherwise.
	 */
	void modelLoaded(boolean success);
}
