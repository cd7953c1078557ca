package no.zenriro.procsee.api.internal.queue;

/**
 * Interface for message queue objects.
 */
public interface IPiMessageQueue {
    /**
     * Adds a entry to the queue.
     * @param me The entry to add
     */
    public abstract void add(final IPiMessageEntry me);
}
