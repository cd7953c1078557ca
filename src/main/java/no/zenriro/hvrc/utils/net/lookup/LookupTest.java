package no.zenriro.hvrc.utils.net.lookup;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.Timer;

public class LookupTest {
    public static void main(String[] args) {

        final JProgressBar progressBar = new JProgressBar();
        progressBar.setStringPainted(true);
        new LookupServer("224.0.0.3", 5500, "ServerInfo".getBytes());

        JButton button = new JButton(new AbstractAction("Request") {
            public void actionPerformed(ActionEvent event) {
                final LookupRequest request = new LookupRequest("224.0.0.3", 5500, 2000, new LookupRequest.Listener() {
                    public void serverFound(LookupRequest request, InetAddress address, byte[] serverInfo) {
                        // serverFound runs on the lookup's receiver thread, so the setString calls
                        // below happen on that thread.
                        System.out.println("serverFound " + new String(serverInfo));
                        // Counts only this request's stored replies. Each click builds a new
                        // request, so the count starts again from zero.
                        int serverCount = request.getServers().size();
                        if (serverCount == 1) {
                            progressBar.setString("1 server found");
                        } else {
                            progressBar.setString(serverCount + " servers found");
                        }
                    }

                    public void lookupFinished(LookupRequest request) {
                        System.out.println("lookupFinished");
                    }
                });

                // The one-element array lets the timer's listener reach the timer, which does not
                // exist yet when the listener is constructed.
                final Timer[] timerHack = new Timer[1];
                progressBar.setString("0 servers found");
                progressBar.setValue(0);
                Timer timer = new Timer(25, new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        float progress = request.getProgress();
                        // Progress 0.25 becomes bar value 25 in the bar's default 0 to 100 range.
                        progressBar.setValue((int)(progress * 100));
                        if (progress >= 1) {
                            timerHack[0].stop();
                        }
                    }
                });
                timerHack[0] = timer;
                timer.start();
            }
        });
        JFrame frame = new JFrame();
        frame.setLayout(new FlowLayout());
        frame.add(button);
        frame.add(progressBar);
        frame.setSize(640, 480);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setVisible(true);
    }

}
