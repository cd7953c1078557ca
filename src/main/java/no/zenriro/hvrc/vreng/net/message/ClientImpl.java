/*
 * Connects once to a server and first reads the int id the server sends, then runs two daemon
 * threads: one reads framed messages into inputQueue, the other drains outputQueue to the socket.
 * Each frame is an int string count followed, for each string, by an int byte length and that many
 * UTF-8 bytes. send and receive only touch the queues, so callers never wait on the network. When
 * either thread ends, or disconnect is called, the socket closes, and the other thread's loop then
 * exits.
 */
package no.zenriro.hvrc.vreng.net.message;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ClientImpl implements Client {
	private Socket socket;
	/**
	 * Stays -1 until connect reads the id that the server writes first.
	 */
	private int clientId = -1;
	
	private DataOutputStream dataOut;
	private DataInputStream dataIn;

	private Thread readThread;
	private Thread writeThread;
	
	/**
	 * Queue for incoming/received messages
	 */
	private BlockingQueue<String[]> inputQueue = new LinkedBlockingQueue<String[]>();

	/**
	 * Queue for outgoing messages
	 */
	private BlockingQueue<String[]> outputQueue = new LinkedBlockingQueue<String[]>();


	/**
	 * Set before the socket is opened, so even a failed connect leaves this instance unusable for
	 * another connect.
	 */
	private boolean hasBeenConnected = false;

	@Override
	public synchronized void connect(String address, int port) throws Exception  {
		if (this.isConnected()) {
			throw new Exception("Client is already connected.");
		}
		
		if (hasBeenConnected) {
			throw new Exception("Client can only be used once.");
		}
		hasBeenConnected = true;

		try {
			this.socket = new Socket(address, port);

			this.dataIn = new DataInputStream(socket.getInputStream());
			this.dataOut = new DataOutputStream(socket.getOutputStream());
			// The server writes the id before any frame, so it must be read here before ReadThread
			// starts reading frames.
			this.clientId = this.dataIn.readInt();

			// Read-thread
			readThread  = new ReadThread();
			readThread.setDaemon(true);
			readThread.start();
			
			// Write-thread
			writeThread = new WriteThread();
			writeThread.setDaemon(true);
			writeThread.start();

		} catch (UnknownHostException e) {
			// Socket errors close whatever was opened and are rethrown as a plain Exception that
			// keeps only the message.
			e.printStackTrace();
			disconnect();
			throw new Exception(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			disconnect();
			throw new Exception(e.getMessage());
		}
	}
	
	

	/**
	 * The connection state is whether dataOut is set; disconnect nulls it in its finally, so this
	 * turns false even when close fails.
	 */
	public synchronized boolean isConnected() {
		return dataOut != null;
	}

	/**
	 * Can be called repeatedly and from either worker thread; the synchronized isConnected check
	 * means the hook and close run only for the first call after a connect.
	 */
	public synchronized void disconnect() {
		try {
			if (isConnected()) {
                                try {
                                    // A failing hook is only printed, so the socket still gets
                                    // closed.
                                    disconnected();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
				socket.close();
			}
		} catch (IOException e){
			e.printStackTrace();
		} finally {
			dataOut = null;
		}
	}

	@Override
	public void send(String... message) {
		// Only enqueues; WriteThread frames and writes the message later.
		outputQueue.add(message);
	}

	@Override
	public String[] receive() {
		// Does not block; returns null when no message is waiting.
		return inputQueue.poll();
	}

	@Override
	public int getId() {
		return clientId;
	}

	
	
	
	
	
	
	/**
	 * Overridable hook, run once before the socket is closed.
	 */
	protected void disconnected() {}
	
	/**
	 * Overridable; the default queues the message for receive().
	 */
	protected void receivedMessage(String[] message) {
		inputQueue.add(message);
	}

	/**
	 * Reads one length-prefixed UTF-8 string in chunks of at most 8192 bytes; for a length of
	 * 20000 it asks for 8192, 8192, then 3616 bytes, and asks again whenever read returns fewer.
	 * Capping the initial capacity keeps a large claimed length from being allocated up front.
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
	
	class ReadThread extends Thread {
		@Override
		public void run() {
			try {
				Thread.currentThread().setName("Client ReadThread " + clientId);
				
				// readInt blocks here; closing the socket in disconnect makes it throw, which ends
				// the loop.
				while (isConnected()) { 
					//Read number of strings
					int stringCount = dataIn.readInt();
					if (stringCount < 0) {
						throw new IOException("Invalid string count: " + stringCount);
					}

					// The initial capacity is capped at 16 so a large count does not preallocate.
					List<String> strings = new ArrayList<String>(Math.min(stringCount, 16));
					
					// Read strings and put into message
					for (int i = 0; i < stringCount; i++) {
						strings.add(readString(dataIn));
					}

					String[] message = strings.toArray(new String[strings.size()]);
					
					// A failing override must not stop reading, so its exception is only printed.
					try {
                                            // Put message in queue
                                            receivedMessage(message);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} 
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Any end of reading closes the connection, and WriteThread stops at its next
				// isConnected check.
				disconnect();
			}
		}
	} //end ReadThread
	
	class WriteThread extends Thread {
		@Override
		public void run() {
			setName("Client WriteThread " + clientId);
			try {
				while (isConnected()) { 
					// Wait up to 5 seconds for a message to send
					String[] message = outputQueue.poll(5, TimeUnit.SECONDS);

					if (message != null) {
						// Write number of strings
						dataOut.writeInt(message.length);
						
						// Write strings
						for (String str : message) {
							// The prefix is the UTF-8 byte count, not the char count, which is
							// what readString expects.
							byte[] bytes = str.getBytes("UTF-8");
							dataOut.writeInt(bytes.length);
							dataOut.write(bytes);
						}
					}

				}
			} catch (InterruptedException e) {
				System.err.println("WriteThread " + clientId + " interrupted.");
			} catch (IOException e) {
				System.err.println("Error writing to server");
			} finally {
				disconnect();
			}
		}
	} //end WriteThread

}
