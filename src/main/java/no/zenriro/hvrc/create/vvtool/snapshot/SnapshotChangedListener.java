package no.zenriro.hvrc.create.vvtool.snapshot;

// Inform interested listeners that the snapshots have changed.
public interface SnapshotChangedListener {
    /**
     * Fired by SnapshotDialog on a committed name edit or a confirmed deletion.
     */
    void snapshotNameChanged(String name);

    void snapshotDescriptionChanged(String description);

    void snapshotDeleted();
}
