/*
 * Each test points user.home at its own JUnit temporary folder, optionally writes preference lines
 * there, and clears the held preferences so the next getPrefs starts from that home; restoreHome
 * puts the real home back. The wizard test calls getPrefs from another thread, clicks through the
 * dialog and reads the chosen properties. The password test checks that the sealed value becomes
 * plain text in hvrc.server.password only for the user name it was sealed with.
 */
package no.zenriro.hvrc.create.core.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import no.zenriro.hvrc.create.core.crypto.Crypto;

/**
 * The start of every tool: the first-run wizard on a new preferences file, and the stored
 * server password decrypted with the user's key.
 */
class UserPreferencesTest {

    private static final String HOME = System.getProperty("user.home");

    @AfterAll
    static void restoreHome() {
        System.setProperty("user.home", HOME);
        UserPreferences.setPrefs(null);
    }

    private static void startWith(Path home, String... lines) throws Exception {
        System.setProperty("user.home", home.toString());
        // With no lines no file is written, which is the new-preferences case the wizard test
        // needs.
        if (lines.length > 0) {
            Files.createDirectories(home.resolve(".create4"));
            Files.write(home.resolve(".create4/create4.properties"), java.util.Arrays.asList(lines));
        }
        UserPreferences.setPrefs(null);
    }

    @Test
    void firstRunWizardSetsServerGraphicsAndUpdates(@TempDir Path home) throws Exception {
        startWith(home);
        // getPrefs runs on its own thread since it may not return before the wizard is finished,
        // and the test thread must stay free to find and click it.
        Thread start = new Thread(UserPreferences::getPrefs);
        start.start();
        JDialog wizard = null;
        // Polls at most 200 times 50 ms, about 10 s, and keeps the last showing dialog found.
        for (int i = 0; i < 200 && wizard == null; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    wizard = (JDialog) w;
                }
            }
        }
        assertNotNull(wizard, "first-run wizard shown");
        JDialog d = wizard;
        // An array, because the event-thread lambda cannot assign a local; its values are read
        // after invokeAndWait returns.
        boolean[] nextEnabled = new boolean[2];
        SwingUtilities.invokeAndWait(() -> {
            click(d, "otherServer");
            // Read before the standalone server is chosen: with another server selected but no
            // address given, Next must be disabled.
            nextEnabled[0] = find(d, "Next >").isEnabled(); // no address given yet
            click(d, "standaloneServer");
            nextEnabled[1] = find(d, "Next >").isEnabled();
            click(d, "Next >");
            click(d, "prioritisePerformance");
            click(d, "Next >");
            click(d, "autoUpdateCheck");
            click(d, "Next >");
            click(d, "Finish");
        });
        // Waits up to 10 s for getPrefs to return once Finish is clicked.
        start.join(10000);
        assertFalse(nextEnabled[0]);
        assertTrue(nextEnabled[1]);
        UserPreferences prefs = UserPreferences.getPrefs();
        assertEquals("http://localhost/", prefs.getProperty(UserPreferences.CREATE_HOST));
        assertEquals("512", prefs.getProperty(UserPreferences.CREATE_MAX_TEXTURE_DIMENSION));
        assertEquals("false", prefs.getProperty(UserPreferences.CREATE_VERSION_AUTOCHECK));
    }

    @Test
    void storedPasswordOpensOnlyForItsUser(@TempDir Path home) throws Exception {
        String sealed = new Crypto("alice").encrypt("secret");
        startWith(home, "create.server.autologin=true", "create.server.user=alice", "create.server.password=" + sealed);
        UserPreferences.getPrefs();
        assertEquals("secret", System.getProperty("hvrc.server.password"));

        startWith(home, "create.server.autologin=true", "create.server.user=bob", "create.server.password=" + sealed);
        UserPreferences.getPrefs();
        // For a different user name the property keeps the sealed text unchanged.
        assertEquals(sealed, System.getProperty("hvrc.server.password"));
    }

    /** A component by name, or a button by text. */
    private static AbstractButton find(Container c, String key) {
        for (Component child : c.getComponents()) {
            // Hidden children are skipped, so a button such as "Next >" on a page that is not
            // shown is never clicked; the search is depth-first and returns the first match.
            if (child.isShowing() && child instanceof AbstractButton
                    && (key.equals(child.getName()) || key.equals(((AbstractButton) child).getText()))) {
                return (AbstractButton) child;
            }
            if (child instanceof Container) {
                AbstractButton b = find((Container) child, key);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    private static void click(Container c, String key) {
        // A key with no showing button makes find return null, so doClick throws and the test
        // fails at that step.
        find(c, key).doClick();
    }
}
