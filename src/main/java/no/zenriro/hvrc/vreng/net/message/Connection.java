/*
 * Server-side view of one client: its address, id, state, and message sending.
 */
package no.zenriro.hvrc.vreng.net.message;

import java.net.InetAddress;

public interface Connection {
	public InetAddress getAddress();

	public void disconnect();

	public int getId();
	public boolean isConnected();

	public void sendMessage(String... message);
	
}
