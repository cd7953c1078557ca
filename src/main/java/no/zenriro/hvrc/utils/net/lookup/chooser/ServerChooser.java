/*
 * Shows a modal dialog where the user picks a server found by multicast lookup, or types a host
 * and port into a manual entry that always stays first in the list. show builds a Listener, whose
 * constructor sets up the dialog, starts a search by clicking the search button, and blocks in
 * setVisible until the dialog is hidden. show then returns the chosen ServerInfo, or null after
 * Cancel or Escape. Lookup callbacks arrive on the receiver thread and are passed to the event
 * thread. Selection and button events keep the detail fields and the manual entry in step.
 */
package no.zenriro.hvrc.utils.net.lookup.chooser;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.net.InetAddress;
import java.util.Arrays;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import no.zenriro.hvrc.utils.net.lookup.LookupRequest;
import no.zenriro.hvrc.utils.net.lookup.LookupServer;

public class ServerChooser {

    /**
     * Defaults used by the no-argument constructor: multicast group, port, and a 2000 ms lookup
     * timeout.
     */
    private String group = "224.0.0.3";
    private int port = 5500;
    private long timeoutMillis = 2000;
    /**
     * Starting host and port of the manual entry. They take effect only if set before show builds
     * the Listener.
     */
    private String otherHost = "localhost";
    private int otherPort = 40000;

    public ServerChooser() { }

    public ServerChooser(String group, int port, long timeoutMillis) {
        this.group = group;
        this.port = port;
        this.timeoutMillis = timeoutMillis;
    }

    public void setOtherHostAndPort(String host, int port) {
        this.otherHost = host;
        this.otherPort = port;
    }

    public ServerInfo show(Frame parent) {
        // The Listener constructor returns only after the modal dialog is hidden, so the field
        // read here already holds the user's choice.
        return new Listener(parent).selectedServerInfo;
    }

    public static void main(String[] args) throws Exception {
        ServerInfo info = new ServerInfo(5500, "Name", "Description", new byte[] {1, 2, 3});
        // A LookupServer runs in the same process, so a search finds at least this entry.
        new LookupServer("224.0.0.3", 5500, info.toBytes());

        JFrame frame = new JFrame();
        frame.setSize(640, 480);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setVisible(true);

        ServerInfo chosenServer = new ServerChooser().show(frame);
        System.out.println("AAAAAAAAAA " + chosenServer);
        if (chosenServer != null) {
            System.out.println(chosenServer.host + ":" + chosenServer.port + " " + Arrays.toString(chosenServer.userData));
        }
    }

    class Listener implements LookupRequest.Listener, ActionListener, ListSelectionListener {
        /**
         * Stays null unless Login is pressed while a ServerInfo is selected.
         */
        ServerInfo selectedServerInfo = null;
        private ChooserDialog dialog;
        private LookupRequest request;
        private Timer timer;
        private DefaultListModel serversModel = new DefaultListModel();
        private ServerInfo otherInfo;
        /**
         * The selection valueChanged last saw, used to decide when edits to the manual entry must
         * be saved.
         */
        private ServerInfo currentSelection = null;
        /**
         * Lets the first server found be selected automatically. It is cleared when the user
         * changes the selection, when one server has been auto-selected, or when 250 ms have
         * passed since the search started.
         */
        private boolean selectFirstFound = true;

        Listener(Frame parent) {
            // The manual entry uses the configured other port, localized default texts and empty
            // user data.
            otherInfo = new ServerInfo(otherPort, LookupI18N.get("DefaultName"), LookupI18N.get("DefaultDescription"), new byte[0]);
            otherInfo.host = otherHost;
            serversModel.addElement(otherInfo);
            dialog = new ChooserDialog(parent, true);
            dialog.setLocationRelativeTo(parent);
            dialog.servers.setModel(serversModel);
            dialog.search.addActionListener(this);
            dialog.login.addActionListener(this);
            dialog.cancel.addActionListener(this);
            dialog.servers.addListSelectionListener(this);
            // doClick runs the search branch of actionPerformed right away, so the lookup starts
            // before the dialog is shown.
            dialog.search.doClick();
            // Selecting the manual entry fires valueChanged, which clears selectFirstFound; the
            // next line turns it back on so an early reply can still take the selection.
            dialog.servers.setSelectedValue(otherInfo, true);
            selectFirstFound = true;
            // Enter triggers Login.
            dialog.getRootPane().setDefaultButton(dialog.login);
            // Escape hides the dialog without setting a selection, the same as Cancel.
            dialog.getRootPane().registerKeyboardAction(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    dialog.setVisible(false);
                }
            }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
            // Modal, so this blocks until Login, Cancel or Escape hides the dialog.
            dialog.setVisible(true);
            // Saves any host and port typed into the manual entry if it was still selected when
            // the dialog closed.
            updateOtherInfo();
        }

        /**
         * Called on the lookup's receiver thread; the list and selection change on the event thread.
         */
        public void serverFound(LookupRequest request, InetAddress address, byte[] data) {
            final ServerInfo info = ServerInfo.fromBytes(data);
            String from = address.toString();
            from = from.substring(from.indexOf('/') + 1);
            // The address the reply came from, which reaches the server, not the one it names itself.
            if (info != null) {
                info.host = from;
            }
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // The model and the flag are touched only here on the event thread, where the
                    // timer and valueChanged also run.
                    serversModel.addElement(info);
                    if (selectFirstFound) {
                        selectFirstFound = false;
                        dialog.servers.setSelectedValue(info, true);
                    }
                }
            });
        }

        public void lookupFinished(LookupRequest request) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    dialog.search.setEnabled(true);
                    // Hides the searching label and progress bar once the lookup ends.
                    dialog.searchPnl.setVisible(false);
                }
            });
        }

        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == dialog.login) {
                Object selected = dialog.servers.getSelectedValue();
                if (selected instanceof ServerInfo) {
                    selectedServerInfo = (ServerInfo) selected;
                }
                dialog.setVisible(false);
            } else if (e.getSource() == dialog.cancel) {
                dialog.setVisible(false);
            } else if(e.getSource() == dialog.search) {
                // Removing indices 1 through the last keeps the manual entry at index 0. With 4
                // entries, removeRange(1, 3) leaves only the manual entry. With just that entry,
                // nothing is removed.
                if (serversModel.getSize() > 1) {
                    serversModel.removeRange(1, serversModel.getSize() - 1);
                }
                dialog.searchPnl.setVisible(true);
                dialog.search.setEnabled(false);
                dialog.progressBar.setValue(0);
                // Each search creates a new LookupRequest, so every search sends its own request
                // and starts its own timeout.
                request = new LookupRequest(ServerChooser.this.group, ServerChooser.this.port, timeoutMillis, this);
                timer = new Timer(25, new ActionListener() {
                    // Each timer records its own start, so the 250 ms window below counts from
                    // this search.
                    long startTime = System.currentTimeMillis();
                    public void actionPerformed(ActionEvent e) {
                        long elapsed = System.currentTimeMillis() - startTime;
                        if (selectFirstFound) {
                            // After 250 ms, a newly found server no longer takes over the
                            // selection.
                            if (elapsed > 250) {
                                selectFirstFound = false;
                            }
                        }
                        float progress = request.getProgress();
                        dialog.progressBar.setValue((int)(progress * 100));
                        if (progress >= 1) {
                            timer.stop();
                        }
                    }
                });

                timer.start();
            }
        }

        public void valueChanged(ListSelectionEvent e) {
            selectFirstFound = false;
            Object newSelection = dialog.servers.getSelectedValue();
            // Compared by identity, so an event that keeps the same entry selected does not save
            // or reset anything.
            if (newSelection != currentSelection) {
                // Runs before currentSelection is updated, so edits made while the manual entry
                // was selected are saved as the selection leaves it.
                updateOtherInfo();
                currentSelection = (ServerInfo) newSelection;
            }
            if (newSelection != null) {
                ServerInfo si = (ServerInfo) newSelection;
                dialog.host.setText(si.host);
                dialog.port().setValue(si.port);
                dialog.name.setText(si.description);
            } else {
                dialog.host.setText("");
                dialog.port().setValue(0);
                dialog.name.setText("");
            }
            // Only the manual entry lets the user edit host and port; found servers show read-only
            // values.
            boolean isOther = newSelection == otherInfo;
            dialog.host.setEditable(isOther);
            dialog.host.setFocusable(isOther);
            dialog.port().setEditable(isOther);
            dialog.port().setFocusable(isOther);
            if (isOther) {
                // Moves focus to the host field so the user can type an address straight away.
                dialog.host.requestFocusInWindow();
            }
        }

        private void updateOtherInfo() {
            if (currentSelection == otherInfo) {
                try {
                    // Host is assigned first, so an exception while reading the port keeps the new
                    // host with the old port and prints the stack trace.
                    otherInfo.host = dialog.host.getText();
                    otherInfo.port = dialog.port().getValue();
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }
        }
    }

}
