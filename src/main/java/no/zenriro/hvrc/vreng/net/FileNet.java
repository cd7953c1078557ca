/*
 * Keeps at most one PackageServer on a fixed port to hand out one file, and lets clients fetch it
 * from that same port.
 */
package no.zenriro.hvrc.vreng.net;

import java.io.File;

import javax.swing.JFrame;

public class FileNet {
	private static final int PORT = 58300;
	
	
	private static PackageServer server;

	/**
	 * A non-null file starts the server on first use or swaps the file it serves; null closes the
	 * server and forgets it.
	 */
	public static synchronized void host(File f) {
		if (f != null) {
			if (server == null)
				server = new PackageServer(PORT);
			server.setFile(f);
		} else {
			if (server != null)
				server.close();
			server = null;
		}
	}	
	
	
	public static void download(JFrame parent, String host, PackageClient.FileListener listener) {
		PackageClient.getFile(parent,host, PORT, listener);
	}
		
}
