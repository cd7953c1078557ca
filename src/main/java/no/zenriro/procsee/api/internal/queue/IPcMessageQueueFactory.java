package no.zenriro.procsee.api.internal.queue;

import no.zenriro.procsee.api.internal.settings.IPcSettings;

/**
 * Factory for creating message queue objects.
 */
public class IPcMessageQueueFactory {
    /**
     * Creates a message queue based on the message synchronization policy.
     * @return The queue object.
     */
    public static IPiMessageQueue createMessageQueue() {
        // PeMessageThreaded yields the free threaded queue, and every other policy yields the
        // dispatcher queue. The policy is read once per queue created.
        switch (IPcSettings.getMessageSynchronizationPolicy()) {
        	case PeMessageThreaded:
        		return new IPcFreeThreadedMessageQueue();
        	default:
        		return new IPcDsipatcherMessageQueue();
        }
    }
}
