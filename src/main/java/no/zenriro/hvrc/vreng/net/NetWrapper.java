/*
 * Starts, joins and stops network sessions on top of one static Net shared by every instance.
 * Starting a server first decides whether to host the world file through FileNet. Only when a zip
 * file is hosted, it also announces the session on a multicast lookup server. stopOrDisconnect
 * stops the announcement and then both stops the server and disconnects, so it works whichever
 * role was active.
 */
package no.zenriro.hvrc.vreng.net;

import java.io.File;

import javax.swing.JOptionPane;

import no.zenriro.hvrc.utils.file.FileUtils;
import no.zenriro.hvrc.utils.net.lookup.LookupServer;
import no.zenriro.hvrc.utils.net.lookup.chooser.ServerInfo;
import no.zenriro.hvrc.vreng.application.Application;
import no.zenriro.hvrc.vreng.project.Project;

public class NetWrapper {

	public static final int SERVER_PORT = 12345;

	public static Net net = new Net();

	private final Application application;
	private LookupServer lookupServer;

	public NetWrapper(Application app) {
		this.application = app;		
	}

	public boolean startServer(File vrzFile, int port) {
		// Hosting is settled before the server starts, so a non-zip or null file turns off any
		// earlier file hosting.
		boolean serveZip = hostFile(vrzFile);
		if (!net.startServer(port)) {
			return false;
		}
		if (serveZip) {
			Project project = application.getWorld().getProject();
			
			// The announced name has the form "user (project path)", built from the shared user
			// name and the open project's file path.
			String name = NetworkSystem.userName + " (" + project.getProjectFilePath() + ")";
			
			ServerInfo serverInfo = new ServerInfo(port, name, "", new byte[0]);
			byte[] serialize = serverInfo.toBytes();
			
			// The lookup server is created once and then reused, with only its announced info
			// replaced on later starts.
			if (lookupServer == null) {
				lookupServer = new LookupServer("224.0.0.3", 5500, serialize);
			} else {
				lookupServer.setServerInfo(serialize);
			}
		}
		return true;
	}

	private boolean hostFile(File vrzFile) {
		// The extension check ignores case, so "ZIP" counts as well as "zip".
		boolean serveZip = vrzFile != null && "zip".equalsIgnoreCase(FileUtils.getExtension(vrzFile));
		FileNet.host(serveZip ? vrzFile : null);
		return serveZip;
	}

	public void connectToServer(String hostName, int port, Runnable clientConnector) {
		if (!net.connectToServer(hostName, port, clientConnector)) {
			JOptionPane.showMessageDialog(application.getFrame(), NetI18N.get("Failed_to_connect"), NetI18N.get("Network"), JOptionPane.INFORMATION_MESSAGE);
		}
	}

	public void stopOrDisconnect() {		
		if (lookupServer != null) {
			lookupServer.stop();
			lookupServer = null;		
		}
		net.stopServer();
		net.disconnectFromServer();
	}
}
