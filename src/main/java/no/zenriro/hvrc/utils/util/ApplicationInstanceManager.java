package no.zenriro.hvrc.utils.util;

import java.awt.event.ActionEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * This class can be used in a Main method to ensure that only one instance of an
 * application is launched. For example:
 * <pre><code>
 * 
 * 	if (!ApplicationInstanceManager.registerInstance(12345, "key", args)) {
 * 		System.out.println("Another instance of this application is already running.  Exiting.");
 * 		System.exit(0);
 * 	}
 * 
 * 	ApplicationInstanceManager.setApplicationInstanceListener(new ApplicationInstanceManager.ApplicationInstanceListener() {
 * 		public boolean newInstanceCreated(String[] args) {
 * 			System.out.println("New instance detected...");
 *			return false;	// false means the new instance is not told to exit
 * 		}
 * 	});
 * </code></pre>
 */
public class ApplicationInstanceManager {

	/**
	 * This static method may be called from a main method to ensure that only one
	 * instance of this JVM is running
	 * 
	 * @param randomNumberPort - an arbitrary number between 1025 and 49151 that can be used
	 * by this application to pass a message to any other instances of this application.
	 * Note that this port number must not conflict with any other listening ports on this
	 * machine, so pick something obscure. Also note that private ports are defined as those
	 * between 49152 and 65535, so choose a port number within this range.
	 * @param str A random string used to prevent other applications from accidentally closing this
	 * application if they happen to send a String message to the same port. Make the string as complex
	 * as possible
	 * @param args The args passed in at the main method of this application, so that they can be passed
	 * to an existing instance if one is detected.
	 * @return True if there are no other instances of this JVM, i.e. this instance is the only running
	 * instance, or false otherwise.
	 */
	public static boolean registerInstance(int randomNumberPort, final String str, final String[] args) {

		// Binding the port works as the lock: the first instance to bind owns it, and any later
		// instance gets an IOException and acts as a client instead.
		try {
			/**
			 * Bind to localhost adapter with a connection queue of 10
			 */    
			final InetAddress byAddress = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
			// Bound to the loopback address only, so only processes on this machine can connect;
			// up to 10 connections may wait to be accepted.
			final ServerSocket serverSocket = new ServerSocket(randomNumberPort, 10, byAddress);

			/**
			 * This thread keeps accepting connections from new instances until the server socket is closed.
			 */
			Thread t = new Thread(() -> {
				
				// The loop ends only after the server socket is closed, which accept does when the
				// listener declines a new instance.
				boolean stillToRun = true;
				while (stillToRun) {
					if (serverSocket.isClosed()) {
						stillToRun = false;
					} else {
						accept(serverSocket, str);
					}
				}
			});
			t.setDaemon(true);	// This will prevent this thread of preventing the JVM from closing when the main thread exits.
			t.start();
		}
		catch (UnknownHostException e) {
			// This failure still falls through to return true, so this instance runs without a
			// listening socket.
			e.printStackTrace();
		} catch (IOException e) {
			// Port already busy, notify first instance
			if(notifyFirstInstance(randomNumberPort, str, args)) {
				// Only a confirmed reply from the first instance makes this one step aside; any
				// other outcome lets it start.
				return false;
			}
		}

		return true;
	}

	/**
	 * Seconds to wait for the first instance to answer
	 */
	private static final int TIMEOUT_SECONDS = 2;

	/**
	 * Accept incoming socket connection and fire new instance
	 * @param serverSocket 
	 * @param str 
	 */
	private static void accept(ServerSocket serverSocket, String str) {

		try (Socket socket = serverSocket.accept()) {
			// The read order must match what notifyFirstInstance writes: int token, UTF key, int
			// count, then that many UTF strings.
			DataInputStream dis = new DataInputStream(socket.getInputStream());
			DataOutputStream dos = new DataOutputStream(socket.getOutputStream());

			//	may be malicious byte stream sent by unrelated process.
			int token = dis.readInt();

			//	key in byte stream matches the key of message receiver
			if(str.equals(dis.readUTF())) { 
				// Reached only when the key matches; a sender with another key gets no reply, and
				// the connection is just closed.
				int argSize = dis.readInt();
				String[] args = new String[argSize];
				for (int i = 0; i < argSize; i++)
					args[i] = dis.readUTF();

				// 	new instance is validated, notify subscriber
				final boolean acceptConn = fireNewInstance(args);
				// A true result sends a reply derived from the received token; false closes the
				// server socket, so no further instances are accepted and the accept loop ends.
				if(acceptConn) {
					//	notify valid client that subscriber has received their instance 
					//	a new negotiation token is sent
					int validToken = token*token;
					dos.writeInt(validToken);
				} else {
					// stop listening for further instances
					serverSocket.close();
				}
			}
			dis.close();
		} catch (Exception e) {
			// Failures are logged, and the loop calls accept again unless the server socket has
			// been closed.
			e.printStackTrace();
		}
	}


	/**
	 * Client/server design pattern<br>
	 * Notify the first instance that a new instance has been run
	 * @param randomNumberPort used to negotiate with first instance
	 * @param str key encapsulated in byte stream to identify instance to first instance
	 * @param args args notifies first instance and passed to subscriber
	 * @return true if subscriber rejects the instance, false otherwise 
	 */
	private static boolean notifyFirstInstance(int randomNumberPort, String str, String[] args) {
		// Reached only after the port could not be bound; if nothing is listening, connecting
		// fails and this instance is allowed to run.
		// first instance already up and running      
		try (Socket socket = new Socket(InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }), randomNumberPort)) {
			DataOutputStream dos = new DataOutputStream(socket.getOutputStream());

			//	wait for server response			
			final FutureTask<Boolean> future  = new FutureTask<>(() -> {
				// The reply is read on a separate thread so the wait below can be bounded by
				// TIMEOUT_SECONDS.
				final InputStream is = socket.getInputStream();
				final DataInputStream dis = new DataInputStream(is);
				//	first instance returns token * token
				return  dis.readInt() == 1597619844;
			});

			//  read the response on a separate thread
			ExecutorService executor = Executors.newFixedThreadPool(1);
			// The reader is submitted before the request is written; it blocks in readInt until
			// the first instance answers or the socket closes.
			executor.execute(future);
			executor.shutdown();

			// Field order must match accept: token, key, argument count, then each argument.
			dos.writeInt(988776798);  //	token
			dos.writeUTF(str);  //	key

			dos.writeInt(args.length);

			for (String a : args) {
				dos.writeUTF(a);
			}

			//	wait for the response or timeout
			final boolean reject = future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
			if(reject) {
				// valid and rejected
				dos.close();
				//	first instance rejecting new instance
				return true;
			} else {
				// instance is not valid. Better let it run.
				dos.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			//	no valid answer from a first instance, let this instance run
			return false;
		} 
		return false;
	}



	/**
	 * Single subscriber; setting a new listener replaces the previous one.
	 */
	private static ApplicationInstanceListener subListener;

	/**
	 * Stores the subscriber
	 * @param listener Set the ApplicationInstanceListener that will be notified when a new 
	 * instance of this application is launched.
	 */
	public static void setApplicationInstanceListener(ApplicationInstanceListener listener) {
		subListener = listener;
	}

	/**
	 * Call InstanceCreationListener.newInstanceCreated()
	 * @param args arguments including object specializations
	 */
	private static boolean fireNewInstance(String[] args){
		// With no listener, every new instance counts as declined, which makes accept close the
		// server socket.
		if(subListener!=null){
			return subListener.newInstanceCreated(args);
		}
		return false;
	} 

	/**
	 * Sample application illustrating the use of this class
	 * @param args no args
	 */
	public static void main(String[] args) {
		if (!ApplicationInstanceManager.registerInstance(37503, "key", args)) {
			System.out.println("Another instance of this application is already running.  Exiting.");
			System.exit(0);
		}

		final JButton button = new JButton(new AbstractAction("No message yet") {
			public void actionPerformed(ActionEvent e) {
				System.out.println("hello");
			}
		});
		final JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(button);

		setApplicationInstanceListener(new ApplicationInstanceManager.ApplicationInstanceListener() {
			public boolean newInstanceCreated(String[] args) {
				System.out.println("New instance detected... ");
				SwingUtilities.invokeLater(() -> {
					button.setText(Arrays.toString(args));
					frame.toFront();
				});
				// Returning whether the frame is showing decides whether the new instance is told
				// to exit.
				return frame.isVisible();
			}
		});
		frame.pack();
		frame.setVisible(true);

	}

	/**
	 * When an event occurs, ApplicationInstanceListener will callback the newInstanceCreated() method.
	 */
	public static interface ApplicationInstanceListener {
		
		/**
		 * Gets the new instance
		 * @param args arguments including object specializations
		 * @return true if new instance created otherwise false
		 */
		public boolean newInstanceCreated(String[] args);

	}
}
