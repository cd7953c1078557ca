package no.zenriro.hvrc.create.util.viewer.viewmanagement;

/**
 * Listener notified when the orthogonal view type changes.
 */
public interface OrthoViewManagementListener {

    /**
     * The orthogonal view type has been updated.
     *
     * @param orthogonalViewType type of orthogonal view
     */
    void orthoViewTypeChanged(int orthogonalViewType);
}
