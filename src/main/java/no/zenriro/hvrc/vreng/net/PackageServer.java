package no.zenriro.hvrc.vreng.net;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import no.zenriro.hvrc.utils.file.FileUtils;

/**
 * Serves one file to every client that connects, on its own accept thread started by the
 * constructor. Each connection is handled in full on that thread before the next is accepted. It
 * sends a header of name, extension and size, then the file bytes, and closes the socket. close
 * stops the loop by closing the socket and clearing it. setFile can swap the file while the server
 * runs.
 */
public class PackageServer {

	public static final int PORT = 21200;
	
	private File file;

	
	private ServerSocket serverSocket;
	
	public PackageServer(final int port) {
		new Thread() {
			public void run() {
				try {
					close();
					
					// Until this assignment the loop condition is never checked, so a close call
					// made from another thread before this line does not stop the server.
					serverSocket = new ServerSocket(port);
					
					// close() sets serverSocket to null, which ends the loop
					while (serverSocket != null && ! serverSocket.isClosed()) {
						try {
							Socket socket = serverSocket.accept();
							handleConnection(socket,file);
						} catch (Exception e) {
							System.err.println("PackageServer failed to accept connection: "+e.getMessage());
						} 
					}
					
				} catch (IOException e) {
					System.err.println("PackageServer failed to start server: "+e.getMessage());
				} 
			}
		}.start();
	}
	
	
	public synchronized void close() {
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		serverSocket = null;
	}
	
	
	
	public void setFile(File vrzFile) {
		// The size goes over the wire as an int, so longer files are refused before they can be
		// served.
		if (vrzFile.length()>Integer.MAX_VALUE) {
			throw new RuntimeException("File to large: "+vrzFile.length());
		}
		this.file = vrzFile;
	}

	
	private void handleConnection(Socket socket,File file) {
		// Closing the socket when the method ends is what tells the client the file has ended.
		try (socket) {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			
			String fileName = FileUtils.removeExt(file.getName());
			String fileExt =  FileUtils.getExtensionKeepCase(file);
			out.writeUTF(fileName); // Write file name
			out.writeUTF(fileExt); // The extension should not change
			out.writeInt((int) file.length()); // Write file size. 2**31 bytes should be enough...
			
			try (FileInputStream in = new FileInputStream(file)) {
				byte[] buffer = new byte[4096];
				
				int bytesRead;
				
				while ((bytesRead = in.read(buffer)) != -1) {
					out.write(buffer,0,bytesRead);
				}
			}
			out.flush();
		} catch (IOException e) {
			System.err.println("Error handeling connection "+e.getMessage());
		}
		
	}	
	
}
