package no.zenriro.hvrc.create.util.viewer.snapshot.ui;

/**
 * The interface SnapshotListener is used to create objects listening to snapshot generation
 *
 */

public interface SnapshotListener {

	/** Method to generate the snapshot */
	public void createSnapshot();
}
