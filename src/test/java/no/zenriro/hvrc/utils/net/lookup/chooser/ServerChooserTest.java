/*
 * Opens the server chooser dialog on a background thread and finds it among the showing windows.
 * The test then feeds the chooser's listener one server reply from the test thread, as the
 * lookup's receiver thread would. It selects and confirms that server on the event thread, and
 * checks both the returned host and the thread the list row was added on.
 */
package no.zenriro.hvrc.utils.net.lookup.chooser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.jupiter.api.Test;

/** The server chooser dialog: a server that answers the search is listed on the event thread and returned with the address it answered from. */
class ServerChooserTest {

    @Test
    void chosenServerHasTheSenderAddressAsHost() throws Exception {
        // show blocks until the user picks a server, so it runs in a FutureTask on its own thread
        // and the test collects the result with get.
        FutureTask<ServerInfo> chosen = new FutureTask<>(() -> new ServerChooser("224.0.0.3", 5599, 200).show(null));
        new Thread(chosen).start();
        ChooserDialog dialog = null;
        // Polls every 50 ms until a ChooserDialog is showing.
        while (dialog == null) {
            Thread.sleep(50);
            dialog = (ChooserDialog) Arrays.stream(Window.getWindows()).filter(w -> w instanceof ChooserDialog && w.isShowing()).findFirst().orElse(null);
        }
        // The reply goes straight to the chooser's listener, found among the login button's action
        // listeners.
        ServerChooser.Listener listener = (ServerChooser.Listener) Arrays.stream(dialog.login.getActionListeners())
                .filter(l -> l instanceof ServerChooser.Listener).findFirst().get();
        ServerInfo reply = new ServerInfo(5500, "Name", "Description", new byte[0]);
        // This host inside the reply bytes must be replaced by the sender address.
        reply.host = "127.0.1.1";
        InetAddress sender = InetAddress.getByAddress(new byte[] {10, 0, 0, 7});
        ChooserDialog shown = dialog;
        AtomicBoolean addedOnEventThread = new AtomicBoolean();
        dialog.servers.getModel().addListDataListener(new ListDataListener() {
            public void intervalAdded(ListDataEvent e) { addedOnEventThread.set(SwingUtilities.isEventDispatchThread()); }
            public void intervalRemoved(ListDataEvent e) { }
            public void contentsChanged(ListDataEvent e) { }
        });
        // Replies come on the lookup's receiver thread, as here on the test thread.
        listener.serverFound(null, sender, reply.toBytes());
        SwingUtilities.invokeAndWait(() -> {
            // The test selects row 1 and expects it to be the reported server.
            shown.servers.setSelectedIndex(1);
            shown.login.doClick();
        });
        assertEquals("10.0.0.7", chosen.get(10, TimeUnit.SECONDS).host);
        // The row was added on the event thread even though serverFound ran on the test thread.
        assertTrue(addedOnEventThread.get());
    }
}
