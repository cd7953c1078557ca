package no.zenriro.hvrc.viewer.util.snapshot;

/**
 *   Classes which implements this interface are notified
 *   when a snapshot is to be created.
 */
public interface SnapshotListener {

    /**
     * Called once per snapshot action; the listener obtains the image itself.
     */
    public abstract void createSnapshot();
}
