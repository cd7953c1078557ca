/*
 * Opens the Server Admin frame against a StandInFixture and waits for its editor pane to show a
 * user count of 1. It then creates a second user through the user script, switches the fixture to
 * an admin login and calls hostChanged. It expects the pane to reload and show 2. The fixture is
 * stopped in finally, so it goes down even when an assertion fails.
 */
package no.zenriro.hvrc.create.serveradmin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.junit.jupiter.api.Test;

import no.zenriro.hvrc.create.core.net.HttpUtils;
import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.create.core.net.StandInFixture;

/** Server Admin shows the server's admin pages, and follows the host when it changes. */
class ServerAdminTest {

    @Test
    void showsTheServersPageAndReloadsItOnAHostChange() throws Exception {
        StandInFixture fixture = new StandInFixture();
        try {
            MainFrame[] frame = new MainFrame[1];
            SwingUtilities.invokeAndWait(() -> {
                // The frame is built and its components created on the event thread.
                frame[0] = new MainFrame();
                frame[0].initComponents();
            });
            JEditorPane page = find(frame[0]);
            assertTrue(waitFor(page, "Users: 1"));

            // The script takes its arguments joined by '+', and a result of 1 means the user was
            // made.
            assertEquals(1, HttpUtils.callScript(Server.getHost() + "CREATEscripts/userdb/createNewUser.pl?erin+Erin+Erinpass1"));
            fixture.use(fixture.start("admin", StandInFixture.ADMIN_PASSWORD));
            // hostChanged must reload the page, or the count would stay at 1.
            SwingUtilities.invokeAndWait(frame[0]::hostChanged);
            assertTrue(waitFor(page, "Users: 2"));
            SwingUtilities.invokeAndWait(frame[0]::dispose);
        } finally {
            fixture.stop();
        }
    }

    private static boolean waitFor(JEditorPane page, String text) throws Exception {
        // Up to 100 tries 100 ms apart, about ten seconds. The check after the loop gives the
        // result whether or not the text appeared in time.
        for (int i = 0; i < 100 && !text(page).contains(text); i++) {
            Thread.sleep(100);
        }
        return text(page).contains(text);
    }

    /**
     * The page's text, read on the event thread under the document's read lock, since the page may
     * still be loading into it.
     */
    private static String text(JEditorPane page) throws Exception {
        String[] text = new String[1];
        SwingUtilities.invokeAndWait(() -> {
            Document doc = page.getDocument();
            // render runs the read under the document's read lock, so a load in progress cannot
            // change it mid-read.
            doc.render(() -> {
                try {
                    text[0] = doc.getText(0, doc.getLength());
                } catch (BadLocationException e) {
                    throw new IllegalStateException(e);
                }
            });
        });
        return text[0];
    }

    /**
     * Depth-first search that returns the first JEditorPane below the container, or null.
     */
    private static JEditorPane find(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof JEditorPane) {
                return (JEditorPane) child;
            }
            JEditorPane found = child instanceof Container ? find((Container) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
