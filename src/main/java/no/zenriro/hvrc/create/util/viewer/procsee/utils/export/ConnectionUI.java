/*
 * Shows a modal dialog for opening a ProcSee connection, with its four text fields prefilled from
 * the debug constants in ProcSeeSystem. Connect creates a ProcSeeConnection and a ProcSeeSystem
 * from the typed values, starts the connection and closes the dialog. Because the dialog is modal,
 * showDialog blocks until Connect or Cancel, and getProcSeeSystem should be read after it returns.
 */
package no.zenriro.hvrc.create.util.viewer.procsee.utils.export;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.create.util.viewer.procsee.ProcSeeConnection;
import no.zenriro.hvrc.create.util.viewer.procsee.ProcSeeSystem;
import no.zenriro.procsee.api.rtm.PiConnectionStateListener;

public class ConnectionUI {

	private final JDialog jDialog;
	private final JPanel jPanel;
	private final JTextField rtmName;
	private final JTextField applicationName;
	private final JTextField processClass;
	private final JTextField functionsAppName;
	
	/**
	 * Stays null if the dialog is cancelled or closed, so callers must check it after showDialog.
	 */
	private ProcSeeSystem procSeeSystem = null;

	public ConnectionUI(JFrame j, final PiConnectionStateListener listener){

		// Passing true makes the dialog modal, so setVisible in showDialog does not return until
		// dispose is called.
		jDialog = new JDialog(j, true);
		jDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		jDialog.setResizable(false);

		jPanel = new JPanel();
		jPanel.setLayout(new MigLayout("fill", "[grow]", ""));
		
		final JLabel rtmNameLabel = new JLabel("RTM Name");
		rtmName = new JTextField(ProcSeeSystem.DEBUG_RTM);
		final JLabel applicationNameLabel = new JLabel("Application Name");
		applicationName = new JTextField(ProcSeeSystem.DEBUG_APP_NAME);
		final JLabel processClassLabel = new JLabel("Process Class");
		processClass = new JTextField(ProcSeeSystem.DEBUG_PROCESS_CLASS);
		final JLabel functionsAppNameLabel = new JLabel("Functions Application Name");
		functionsAppName = new JTextField(ProcSeeSystem.DEBUG_FUNCTIONS_APP_NAME);

		
		final JButton connectButton = new JButton("Connect");
		connectButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				final String rtm = rtmName.getText();
				final String appName = applicationName.getText();
				final String pClass = processClass.getText();
				final String funcAppName = functionsAppName.getText();
				// The connection is created here, before the dialog closes.
				// procSeeSystem is set before showDialog returns.
				ProcSeeConnection conn = new ProcSeeConnection();
				// The caller's listener is added before connect is called, so it is registered for
				// any state change the connect triggers.
				conn.addConnectionStateListener(listener);
				procSeeSystem = new ProcSeeSystem();
				// Set before the connection is attached, because onConnect reaches
				// setShapesForPicture, which reads the functions application name.
				procSeeSystem.setFunctionsAppName(funcAppName);
				// The silent setter is used because setConnection would connect with the debug
				// constants instead of the typed values.
				procSeeSystem.setConnectionSilent(conn);
				conn.connect(rtm, appName, pClass);
				jDialog.dispose();
			}
		});	

		final JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				jDialog.dispose();
			}
		});
		
		// Each "wrap" ends the row, so every label shares a line with its field; the two buttons
		// share the final row.
		jPanel.add(rtmNameLabel);
		jPanel.add(rtmName, "growx, wrap");

		jPanel.add(applicationNameLabel);
		jPanel.add(applicationName, "growx, wrap");

		jPanel.add(processClassLabel);
		jPanel.add(processClass, "growx, wrap");

		jPanel.add(functionsAppNameLabel);
		jPanel.add(functionsAppName, "growx, wrap");
		
		jPanel.add(connectButton);
		jPanel.add(cancelButton);
		
		jDialog.setContentPane(jPanel);
		jDialog.pack();
	}

	/**
	 * Show the modal connection dialog.
	 */
	public void showDialog(){
		jDialog.setVisible(true);
	}

	/**
	 * Get the ProcSee system created when connecting through the UI
	 * @return ProcSeeSystem using the connection opened by the UI, or null if none was created
	 */
	public ProcSeeSystem getProcSeeSystem() {
		return procSeeSystem;
	}

}
