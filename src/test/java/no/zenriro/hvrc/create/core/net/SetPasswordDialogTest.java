/*
 * Runs the password dialog on the event thread under a proxy selector that records every address
 * the connections ask about. It then checks that the new password appears in none of those
 * addresses and that a new server on the same data folder accepts it.
 */
package no.zenriro.hvrc.create.core.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Frame;
import java.net.URI;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.utils.util.GetUser;

/** Changing one's own password with the dialog the tools open from their menus. */
class SetPasswordDialogTest {

    private static StandInFixture fixture;

    @BeforeAll
    static void start() throws Exception {
        fixture = new StandInFixture();
        assertEquals(1, HttpUtils.callScript(Server.getHost() + "CREATEscripts/userdb/createNewUser.pl?carl+Carl+Carlpass1"));
    }

    @AfterAll
    static void stop() {
        fixture.stop();
    }

    @Test
    void theNewPasswordIsSetAndKeptOutOfTheAddress() throws Exception {
        fixture.use(fixture.start("carl", "Carlpass1"));
        // The stand-in's licence never passes, so the login that names the user is set here.
        java.lang.reflect.Field username = Server.class.getDeclaredField("username");
        // The field is private and static, so it is opened for reflection and set with a null
        // target.
        username.setAccessible(true);
        username.set(null, "carl");
        UserPreferences.getPrefs().setAuthenticator(new GetUser("carl", "Carlpass1"));
        List<URI> addresses = StandInFixture.addressesAskedDuring(() -> {
            // invokeAndWait keeps the step running until the OK click has been handled on the
            // event thread.
            SwingUtilities.invokeAndWait(() -> {
                SetPasswordDialog dialog = new SetPasswordDialog((Frame) null, null, false);
                for (String field : new String[] {"password", "confirmPassword"}) {
                    ((JPasswordField) field(dialog, field)).setText("Carlnew12");
                }
                ((JButton) field(dialog, "okButton")).doClick();
            });
        });
        // An empty list would let the next check pass without any request having been made.
        assertFalse(addresses.isEmpty());
        assertFalse(addresses.stream().anyMatch(u -> u.toString().contains("Carlnew12")), addresses.toString());
        fixture.use(fixture.start("carl", "Carlnew12"));
        // A script call answering 1 under the new credentials shows that the change was stored.
        assertEquals(1, HttpUtils.callScript(Server.getHost() + "CREATEscripts/userdb/setFullName.pl?carl+Carl"));
    }

    /**
     * Reads a private field of the dialog and wraps reflection failures unchecked, so the
     * event-thread lambda needs no try.
     */
    private static Object field(SetPasswordDialog dialog, String name) {
        try {
            java.lang.reflect.Field f = SetPasswordDialog.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(dialog);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
