package no.zenriro.hvrc.create.core.net;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import standin.server.StandInServer;

/**
 * Starts the server stand-in on a free port in a temporary data folder and points the clients
 * at it (create.host, with the preferences in a temporary home). Dialogs the clients open are
 * closed; the message boxes among them are kept for the tests to read.
 */
public final class StandInFixture {

    public static final String ADMIN_PASSWORD = "Admin123";

    private static final Map<Integer, PasswordAuthentication> CREDENTIALS = new ConcurrentHashMap<>();

    static {
        try {
            System.setProperty("user.home", Files.createTempDirectory("standin-home").toString());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public final File data;
    /** Title and message of every message box shown. */
    public final List<String[]> messages = new CopyOnWriteArrayList<>();
    private final List<StandInServer> servers = new ArrayList<>();
    private final Thread closer;

    public StandInFixture() throws IOException {
        data = Files.createTempDirectory("standin-data").toFile();
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return CREDENTIALS.get(getRequestingPort());
            }
        });
        closer = new Thread(this::closeDialogs, "dialog closer");
        closer.setDaemon(true);
        closer.start();
        StandInServer server = start("admin", ADMIN_PASSWORD);
        // The tools' preference file, there before the first start, names the server.
        File prefs = new File(System.getProperty("user.home"), ".create4/create4.properties");
        if (prefs.getParentFile().mkdirs()) {
            Files.writeString(prefs.toPath(), "create.host=http://localhost:" + server.getPort() + "/\n");
        }
        use(server);
    }

    /** Starts a server on the same data folder that the clients reach as the given user. */
    public StandInServer start(String user, String password) throws IOException {
        StandInServer server = StandInServer.start(0, data, ADMIN_PASSWORD);
        servers.add(server);
        CREDENTIALS.put(server.getPort(), new PasswordAuthentication(user, password.toCharArray()));
        return server;
    }

    /** Points the clients at the server. */
    public void use(StandInServer server) {
        Server.setHost("http://localhost:" + server.getPort() + "/");
    }

    public void stop() {
        closer.interrupt();
        servers.forEach(StandInServer::stop);
    }

    private void closeDialogs() {
        Map<Window, Long> seen = new WeakHashMap<>();
        while (!Thread.currentThread().isInterrupted()) {
            for (Window w : Window.getWindows()) {
                if (!(w instanceof JDialog) || !w.isShowing()) {
                    continue;
                }
                JOptionPane pane = find((JDialog) w);
                long since = seen.computeIfAbsent(w, k -> System.currentTimeMillis());
                // A message box at once; another dialog only when left open (a wait dialog shown
                // after its work ended).
                if (pane != null || System.currentTimeMillis() - since > 3000) {
                    if (pane != null) {
                        messages.add(new String[] {((JDialog) w).getTitle(), String.valueOf(pane.getMessage())});
                    }
                    seen.remove(w);
                    SwingUtilities.invokeLater(w::dispose);
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static JOptionPane find(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof JOptionPane) {
                return (JOptionPane) child;
            } else if (child instanceof Container) {
                JOptionPane pane = find((Container) child);
                if (pane != null) {
                    return pane;
                }
            }
        }
        return null;
    }

    /** Something a test runs that may reach the network. */
    public interface Step {
        void run() throws Exception;
    }

    /** The addresses the connections ask the proxy selector about while the step runs. */
    public static List<URI> addressesAskedDuring(Step step) throws Exception {
        List<URI> addresses = new CopyOnWriteArrayList<>();
        ProxySelector proxies = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                addresses.add(uri);
                return proxies.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
                proxies.connectFailed(uri, sa, ioe);
            }
        });
        try {
            step.run();
        } finally {
            ProxySelector.setDefault(proxies);
        }
        return addresses;
    }
}
