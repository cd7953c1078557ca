/*
 * Serves three fixed script replies from a JDK HttpServer on the loopback interface, points a
 * temporary home's preferences file at it, and logs in through the static Server methods. The
 * login reply is "ok", the user name, then a licence block that cannot be read, so both tests see
 * a connection that works and a licence that fails. Server's state is static and shared by the two
 * tests.
 */
package no.zenriro.hvrc.create.core.net;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import no.zenriro.hvrc.create.core.preferences.UserPreferences;

/**
 * The licence block after a login reply is never accepted: the layout tool falls back to a
 * read-only demo session, other tools are refused.
 */
class ServerLicenseTest {

    /**
     * Static, so JUnit creates it before start runs and keeps it for the whole class.
     */
    @TempDir
    static Path home;
    /**
     * Read at class load, before start moves user.home, so that stop can restore it.
     */
    private static final String HOME = System.getProperty("user.home");
    private static HttpServer server;
    private static String host;
    private static final String BLOCK = block();

    /** A licence block as a server sends it: Base64 lines of encrypted bytes. */
    private static String block() {
        // Seed 1 gives the same bytes on every run; 96 bytes make 128 Base64 characters, which the
        // MIME encoder splits into lines of 76 and 52.
        byte[] bytes = new byte[96];
        new Random(1).nextBytes(bytes);
        return Base64.getMimeEncoder().encodeToString(bytes);
    }

    @BeforeAll
    static void start() throws Exception {
        // Port 0 takes a free port, which is read back when host is built.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        reply("/CREATEscripts/projectdb/loginProjectCheck.pl", "ok\nalice\n" + BLOCK + "\n");
        reply("/CREATEscripts/conf/create_server_info.pl", "4.2.0");
        reply("/CREATEscripts/conf/getEncoding.pl", "ISO8859_1");
        server.start();
        host = "http://localhost:" + server.getAddress().getPort() + "/";
        System.setProperty("user.home", home.toString());
        Files.createDirectories(home.resolve(".create4"));
        Files.write(home.resolve(".create4/create4.properties"), Arrays.asList("create.host=" + host));
        UserPreferences.setPrefs(null);
    }

    private static void reply(String path, String text) {
        server.createContext(path, exchange -> {
            // ISO-8859-1 is the encoding the getEncoding reply names; the exact byte count is sent
            // as the length before the body is written.
            byte[] body = text.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @AfterAll
    static void stop() {
        server.stop(0);
        System.setProperty("user.home", HOME);
        UserPreferences.setPrefs(null);
    }

    @Test
    void layoutToolFallsBackToReadOnlyDemo() {
        assertTrue(Server.loginProjectCheck(host, "CREATEscripts", "7", Server.LAYOUTTOOL, true));
        assertTrue(Server.isReadOnly());
        assertFalse(Server.isPrjManager());
        assertFalse(Server.getLicense().isValid());
        assertTrue(Server.getLicense().failedToDecrypt());
    }

    @Test
    void otherToolsAreRefused() {
        assertFalse(Server.loginProjectCheck(host, "CREATEscripts", "7", Server.PROJECTMANAGEMENTTOOL, true));
        assertFalse(Server.isLoggedIn());
        assertNull(Server.getLicense());
    }
}
