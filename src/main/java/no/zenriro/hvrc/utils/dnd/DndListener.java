package no.zenriro.hvrc.utils.dnd;

import java.io.File;

/**
 * Receives the files accepted by a DndHandler, one call per matching file.
 */
public interface DndListener {
	/**
	 * Called for each dropped file that has the accepted extension
	 * @param file the dropped file
	 */
	public void fileDropped(File file);
}
