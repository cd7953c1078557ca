/*
 * Answers discovery requests. It joins a multicast group, and a daemon thread replies to every
 * datagram equal to LookupRequest's token with the current server-info bytes. Each reply goes to
 * the group address on the requester's source port, where a LookupRequest socket bound to that
 * port listens. setServerInfo swaps the payload atomically, so later replies carry the new data
 * without a restart. stop closes the socket, which ends the loop.
 */
package no.zenriro.hvrc.utils.net.lookup;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

public class LookupServer {
    private MulticastSocket mcSocket;
    private String group;
    /**
     * Atomic so that a payload set from another thread is seen by the receiver thread on its next
     * reply.
     */
    private final AtomicReference<byte[]> serverInfo;

    public LookupServer(String group, int port, byte[] serverInfo) {
        this.group = group;
        this.serverInfo = new AtomicReference<byte[]>(serverInfo);
        try {
            mcSocket = new MulticastSocket(port);
            mcSocket.joinGroup(InetAddress.getByName(group));
            Thread receiver = new Thread() {
                public void run() {
                    receivePacketsWhileRunning();
                }
            };
            receiver.setDaemon(true);
            receiver.start();
        } catch (Exception x) {
            x.printStackTrace();
            if (mcSocket != null) {
                mcSocket.close();
            }
        }
    }

    private void receivePacketsWhileRunning() {
        // isRunning turns false once the socket is closed, either by stop or by the catch below.
        while (isRunning()) {
            try {
                byte[] buf = new byte[8192];
                DatagramPacket pkt2 = new DatagramPacket(buf, buf.length);
                mcSocket.receive(pkt2);
                if (Arrays.equals(copyOf(pkt2.getData(), pkt2.getLength()), LookupRequest.LOOKUP_REQUEST)) {

                    byte[] serverInfo = this.serverInfo.get();
                    // Sent to the group, not to the sender's own address, so every member bound to
                    // that port receives it. LookupRequest keeps any non-token datagram as a
                    // server reply.
                    mcSocket.send(new DatagramPacket(
                            serverInfo,
                            serverInfo.length,
                            InetAddress.getByName(group),
                            pkt2.getPort()));
                }
            } catch (Exception x) {
                // Any receive or send error closes the socket, so the loop stops after the first
                // failure.
                mcSocket.close();
            }
        }
    }

    /**
     * Copies the first length bytes. length must not exceed data.length, or arraycopy throws.
     */
    static byte[] copyOf(byte[] data, int length) {
        byte[] result = new byte[length];
        System.arraycopy(data, 0, result, 0, length);
        return result;
    }

    public void stop() {
        if (mcSocket == null) {
            return;
        }
        mcSocket.close();
        mcSocket.disconnect();
    }

    public boolean isRunning() {
        // Also false when the constructor failed before the socket was created.
        return mcSocket != null && !mcSocket.isClosed(); 
    }

    public void setServerInfo(byte[] serverInfo) {
        this.serverInfo.set(serverInfo);
    }

}
