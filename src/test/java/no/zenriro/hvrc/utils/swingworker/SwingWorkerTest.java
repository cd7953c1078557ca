/*
 * Checks the SwingWorker's threading: construct runs off the event thread, finished runs on it
 * after the value is set, and get returns construct's value. An interrupt ends a blocking
 * construct, and finished still runs afterwards. Latches wait for finished, since get can return
 * before it has run.
 */
package no.zenriro.hvrc.utils.swingworker;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class SwingWorkerTest {

    @Test
    void constructOffEventThreadThenFinishedOnIt() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // Written by the worker threads and read only after the latch await, which makes the
        // writes visible to the test thread.
        boolean[] seen = new boolean[3];
        SwingWorker worker = new SwingWorker() {
            public Object construct() {
                seen[0] = SwingUtilities.isEventDispatchThread();
                return "result";
            }

            public void finished() {
                seen[1] = SwingUtilities.isEventDispatchThread();
                seen[2] = "result".equals(getValue());
                done.countDown();
            }
        };
        worker.start();
        // get waits for construct's value; finished may still be pending, hence the latch below.
        assertEquals("result", worker.get());
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertFalse(seen[0], "construct ran on the event thread");
        assertTrue(seen[1], "finished ran off the event thread");
        assertTrue(seen[2], "finished ran before construct's value was set");
    }

    @Test
    void interruptStopsConstructAndFinishedStillRuns() throws Exception {
        CountDownLatch started = new CountDownLatch(1), done = new CountDownLatch(1);
        SwingWorker worker = new SwingWorker() {
            public Object construct() {
                started.countDown();
                try {
                    // A 60 s sleep means only the interrupt can end construct within the 10 s
                    // wait.
                    Thread.sleep(60000);
                    return "slept";
                } catch (InterruptedException e) {
                    return "interrupted";
                }
            }

            public void finished() {
                done.countDown();
            }
        };
        worker.start();
        assertTrue(started.await(10, TimeUnit.SECONDS));
        worker.interrupt();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The value returned from the interrupted branch becomes the worker's value.
        assertEquals("interrupted", worker.get());
    }
}
