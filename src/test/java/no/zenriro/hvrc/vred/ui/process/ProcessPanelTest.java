/*
 * Checks that a ProcessPanel reading a shell process's output and error streams calls append for
 * each on the Swing event thread, recording the thread of every call.
 */
package no.zenriro.hvrc.vred.ui.process;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ProcessPanelTest {

    static final List<Boolean> onEventThread = new CopyOnWriteArrayList<>();

    @Test
    void bothStreamsAreAppendedOnTheEventThread() throws Exception {
        Process p = new ProcessBuilder("sh", "-c", "echo out; echo err >&2").start();
        new ProcessPanel(p) {
            @Override
            public void append(Color color, String text) {
                onEventThread.add(SwingUtilities.isEventDispatchThread());
                super.append(color, text);
            }
        };
        p.waitFor();
        // Appends can arrive after the process ends, so this polls up to 100 × 50 ms = 5 s for
        // both.
        for (int i = 0; i < 100 && onEventThread.size() < 2; i++) {
            Thread.sleep(50);
        }
        assertEquals(List.of(true, true), onEventThread);
    }
}
