/*
 * A dialog that asks whether to run locally, start a server or connect to one. The three radio
 * buttons share a ButtonGroup, so exactly one can be selected, and "Run locally" starts selected.
 * The choices and the OK and Cancel buttons are public final fields, so the caller reads the
 * selection and attaches its own listeners. The layout is built once in the constructor and sized
 * with pack.
 */
package no.zenriro.hvrc.vreng.net;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.utils.swing.UIUtils;

public class NetModeChooser extends JDialog {
	public final JRadioButton
	local, 
	startServer,
	connect;

	public final JButton ok,cancel;

	public NetModeChooser(JFrame frame, boolean modal) {
		super(frame, modal);
		ButtonGroup bg = new ButtonGroup();
		local = new JRadioButton(NetI18N.get("Run_locally"));
		startServer = new JRadioButton(NetI18N.get("Start_server"));
		connect = new JRadioButton(NetI18N.get("Connect_to_server"));
		ok = new JButton(NetI18N.get("OK"));
		cancel = new JButton(NetI18N.get("Cancel"));

		ok.setName("ok");
		cancel.setName("cancel");
		
		// Passes the root pane and both buttons so that Enter and Esc can drive OK and Cancel.
		UIUtils.bindEscAndEnterToOkAndCancel(getRootPane(),ok, cancel);
		
		bg.add(local);
		bg.add(startServer);
		bg.add(connect);
		
		local.setSelected(true);


		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		local.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 0));
		startServer.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 0));
		connect.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 0));

		getContentPane().setLayout(new MigLayout("fill"));
		
		add(new JLabel(NetI18N.get("What_do_you_want_to_do")), "wrap");
		add(local,"wrap 0px");
		add(startServer,"wrap 0px");
		// The push gap after the last choice takes up any extra height, so the buttons stay at the
		// bottom.
		add(connect,"wrap 5px push");
		// MigLayout's ok and cancel tags let it put the two buttons in the platform's usual order.
		add(ok,"tag ok");
		add(cancel,"tag cancel");
		

		pack();

		// Set after pack so the dialog cannot be shrunk below the size that fits all its parts.
		setMinimumSize(getPreferredSize());
		setLocationRelativeTo(frame);
	}

	
	/**
	 * Because the dialog is modal, setVisible blocks until it is closed, and then the program
	 * exits.
	 */
	public static void main(String[] args) {
		NetModeChooser frame = new NetModeChooser(new JFrame(),true);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.setVisible(true);
		System.exit(0);
	}
}
