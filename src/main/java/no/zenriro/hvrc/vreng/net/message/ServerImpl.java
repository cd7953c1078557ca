/*
 * Accepts TCP clients on a port and gives each one a ConnectionImpl with its own read and write
 * threads. Each connection is sent a fresh id, joins the shared connections list and is reported
 * through addQueue; when it ends it leaves the list and is reported through removeQueue. Received
 * frames become Message objects on inputQueue, which receive() polls without blocking, and the
 * send methods only enqueue on each connection's outputQueue. The wire format matches the client:
 * an int string count, then for each string an int byte length and its UTF-8 bytes.
 */
package no.zenriro.hvrc.vreng.net.message;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerImpl implements Server {
	
	private static final Logger logger = Logger.getLogger(ServerImpl.class.getName());
	
	/**
	 * Ids start at 1; getAndIncrement keeps them unique across concurrent read threads.
	 */
	private AtomicInteger nextId = new AtomicInteger(1);
	private int port;
	protected ServerSocket serverSocket;
	
	// Connections needs manual synchronization!!
	private final List<Connection> connections = Collections.synchronizedList(new ArrayList<Connection>());

	/**
	 * Queue for incoming/received messages
	 */
	public BlockingQueue<Message> inputQueue = new LinkedBlockingQueue<Message>();
	
	/**
	 * Queue for newly added connections
	 */
	public BlockingQueue<Connection> addQueue = new LinkedBlockingQueue<Connection>();

	/**
	 * Queue for removed connections
	 */
	public BlockingQueue<Connection> removeQueue = new LinkedBlockingQueue<Connection>();

	
	
	public ServerImpl() {
	}
	
	@Override
	public void start(int port) throws IOException {
		this.port = port;
		// Binding happens on the caller's thread, so a port already in use throws here before any
		// thread starts.
		this.serverSocket = new ServerSocket(port);
		
		// SocketAcceptor (thread) listens for connect attempts.
		new SocketAcceptor().start();
	}
	
	/**
	 * Works on a copy because each disconnect removes its connection from the live list.
	 */
	public void stop() {
		// Disconnect remaining, iterating over a copy of 'connections'.
		List<Connection> remaining = connections();
		for (int i = remaining.size() - 1; i >= 0; i--) {
			remaining.get(i).disconnect();
		}
		
		try {
			// Closing makes the pending accept throw; SocketAcceptor logs that, then sees isClosed
			// and exits.
			this.serverSocket.close();
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Exception when trying to stop server", e);
		}
	}
	
	public boolean isRunning() {
		// False before start and after stop.
		return this.serverSocket != null && !this.serverSocket.isClosed();
	}
	
	public int getPort() {
		return this.port;
	}
	
	public List<Connection> connections() {
		// Return copy of connections
		return new ArrayList<Connection>(this.connections);
	}
	
	
	
	
	/**
	 * Overridable hook; the default queues a Message for receive().
	 */
	protected void receivedMessage(Connection connection, String[] message) {
		inputQueue.add(new Message(connection, message));
	}

	/**
	 * Overridable hooks; by default added and removed connections are queued for the drain
	 * methods.
	 */
	protected void connectionAdded(Connection connection) {
		addQueue.add(connection);
	}

	protected void connectionRemoved(Connection connection) {
		removeQueue.add(connection);
	}
	
	
	public void sendToAll(String... message) {
		// TODO: make a copy of the list?

		// Synch on 'connections' since we iterate over it
		synchronized (this.connections) {
			// Holding the list lock keeps adds and removes from other threads out during the loop;
			// sendMessage only enqueues, so the lock is held only briefly.
			for (Connection connection : this.connections) {
				// Connections still in addQueue, meaning not yet returned by
				// drainAddedConnections, are skipped.
				if(!this.addQueue.contains(connection))
				connection.sendMessage(message);
			}
		}
	}
	
	public void sendToAllExcept(Connection noconn, String... message) {
		// Synch on 'connections' since we iterate over it
		synchronized (this.connections) {
			for (Connection connection : this.connections) {
				// Identity comparison; a null noconn sends to all.
				if (connection != noconn) {
					connection.sendMessage(message);
				}
			}
		}
	}
	
	public void sendTo(Connection connection, String... message) {
		synchronized (this.connections) {
			// Check if server still has connection
			if (this.connections.contains(connection)) {
				// The membership check and the send both happen under the list lock, so a
				// connection that disconnect has already removed is not sent to.
				connection.sendMessage(message);
			}
		}
	}
	
	public Message receive() {
		// Returns null when nothing is queued.
		return inputQueue.poll();
	}
	

	
	
	/**
	 * Moves everything queued so far into a new list, so each connection is returned by only one
	 * call.
	 */
	public Collection<Connection> drainAddedConnections() {
		ArrayList<Connection> list = new ArrayList<Connection>();
		addQueue.drainTo(list);
		
		return list;
	}
	
	/**
	 * Same as drainAddedConnections, for connections that disconnect has removed.
	 */
	public Collection<Connection> drainRemovedConnections() {
		ArrayList<Connection> list = new ArrayList<Connection>();
		removeQueue.drainTo(list);
		
		return list;
	}

	/**
	 * Same chunked, length-prefixed UTF-8 read as on the client; a negative length or an early end
	 * of stream raises IOException.
	 */
	private static String readString(DataInputStream in) throws IOException {
		int length = in.readInt();
		if (length < 0) {
			throw new IOException("Invalid string length: " + length);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] buffer = new byte[8192];
		int remaining = length;
		while (remaining > 0) {
			int read = in.read(buffer, 0, Math.min(buffer.length, remaining));
			if (read < 0) {
				throw new EOFException();
			}
			bytes.write(buffer, 0, read);
			remaining -= read;
		}
		return new String(bytes.toByteArray(), "UTF-8");
	}


	
	
	class SocketAcceptor extends Thread {
		public SocketAcceptor() {
			this.setName("SocketAcceptorThread");
		}

		@Override
		public void run() {
			// Loops until stop closes serverSocket; accept errors are logged and accepting is
			// tried again.
			while (!serverSocket.isClosed()) {
				try {
					// The constructor starts its own thread, so this returns to accept at once.
					new ConnectionImpl(serverSocket.accept());
				} catch (IOException e) {
					logger.log(Level.SEVERE, "SocketAcceptor: Exception when trying to accept a socket. ", e);
				}
			}
		}
	}
	
	
	
	public class ConnectionImpl implements Connection {
		/**
		 * 0 until ReadThread assigns one from nextId.
		 */
		private int id = 0;
		private Socket socket;

		private DataOutputStream dataOut;
		private DataInputStream dataIn;
		
		//Thread that is used to read messages from client
		private ReadThread readThread;
		//Thread that is used to write messages to client
		private WriteThread writeThread;
		/**
		 * Queue for outgoing messages
		 */
		private BlockingQueue<String[]> outputQueue = new LinkedBlockingQueue<String[]>();

		
		@Override
		public synchronized InetAddress getAddress() {
			return this.socket.getInetAddress();
		}

		/**
		 * Called by both worker threads and by stop; only the call that actually removes this from
		 * connections goes on, so connectionRemoved fires at most once per connection.
		 */
		@Override
		public synchronized void disconnect() {
			
			// Close socket
			try {
				if (isConnected()) {
					socket.close();
				}
			} catch (IOException e) {
			}
			
			// Remove from list
			if (!connections.remove(this)) {
				return;
			}
			
			try {
				// Call event
				connectionRemoved(this);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error occured in connectionRemoved", e);
			}
		}

		@Override
		public int getId() {
			return id;
		}

		@Override
		public synchronized boolean isConnected() {
			// Only a local close makes this false; a peer that closes shows up as an IOException
			// in the read loop instead.
			return socket != null && !socket.isClosed();
		}

		@Override
		public void sendMessage(String... message) {
				// The queue is unbounded, so this does not block even while callers hold the
				// connections lock.
				outputQueue.add(message);
		}
		
		
		/**
		 * Runs on the acceptor thread, so stream setup and the id handshake are left to
		 * ReadThread.
		 */
		public ConnectionImpl(Socket socket) {
			this.socket = socket;
			this.readThread = new ReadThread();
			// Start read-thread
			readThread.setDaemon(true);
			this.readThread.start();
		}
		
		class ReadThread extends Thread {
			
			@Override
			public void run() {
				try {
					dataIn = new DataInputStream(socket.getInputStream());
					dataOut = new DataOutputStream(socket.getOutputStream());

					//Set unique id for the client.
					id = nextId.getAndIncrement();
					
					Thread.currentThread().setName("Server Read Thread. id=" + id);
					logger.log(Level.INFO, "Server accepted connection " + id);

					// This id is the first int the client reads, before any frame.
					dataOut.writeInt(id);

					// From here the connection is visible to connections() and the send methods;
					// anything queued waits until the writer starts below.
					connections.add(ConnectionImpl.this);
					
					try {
						// Notify
						connectionAdded(ConnectionImpl.this);
					} catch (Exception e) {
						logger.log(Level.SEVERE, "Error accured in connectionAdded", e);
					}

					//Write thread created after id is sent.
					writeThread = new WriteThread();
					writeThread.setDaemon(true);
					writeThread.start();

					
					
					//When reaching here all above has been performed and the server is
					//waiting for packet from client,
					//while client is listening for packet from server.
					while (isConnected()) { 

						// Blocks until the client sends; a close from disconnect or a dropped peer
						// throws and leads to the finally.
						int stringCount = dataIn.readInt();
						if (stringCount < 0) {
							throw new IOException("Invalid string count: " + stringCount);
						}

						// The initial capacity is capped at 16 so a large count does not
						// preallocate.
						List<String> strings = new ArrayList<String>(Math.min(stringCount, 16));

						// Reads byte arrays and translates to string
						// according to "UTF-8" enconding.
						
						StringBuffer b = new StringBuffer();
						
						for (int i = 0; i < stringCount; i++) {
							String str = readString(dataIn);
							strings.add(str);

							// b only builds a space-separated copy for the log line.
							b.append(str).append(" ");
						}

						String[] message = strings.toArray(new String[strings.size()]);

						logger.log(Level.INFO, "Server read message from " + id +  " " + b);

						// Put message in queue
						receivedMessage(ConnectionImpl.this, message);
					} 
					
				} catch (IOException e) {
					logger.log(Level.SEVERE, "IOException in Connection.run()", e);
				} finally {
					logger.log(Level.INFO, "finally Connection.run()");
					
					// This also ends WriteThread, whose loop checks isConnected at least every 5
					// seconds.
					disconnect();
				}
			}
		} //end ReadThread

		class WriteThread extends Thread {
			@Override
			public void run() {
				setName("Server WriteThread " + id);
				try {
					// The 5-second poll below lets this loop notice a close even when nothing is
					// queued.
					while (isConnected()) { 
						// Wait up to 5 seconds for a message to send
						String[] message = outputQueue.poll(5, TimeUnit.SECONDS);
						

						if (message != null) {
							// Write number of strings
							dataOut.writeInt(message.length);
							
							// Write strings
							for (String str : message) {
								// The prefix is the UTF-8 byte count, which is what readString
								// expects.
								byte[] bytes = str.getBytes("UTF-8");
								dataOut.writeInt(bytes.length);
								dataOut.write(bytes);
							}
							
							
							logger.log(Level.INFO, "Server wrote message to " + id + " " + Arrays.toString(message));
						}

					}

				} catch (InterruptedException e) {
					logger.log(Level.SEVERE, "WriteThread " + getId() + " interrupted", e);
				} catch (IOException e) {
					logger.log(Level.SEVERE, "Error writing to client id=" + getId(), e);
				} finally {
					// An interrupted or failed write closes the whole connection.
					disconnect();

				}

			}
		} //end WriteThread

	}


	
	
}
