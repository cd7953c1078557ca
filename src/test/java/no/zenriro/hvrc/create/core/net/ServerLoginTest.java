/*
 * One fixture serves the whole class. A second user with its own password is created once. Before
 * each test the message list is cleared, and a new server on the same data folder is started and
 * used, so each test logs in as admin unless it switches. Each recorded message is a title
 * followed by a text.
 */
package no.zenriro.hvrc.create.core.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ResourceBundle;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Logging in to the server stand-in: it answers, and its licence never passes. */
class ServerLoginTest {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core");
    private static StandInFixture fixture;

    @BeforeAll
    static void start() throws Exception {
        fixture = new StandInFixture();
        assertEquals(1, HttpUtils.callScript(Server.getHost() + "CREATEscripts/userdb/createNewUser.pl?bob+Bob+Bobpass1"));
    }

    @AfterAll
    static void stop() {
        fixture.stop();
    }

    @BeforeEach
    void reset() throws Exception {
        fixture.messages.clear();
        // A new port also means new credentials, since the fixture's authenticator looks them up
        // by port.
        fixture.use(fixture.start("admin", StandInFixture.ADMIN_PASSWORD));
    }

    @Test
    void loginFailsOnTheLicenceNotOnTheConnection() {
        assertTrue(Server.isHostReachable());
        assertTrue(Server.checkServerVersion(Server.MINIMUM_SUPPORTED_SERVER_VERSION));
        assertFalse(Server.loginCheck(Server.USERTOOL));
        assertFalse(Server.isLoggedIn());
        assertEquals(BUNDLE.getString("License_Check_Failed"), fixture.messages.get(0)[0]);
        // Only the start is compared, since more text may follow the bundle string.
        assertTrue(fixture.messages.get(0)[1].startsWith(BUNDLE.getString("License_could_not_be_read")));
    }

    @Test
    void aToolTheUserHasNoRightToIsDeniedBeforeTheLicence() throws Exception {
        fixture.use(fixture.start("bob", "Bobpass1"));
        assertFalse(Server.loginCheck(Server.USERTOOL));
        assertEquals(BUNDLE.getString("Access_Denied"), fixture.messages.get(0)[0]);
    }
}
