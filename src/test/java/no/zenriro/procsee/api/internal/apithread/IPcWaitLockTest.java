package no.zenriro.procsee.api.internal.apithread;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class IPcWaitLockTest {

    /** The API thread may signal before the IPcAPIThread constructor reaches await(). */
    @Test
    void signalBeforeAwaitIsKept() {
        IPcWaitLock lock = new IPcWaitLock();
        lock.signal();
        assertTimeoutPreemptively(Duration.ofSeconds(5), lock::await);
    }
}
