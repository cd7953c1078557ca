package no.zenriro.procsee.api.internal.queue;

/**
 * Interface used for entries in the message queue.
 */
public interface IPiMessageEntry {
    /**
     * Executes the entry
     */
    public void execute();
}
