package no.zenriro.procsee.api.internal.queue;

import java.awt.EventQueue;

/**
 * Implementation of the event dispatcher queue.
 */
public class IPcDsipatcherMessageQueue implements IPiMessageQueue {
    /**
     * Creates the queue
     */
    public IPcDsipatcherMessageQueue() {
    }
    
    /**
     * Adds a new message entry to the queue
     * @param me The message entry.
     */
    public void add(final IPiMessageEntry me) {
        // On the dispatch thread the entry runs at once, before add returns. It therefore runs
        // ahead of entries already posted with invokeLater.
        if (EventQueue.isDispatchThread()) {
            me.execute();
        }
        else {
            // From any other thread, the entry runs later on the dispatch thread, in posting
            // order.
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    me.execute();
                }
            });
        }
    }
}
