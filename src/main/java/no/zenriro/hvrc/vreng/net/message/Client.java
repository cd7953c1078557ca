/*
 * Client side of a messaging link that sends and receives messages as string arrays and carries an
 * id assigned by the server.
 */
package no.zenriro.hvrc.vreng.net.message;

public interface Client {
	public void connect(String address, int port) throws Exception;
	
	public boolean isConnected();
	
	public void disconnect();
	
	public void send(String...message);
	
	public String[] receive();
	
	public int getId();
}
