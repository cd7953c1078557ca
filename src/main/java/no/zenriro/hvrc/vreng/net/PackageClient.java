/*
 * Fetches one file from a PackageServer on a background thread and saves it to a temporary file.
 * The server sends the name, then the extension, then the size as an int, then the raw bytes until
 * it closes the socket. A progress monitor follows the bytes read. The listener gets the file only
 * if no IOException occurred. A size mismatch is reported but still delivers the file.
 */
package no.zenriro.hvrc.vreng.net;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;

public class PackageClient {
	
	public static void getFile(final JFrame parent, final String host, final int port, final FileListener fileListener) {
		new Thread() {
			public void run() {
				File vrzFileTemp = null;
				try (Socket socket = new Socket(host, port)) {
		
					DataInputStream in = new DataInputStream(socket.getInputStream());
		
					String vrzFileName = in.readUTF();
					
					// The server sends the extension without its dot, so the dot is added here to
					// form the temp file suffix.
					String ext = '.'+in.readUTF();
					int fileSize = in.readInt();
					
					if (vrzFileName.length()<3){
						vrzFileName = "world"; // createTempFile needs a prefix of at least three characters
					}
					
					vrzFileTemp = File.createTempFile(vrzFileName,ext);
					
					// The downloaded copy is temporary and is removed when the JVM exits.
					vrzFileTemp.deleteOnExit();
					
					// The monitor's range is 0 to the announced size, so its progress shows what
					// fraction of the expected bytes has arrived.
					ProgressMonitor progressMonitor = new ProgressMonitor(parent, NetI18N.get("Reading_file_from_server"), null, 0, fileSize);
		
					int readCount = 0;
					int totalBytesRead = 0;
					
					progressMonitor.setProgress(totalBytesRead);
					byte[] buffer = new byte[4096];
	
					try (FileOutputStream out = new FileOutputStream(vrzFileTemp)) {
						// Reading stops at end of stream, not at the announced size, so the loop
						// relies on the server closing the connection.
						while ((readCount = in.read(buffer)) != -1) {
							totalBytesRead += readCount;
							progressMonitor.setProgress(totalBytesRead);
							out.write(buffer,0,readCount);					
						}
					}
					
					if (totalBytesRead != fileSize) {
						JOptionPane.showMessageDialog(parent, MessageFormat.format(NetI18N.get("BytesReadDoNotMath"),fileSize, totalBytesRead));
					}
				
				} catch (IOException e) {
					// Clearing the file here stops the finally block from passing a partial
					// download to the listener.
					vrzFileTemp = null;
					JOptionPane.showMessageDialog(parent, NetI18N.get("FailedToCommunicate"));
				} finally {
					if (fileListener != null && vrzFileTemp != null) {
						fileListener.fileLoaded(vrzFileTemp);
					}
				}
			}
		}.start();
	}
	
	
	/**
	 * A small test window that downloads from localhost on the port typed into the text field,
	 * which starts at 21200.
	 */
	public static void showUI() {
		final JFrame frame = new JFrame();
		final JTextField port = new JTextField("21200");
		JButton btn = new JButton(new AbstractAction(NetI18N.get("Get")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					getFile(frame, "localhost", Integer.parseInt(port.getText()), new FileListener() {
						@Override
						public void fileLoaded(File vrzFileTemp) {
							vrzFileTemp.deleteOnExit();
						}
					});
				} catch (NumberFormatException nfe) {
					JOptionPane.showMessageDialog(frame, NetI18N.get("Failed_to_parse_port_number"));
				}
			}			
		});
		
		frame.add(port,BorderLayout.NORTH);
		frame.add(btn,BorderLayout.CENTER);
		
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(400,200);
		frame.setVisible(true);
	}
	


	public static interface FileListener {
		public void fileLoaded(File vrzFile);
	}
}
