/*
 * Pairs a received string array with the connection that sent it.
 */
package no.zenriro.hvrc.vreng.net.message;

public class Message {
	public Connection sender;
	public String[] message;
	
	Message(Connection sender, String[] message) {
		this.sender = sender;
		this.message = message;
	}
	
}
