/*
 * Checks that a queue made by createMessageQueue with its default policy runs each added task on
 * the AWT event dispatch thread.
 */
package no.zenriro.procsee.api.internal.queue;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class IPcMessageQueueFactoryTest {

    @Test
    void defaultUIThreadedPolicyRunsMessagesOnTheEventThread() throws Exception {
        CompletableFuture<Boolean> onEventThread = new CompletableFuture<>();
        IPcMessageQueueFactory.createMessageQueue().add(() -> onEventThread.complete(EventQueue.isDispatchThread()));
        // The wait is capped at five seconds, so a task that never runs fails with a timeout, and
        // one run on another thread completes false.
        assertTrue(onEventThread.get(5, TimeUnit.SECONDS));
    }
}
