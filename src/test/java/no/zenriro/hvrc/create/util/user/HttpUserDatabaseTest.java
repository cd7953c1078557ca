/*
 * Tests HttpUserDatabase and its CLI through the shared StandInFixture. fixture.start logs in as a
 * given user and fixture.use switches the session, so rights are checked under different users.
 * Each test that switches ends by switching back to admin, so the next test runs with full rights.
 * Changes made on the server are seen by getUser and isDisabled only after refreshUserList.
 */
package no.zenriro.hvrc.create.util.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import no.zenriro.hvrc.create.core.net.HttpUtils;
import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.create.core.net.StandInFixture;

/** The user database (User Tool, user CLI) against the server stand-in. */
class HttpUserDatabaseTest {

    /**
     * Created once before any test in the class and stopped after all of them.
     */
    private static StandInFixture fixture;

    @BeforeAll
    static void start() throws Exception {
        fixture = new StandInFixture();
    }

    @AfterAll
    static void stop() {
        fixture.stop();
    }

    @Test
    void usersAreAddedRenamedDisabledAndEnabled() {
        HttpUserDatabase db = new HttpUserDatabase();
        assertEquals(1, db.createUser("Carol", "Carol Jones", "Secret12"));
        // The id given in mixed case is stored in lower case, so a second create with the
        // lower-case id returns 2.
        assertEquals("Carol Jones", db.getUser("carol").getFullname());
        assertEquals(2, db.createUser("carol", "Carol Jones", "Secret12"));

        assertEquals(1, db.setFullname("Carol Smith", db.getUser("carol")));
        assertTrue(db.refreshUserList());
        // The new full name is seen only after refreshUserList.
        assertEquals("Carol Smith", db.getUser("carol").getFullname());

        assertEquals(1, db.disableUser(db.getUser("carol")));
        assertTrue(db.refreshUserList());
        assertTrue(db.isDisabled("carol"));
        // A disabled user is reported by isDisabled, and getUser then returns null.
        assertNull(db.getUser("carol"));

        // Enabling sets a new full name and password in the same call.
        assertEquals(1, db.enableUser("carol", "Carol", "Other123"));
        assertFalse(db.isDisabled("carol"));
        // Disabling admin is refused with 2.
        assertEquals(2, db.disableUser(db.getUser("admin")));
    }

    @Test
    void passwordsAndRightsDecideWhatAUserMay() throws Exception {
        HttpUserDatabase db = new HttpUserDatabase();
        assertEquals(1, db.createUser("dave", "Dave", "Dave1234"));
        // Sets the password directly through the script, with id and password joined by '+'.
        assertEquals(1, HttpUtils.callScript(Server.getHost() + "CREATEscripts/userdb/setPassword.pl?dave+Dave5678"));

        fixture.use(fixture.start("dave", "Dave5678"));
        String loginCheck = Server.getHost() + "CREATEscripts/userdb/loginCheck.pl?" + Server.USERTOOL;
        assertEquals("denied", HttpUtils.callServerScript(loginCheck));
        // Without User Tool rights, the login check answers "denied" and createUser returns 2.
        assertEquals(2, new HttpUserDatabase().createUser("erin", "Erin", "Erin1234"));

        fixture.use(fixture.start("admin", StandInFixture.ADMIN_PASSWORD));
        assertTrue(db.refreshUserList());
        User dave = db.getUser("dave");
        dave.setUsesUT(true);
        // setUsesUT only changes the local User; setAccessRights sends it, after which the same
        // login check answers "ok" and createUser succeeds.
        assertEquals(1, db.setAccessRights(dave, null));

        fixture.use(fixture.start("dave", "Dave5678"));
        assertEquals("ok", HttpUtils.callServerScript(loginCheck));
        assertEquals(1, new HttpUserDatabase().createUser("erin", "Erin", "Erin1234"));
        // Switches back to admin so later tests keep full rights.
        fixture.use(fixture.start("admin", StandInFixture.ADMIN_PASSWORD));
    }

    /** The CLI's enable takes user id, full name and password, and checks the password as add does. */
    @Test
    void theCliEnablesAUserOnlyWithAPasswordThatMeetsTheRules() throws Exception {
        HttpUserDatabase db = new HttpUserDatabase();
        assertEquals(1, db.createUser("gina", "Gina", "Gina1234"));
        assertEquals(1, db.disableUser(db.getUser("gina")));
        HttpUserDatabaseCLI cli = new HttpUserDatabaseCLI();
        Method init = HttpUserDatabaseCLI.class.getDeclaredMethod("init");
        init.setAccessible(true);
        // init and processArgs are private, so they are reached by reflection and init runs first.
        init.invoke(cli);
        Method processArgs = HttpUserDatabaseCLI.class.getDeclaredMethod("processArgs", String[].class);
        processArgs.setAccessible(true);
        // A password containing a space is refused: the CLI returns 1 and the user stays disabled.
        assertEquals(1, processArgs.invoke(cli, (Object) new String[] {"enable", "gina", "Gina", "Gina 5678"}));
        assertTrue(db.refreshUserList());
        assertTrue(db.isDisabled("gina"));
        // A password that meets the rules returns 0 and also stores the new full name.
        assertEquals(0, processArgs.invoke(cli, (Object) new String[] {"enable", "gina", "Gina Smith", "Gina5678"}));
        assertTrue(db.refreshUserList());
        assertEquals("Gina Smith", db.getUser("gina").getFullname());
    }

    @Test
    void aNewPasswordIsSetAndKeptOutOfTheAddress() throws Exception {
        HttpUserDatabase db = new HttpUserDatabase();
        assertEquals(1, db.createUser("fred", "Fred", "Fred1234"));
        Field username = Server.class.getDeclaredField("username"); // logged in as admin
        username.setAccessible(true);
        // Server's static username is set to admin for the call and cleared in the finally block,
        // so other tests do not see it.
        username.set(null, "admin");
        List<URI> addresses;
        try {
            // Collects every request address made while setPassword runs.
            addresses = StandInFixture.addressesAskedDuring(() -> {
                assertEquals(1, db.setPassword("fred", "Fred5678", db.getUser("fred")));
            });
        } finally {
            username.set(null, null);
        }
        assertFalse(addresses.isEmpty());
        // The new password must not appear in any of them, so it travels outside the URL.
        assertFalse(addresses.stream().anyMatch(u -> u.toString().contains("Fred5678")), addresses.toString());
        fixture.use(fixture.start("fred", "Fred5678"));
        // Logging in with the new password and calling a script shows that the change took effect.
        assertEquals(1, HttpUtils.callScript(Server.getHost() + "CREATEscripts/userdb/setFullName.pl?fred+Fred"));
        fixture.use(fixture.start("admin", StandInFixture.ADMIN_PASSWORD));
    }
}
