/*
 * Builds a fixed-size Swing login form: a server-name banner over a background image, a prompt,
 * user-name and password fields, and Cancel and OK buttons. All texts come from a resource bundle.
 * The panel only lays out and exposes its parts. A caller such as GetUser attaches listeners to
 * the buttons and the password field returned by the getters, shows the panel in a modal dialog,
 * and reads getUsername and getPassword once the dialog is hidden. The user-name field starts
 * filled with the user.name system property, so usually only the password needs typing.
 */
package no.zenriro.hvrc.utils.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import no.zenriro.hvrc.utils.preferences.HostPlatform;

/**
 * The form used to prompt users for their login information.
 */
public final class LoginPanel extends javax.swing.JPanel {
	private JButton cancelButton;
	private JPanel entryPane;
	private JPanel buttonPanel;
	private JLabel jlp;
	private JLabel jlu;
	private JButton okButton;
	private JPasswordField password;
	private JLabel promptlabel;
	/**
	 * Banner text, replaced by setServerName and drawn over the image in servernamePic.
	 */
	private JLabel servername;
	/**
	 * Holds only the background image and shares the banner's grid cell.
	 */
	private JLabel servernamePic;
	private JTextField username;

	public LoginPanel() {
		initComponents();
	}

	/**
	 * The outer grid has a single column: row 0 holds the banner label and image in the same cell,
	 * row 1 the prompt, and row 2 entryPane. Inside entryPane, the labels sit right-aligned in
	 * column 0, the fields fill column 1, and the button row sits in column 1 of row 2.
	 */
	private void initComponents() {
		promptlabel = new JLabel();
		entryPane = new JPanel();
		jlu = new JLabel();
		username = new JTextField();
		jlp = new JLabel();
		password = new JPasswordField();
		buttonPanel = new JPanel();
		cancelButton = new JButton();
		okButton = new JButton();
		servername = new JLabel();
		servernamePic = new JLabel();

		setBorder(BorderFactory.createEmptyBorder(8, 0, 4, 0));
		// Minimum and preferred sizes are equal, so a dialog packed around this panel comes out
		// 360 by 208.
		setMinimumSize(new Dimension(360, 208));
		setPreferredSize(new Dimension(360, 208));
		setLayout(new GridBagLayout());

		// The bundle is looked up on every construction. A missing key throws
		// MissingResourceException out of the constructor.
		ResourceBundle bundle = ResourceBundle.getBundle("no/zenriro/hvrc/utils/utils");
		promptlabel.setText(bundle.getString("Enter_user_name_to_access_server:"));
		promptlabel.setFocusable(false);
		promptlabel.setRequestFocusEnabled(false);
		promptlabel.setVerifyInputWhenFocusTarget(false);
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(8, 8, 8, 0);
		add(promptlabel, gridBagConstraints);
		entryPane.setBorder(BorderFactory.createEmptyBorder(4, 24, 0, 12));
		entryPane.setFocusable(false);
		entryPane.setMinimumSize(new Dimension(360, 122));
		entryPane.setPreferredSize(new Dimension(360, 122));
		entryPane.setRequestFocusEnabled(false);
		entryPane.setVerifyInputWhenFocusTarget(false);
		entryPane.setLayout(new GridBagLayout());

		jlu.setLabelFor(username);
		jlu.setText(bundle.getString("User_Name:"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(0, 0, 4, 0);
		entryPane.add(jlu, gridBagConstraints);

		// Prefilling the user name is why GetUser moves focus to the password field when the
		// dialog opens.
		username.setText(System.getProperty("user.name"));
		username.setMinimumSize(new Dimension(250, 25));
		username.setPreferredSize(new Dimension(250, 28));
		username.setSelectionColor(new Color(255, 225, 169));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 4, 4, 0);
		entryPane.add(username, gridBagConstraints);

		jlp.setLabelFor(password);
		jlp.setText(bundle.getString("Password:"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(4, 0, 4, 0);
		entryPane.add(jlp, gridBagConstraints);

		password.setMinimumSize(new Dimension(250, 25));
		password.setPreferredSize(new Dimension(250, 28));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(4, 4, 4, 0);
		entryPane.add(password, gridBagConstraints);

		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

		// FlowLayout.RIGHT with Cancel added first puts OK at the right edge.
		cancelButton.setText(bundle.getString("Cancel"));
		buttonPanel.add(cancelButton);

		okButton.setText(bundle.getString("OK"));
		buttonPanel.add(okButton);

		gridBagConstraints = new GridBagConstraints();
		// Placing the button row in column 1 lines it up under the fields, with EAST anchoring it
		// to the right.
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(12, 0, 8, 0);
		entryPane.add(buttonPanel, gridBagConstraints);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		add(entryPane, gridBagConstraints);

		// White text keeps the banner readable over the image. The background color has no visible
		// effect, since a JLabel is not opaque by default.
		servername.setBackground(new Color(255, 255, 255));
		servername.setForeground(new Color(255, 255, 255));
		servername.setHorizontalAlignment(SwingConstants.LEFT);
		servername.setText("Server");
		servername.setFocusable(false);
		servername.setHorizontalTextPosition(SwingConstants.CENTER);
		servername.setMaximumSize(new Dimension(360, 60));
		servername.setMinimumSize(new Dimension(360, 60));
		servername.setPreferredSize(new Dimension(360, 60));
		servername.setRequestFocusEnabled(false);
		servername.setVerifyInputWhenFocusTarget(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		// Added before servernamePic in the same cell, so it has the lower index. Swing paints
		// lower-index children last, which keeps the text above the image.
		add(servername, gridBagConstraints);

		servernamePic.setBackground(new Color(255, 255, 255));
		servernamePic.setForeground(new Color(255, 255, 255));
		servernamePic.setHorizontalAlignment(SwingConstants.CENTER);
		// Chooses the dark or light background image according to HostPlatform.isDarkLookAndFeel.
		servernamePic.setIcon(HostPlatform.isDarkLookAndFeel()
				? new ImageIcon(getClass().getResource("/no/zenriro/hvrc/utils/util/images/login-background-dark.gif"))
				: new ImageIcon(getClass().getResource("/no/zenriro/hvrc/utils/util/images/login-background.gif")));
		servernamePic.setFocusable(false);
		servernamePic.setRequestFocusEnabled(false);
		servernamePic.setVerifyInputWhenFocusTarget(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		add(servernamePic, gridBagConstraints);
	}

		protected String getUsername() {
			return username.getText();
		}
	
		protected String getPassword() {
			// JPasswordField returns a char array, which is turned into a String for callers.
			return String.valueOf(password.getPassword());
		}
	
		protected void requestPasswordFocus() {
			password.requestFocus();
		}
	
		protected JButton getOKButton() {
			return okButton;
		}
	
		protected JButton getCancelButton() {
			return cancelButton;
		}
	
		protected JPasswordField getPasswordField() {
			return password;
		}
	
		/**
		 * The leading space indents the text from the banner's left edge. Each call sets the
		 * current font to 24 points, and a null name shows as " null".
		 */
		protected void setServerName(String name) {
			this.servername.setText(" " + name);
			servername.setFont(servername.getFont().deriveFont(24f));
		}
}
