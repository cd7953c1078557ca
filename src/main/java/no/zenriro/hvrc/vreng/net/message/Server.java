/*
 * Server side of the string-array messaging link: start and stop on a port, list connections, send
 * to one, to all or to all but one, poll received messages, and drain queues of connections added
 * or removed since the last drain.
 */
package no.zenriro.hvrc.vreng.net.message;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

public interface Server {

	public void start(int port) throws IOException;
	public void stop();
	public boolean isRunning();
	public int getPort();

	public List<Connection> connections();
	
	public void sendToAll(String... message);
	
	public void sendToAllExcept(Connection except, String... message);
	
	public void sendTo(Connection con, String... message);
	
	public Message receive();

	public Collection<Connection> drainAddedConnections();
	
	public Collection<Connection> drainRemovedConnections();
}
