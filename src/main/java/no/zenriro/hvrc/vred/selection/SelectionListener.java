package no.zenriro.hvrc.vred.selection;

/**
 * Listener for a selection
 * @see Selection
 */
public interface SelectionListener {

    /**
     * Called once after each operation that changed the selection, with the selection already
     * updated.
     */
    public void selectionChanged(Selection selection);
}
