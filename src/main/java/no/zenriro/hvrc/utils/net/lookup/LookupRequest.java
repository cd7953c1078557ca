/*
 * Discovers servers on a multicast group. The constructor joins the group and starts a daemon
 * thread that multicasts a fixed request token, then keeps every other datagram it receives as a
 * server reply until the socket closes. A second daemon thread sleeps for the timeout and then
 * calls cancel, which closes the socket and ends the receive loop with an IOException. Replies go
 * into a synchronized list and to the Listener on the receiver thread, and lookupFinished follows
 * once the loop ends. getProgress lets a UI poll elapsed time as a fraction of the timeout.
 */
package no.zenriro.hvrc.utils.net.lookup;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import no.zenriro.hvrc.utils.util.ArrayUtils;

public class LookupRequest {
    /**
     * The token is the class name in angle brackets, in the platform default charset. LookupServer
     * compares incoming packets against this same array, so both sides depend on it.
     */
    static final byte[] LOOKUP_REQUEST = ("<" + LookupRequest.class.getName() + ">").getBytes();

    private MulticastSocket mcSocket;
    private String group;
    private int port;
    private long timeout;
    private volatile long startTime;
    private Listener listener;
    /**
     * Holds each reply payload in arrival order. The receiver thread writes it, and getServers
     * copies it from any thread.
     */
    private List<byte[]> servers = Collections.synchronizedList(new ArrayList<byte[]>());

    public LookupRequest(String group, int port, long timeout, Listener listener) {
        this.group = group;
        this.port = port;
        this.timeout = timeout;
        this.listener = listener;
        // Set here so getProgress reads near zero before the counter thread starts, which sets it
        // again when it begins sleeping.
        startTime = System.currentTimeMillis();
        try {
            mcSocket = new MulticastSocket(port);
            mcSocket.joinGroup(InetAddress.getByName(group));
            Thread receiver = new Thread() {
                public void run() {
                    sendRequestAndWaitForResponse();
                }
            };
            receiver.setDaemon(true);
            receiver.start();

        } catch (Exception x) {
            // If creating or joining the socket fails, the socket is closed and no receiver thread
            // runs.
            x.printStackTrace();
            if (mcSocket != null) {
                mcSocket.close();
            }
        }
    }

    private void sendRequestAndWaitForResponse() { 
        try {
            DatagramPacket pkt = new DatagramPacket(
                    LOOKUP_REQUEST,
                    LOOKUP_REQUEST.length,
                    InetAddress.getByName(group),
                    port);
            // The sending socket is itself a group member on the same port, so this request may
            // come back to it; the equality check below skips it.
            mcSocket.send(pkt);

            /*
             * Wait for the timeout, and then close the socket
             */
            Thread counter = new Thread() {
                public void run() {
                    startTime = System.currentTimeMillis();
                    try {
                        Thread.sleep(timeout);
                    } catch (InterruptedException x) {;}
                    cancel();
                }
            };
            counter.setDaemon(true);
            counter.start();
            
            // The loop ends only when receive throws, which happens once cancel closes the socket
            // from the counter thread.
            while (!mcSocket.isClosed() ) {
                byte[] buf = new byte[8192];
                DatagramPacket pkt2 = new DatagramPacket(buf, buf.length);
                mcSocket.receive(pkt2);
                // The copy is trimmed to the datagram's length, so the 8192-byte buffer's unused
                // tail is not kept.
                byte[] data = ArrayUtils.copyOf(pkt2.getData(), pkt2.getLength());
                // Any datagram equal to the token is ignored, whether it is this request echoed
                // back or another client's request.
                if (!Arrays.equals(data, LOOKUP_REQUEST)) {
                    servers.add(data);
                    listener.serverFound(this, pkt2.getAddress(), data);
                }
            }
        } catch ( IOException socketClosedOrTimeout ) {
            // That's OK
        } finally {
            // Runs after a timeout, a cancel or any send or receive error, so each receiver thread
            // reports lookupFinished once.
            mcSocket.close();
            listener.lookupFinished(this);
        }
    }

    public float getProgress() {
        // Clamped to the range 0 to 1. With a 2000 ms timeout, 500 ms after start gives 0.25, and
        // anything past 2000 ms gives 1.
        return Math.max(
                0f,
                Math.min(
                        1f,
                        (float) (System.currentTimeMillis() - startTime) / timeout));
    }

    public void cancel() {
        mcSocket.close();
        mcSocket.disconnect();
    }

    public List<byte[]> getServers() {
        // Returns a new list so callers can iterate without holding the synchronized list's lock;
        // the byte arrays inside are the same objects.
        return new ArrayList<byte[]>(servers);
    }

    /**
     * Both callbacks run on the lookup's receiver thread, not the Swing event thread.
     */
    public static interface Listener {
        void serverFound(LookupRequest request, InetAddress address, byte[] serverInfo);
        void lookupFinished(LookupRequest request);
    }
}
