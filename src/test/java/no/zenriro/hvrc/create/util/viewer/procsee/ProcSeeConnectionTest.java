/*
 * Drives ProcSeeConnection and PcRTMAsServer against the runtime library and records every
 * listener callback as a line of text in a blocking queue. Each test then checks the order of
 * those lines and the connection state they carry. Each test reads events one at a time with a
 * ten-second poll, so an event it does not assert on must still be read to reach the next one. At
 * the end, each test disconnects and reads the resulting disconnect event. A class-level
 * assumption skips every test when the environment does not name the library.
 */
package no.zenriro.hvrc.create.util.viewer.procsee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import no.zenriro.hvrc.create.util.parametric.neoparametric.lsd.LSDPicture;
import no.zenriro.hvrc.create.util.parametric.neoparametric.lsd.LSDWindow;
import no.zenriro.procsee.api.exceptions.PcException;
import no.zenriro.procsee.api.exceptions.PcNoConnectionException;
import no.zenriro.procsee.api.rtm.PaRegisterFunction;
import no.zenriro.procsee.api.rtm.PcRTM;
import no.zenriro.procsee.api.rtm.PcRTMAsServer;
import no.zenriro.procsee.api.rtm.PeConnect;
import no.zenriro.procsee.api.rtm.PeConnectionError;
import no.zenriro.procsee.api.rtm.PeConnectionNotify;
import no.zenriro.procsee.api.rtm.PeDisconnect;
import no.zenriro.procsee.api.rtm.PeDisconnectInfo;
import no.zenriro.procsee.api.rtm.PiConnectionStateListener;

/**
 * Connections to RTMs of the stand-in runtime (library built by
 * stubs/src/main/native/procsee/build.sh, found through PROCSEE_DIR and ARCH).
 */
class ProcSeeConnectionTest {

    /** Records each event as text, with the state the RTM had when it was told. */
    static class Events implements PiConnectionStateListener {
        /**
         * A thread-safe queue, so the test thread can block until a callback adds an entry.
         */
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

        /**
         * A connect entry holds the RTM name, the PeConnect value and isConnected, for example
         * "connect rtmA PeMyRequest true". A disconnect entry leaves out the name.
         */
        public void onConnect(PcRTM rtm, PeConnect how) { queue.add("connect " + rtm.name() + " " + how + " " + rtm.isConnected()); }
        public void onDisconnect(PcRTM rtm, PeDisconnect how, PeDisconnectInfo why) { queue.add("disconnect " + how + " " + why + " " + rtm.isConnected()); }
        public void onNotify(PcRTM rtm, PeConnectionNotify what) { queue.add("notify " + what); }
        public void onError(PcRTM rtm, PeConnectionError error) { queue.add("error " + error); }

        String next() throws InterruptedException {
            // Returns null after ten seconds without an event, so a missing event fails the next
            // assertEquals instead of hanging the test.
            return queue.poll(10, TimeUnit.SECONDS);
        }
    }

    /** An RTM with a remote function. */
    static class LevelRTM extends PcRTMAsServer {
        /**
         * Filled by the registered function, so the test can wait for the remote call with a time
         * limit.
         */
        final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

        LevelRTM(String name) throws PcException {
            super(name, "System");
        }

        /**
         * The annotation registers this method under the name setLevel. A script call such as
         * setLevel(42, "...") reaches it with the calling RTM first and the script's two values
         * after it.
         */
        @PaRegisterFunction(name = "setLevel")
        void level(PcRTM rtm, int level, String unit) {
            calls.add(rtm.name() + " " + level + " " + unit);
        }
    }

    @BeforeAll
    static void runtime() {
        // Without them the API shows an error dialog and ends the JVM.
        assumeTrue(System.getenv("PROCSEE_DIR") != null && System.getenv("ARCH") != null,
                "PROCSEE_DIR and ARCH must name the runtime library");
    }

    @Test
    void connectedFromConnectToDisconnectNotification() throws Exception {
        ProcSeeConnection conn = new ProcSeeConnection();
        Events events = new Events();
        conn.addConnectionStateListener(events);
        assertFalse(conn.isConnected());
        // Before any connect, issueDebugCommand returns an empty string rather than throwing.
        assertEquals("", conn.issueDebugCommand("getList(\"::System\", 0, \"class=Picture\").toString()"));

        // connect produces two events in order: first a PeConnecting notification, then the
        // connect itself, with isConnected already true inside the callback.
        conn.connect("rtmA", "System", "TEST_APP");
        assertEquals("notify PeConnecting", events.next());
        assertEquals("connect rtmA PeMyRequest true", events.next());
        assertTrue(conn.isConnected());
        assertFalse(conn.mRTM.connect(), "already connected");

        // cleanup disconnects gracefully. After that, execute and disconnect on the same RTM throw
        // PcNoConnectionException.
        conn.cleanup();
        assertEquals("disconnect PeGraceful PeMyRequest false", events.next());
        assertFalse(conn.isConnected());
        assertThrows(PcNoConnectionException.class, () -> conn.mRTM.execute("", "x()"));
        assertThrows(PcNoConnectionException.class, () -> conn.mRTM.disconnect());

        // The same RTM object can connect again after cleanup. Of its two events, the first is the
        // connecting notification and is skipped.
        assertTrue(conn.mRTM.connect());
        events.next();
        assertEquals("connect rtmA PeMyRequest true", events.next());
        conn.cleanup();
        // Waits for the disconnect event, so the RTM is down before the test returns.
        events.next();
    }

    @Test
    void connectingAgainDisconnectsTheOldRtm() throws Exception {
        ProcSeeConnection conn = new ProcSeeConnection();
        Events events = new Events();
        conn.addConnectionStateListener(events);
        conn.connect("rtmD", "System", "TEST_APP");
        events.next();
        events.next();
        // Kept so the test can check, after the second connect, that the first RTM was
        // disconnected rather than reused.
        PcRTM old = conn.mRTM;

        conn.connect("rtmE", "System", "TEST_APP");
        // Three events follow the second connect. Their order is not asserted, only that the old
        // RTM's graceful disconnect and the new RTM's connect are among them.
        String seen = events.next() + ", " + events.next() + ", " + events.next();
        assertTrue(seen.contains("disconnect PeGraceful PeMyRequest false"), seen);
        assertTrue(seen.contains("connect rtmE PeMyRequest true"), seen);
        assertFalse(old.isConnected());
        conn.cleanup();
        events.next();
    }

    @Test
    void registeredFunctionIsCalledWithItsRtm() throws Exception {
        // This connection is never cleaned up. It only has to exist before LevelRTM connects
        // directly, without going through ProcSeeConnection.
        new ProcSeeConnection().connect("rtmInit", "System", "TEST_APP"); // makes the process if none yet
        LevelRTM rtm = new LevelRTM("rtmB");
        Events events = new Events();
        rtm.addConnectionStateListener(events);
        // The listener is attached to the RTM itself, and connect yields the same two events as
        // through ProcSeeConnection.
        assertTrue(rtm.connect());
        events.next();
        events.next();

        // execute returns an empty string for the call. The comma inside the quoted script string
        // stays part of the unit argument, which gives "m, above sea".
        assertEquals("", rtm.execute("", "setLevel(42, \"m, above sea\")"));
        // Polled with a ten-second limit, so a call that never arrives shows up as null and fails,
        // instead of blocking.
        assertEquals("rtmB 42 m, above sea", rtm.calls.poll(10, TimeUnit.SECONDS));
        rtm.disconnect();
        events.next();
    }

    @Test
    void currentWindowHoldsTheRtmPictures(@TempDir Path dir) throws Exception {
        // Each picture starts with a quoted name line, lists one shape per line, and ends at a
        // blank line. Overview holds pump1 and valve2, and Alarms holds alarm1. The trailing text
        // "valve, important" gives valve2 the tag important, which is checked below.
        Files.writeString(dir.resolve("System.shapes"),
                "\"Overview\"\npump1 0.02 0.1 0.1 0.3 0.4 pump\nvalve2 0.015 0.5 0.2 0.8 0.7 valve, important\n\n"
                + "\"Alarms\"\nalarm1 0.012 0.13 0.15 0.35 0.7 \n\n");
        // A system property stays set for the rest of the JVM. It points the picture lookup at the
        // temporary folder that holds System.shapes.
        System.setProperty("procsee.pictures", dir.toString());
        ProcSeeConnection conn = new ProcSeeConnection();
        Events events = new Events();
        conn.addConnectionStateListener(events);
        ProcSeeSystem system = new ProcSeeSystem();
        // The system is given the connection before connect is called on it.
        system.setConnectionSilent(conn);
        conn.connect("rtmC", "System", "TEST_APP");
        events.next();
        events.next();

        LSDWindow window = system.getCurrentRTMWindow();
        // Pictures come back as ::System.<name>, in file order. Their shape counts, 2 and 1, are
        // checked next.
        assertEquals("[::System.Overview, ::System.Alarms]", window.getPictures().toString());
        assertEquals("[2, 1]", window.getPictures().stream().map(p -> "" + p.getShapes().size()).collect(Collectors.toList()).toString());
        // imagePath is a URI string, so it is converted to a File through URI. A non-empty file
        // shows that an image was written.
        assertTrue(new File(new URI(window.imagePath)).length() > 0);

        // Looked up by the bare picture name. The picture's own name keeps the quotes from the
        // file, as "Overview".
        LSDWindow alarms = system.getWindowForPicture("Overview");
        LSDPicture picture = alarms.getPictures().get(0);
        assertEquals("\"Overview\"", picture.name);
        assertTrue(alarms.getShapes().stream().anyMatch(s -> s.shapeName.equals("valve2") && s.hasTag("important")));
        assertTrue(new File(new URI(alarms.imagePath)).length() > 0);
        // destroy is followed by reading one more event, the disconnect.
        system.destroy();
        events.next();
    }
}
