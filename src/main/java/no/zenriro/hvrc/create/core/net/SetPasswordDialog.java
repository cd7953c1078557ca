/*
 * Shows a modal form that lets the signed-in user pick a new password, checks it locally, and
 * sends it to a server script. The constructor builds the widgets, adds a right-click menu that
 * offers a generated password, fills in the read-only user name from Server and shows the dialog,
 * blocking until one of the close paths runs. Pressing OK runs the checks in order and stops at
 * the first failure with an error box, leaving the form open. Once every check passes, it sends
 * the request, reacts to the reply code and closes. Cancel, the window close box and Escape all
 * close through doClose with RET_CANCEL, which getReturnStatus reports afterwards.
 */
package no.zenriro.hvrc.create.core.net;

import java.awt.Frame;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.utils.crypto.PasswordGenerator;
import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.utils.util.TextUtils;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Dialog used to change the current user's password on the server.
 */
public class SetPasswordDialog extends JDialog implements ClipboardOwner {
	private JButton cancelButton;
	private JPasswordField confirmPassword;
	private JPanel inputPanel;
	private JButton okButton;
	private JPasswordField password;
	private JLabel password1Field;
	private JLabel password2Field;
	private JTextField username;
	private JLabel usernameField;
	
	/**
	 * Generated once when the dialog is built, with 8 passed as the length argument; the tooltip,
	 * the use item and the copy item all offer this same value for the life of the dialog.
	 */
	private String pwSuggestion = PasswordGenerator.generatePassword(8);
	
	/**
	 * Values that doClose stores in returnStatus and getReturnStatus reads back; the status starts
	 * at RET_CANCEL, so a dialog closed without pressing OK reports cancel.
	 */
	public static final int RET_CANCEL = 0;
	public static final int RET_OK = 1;

	private int returnStatus = RET_CANCEL;

	
	/**
	 * Creates new form SetPasswordDialog.
	 * @param parent JFrame
	 * @param prefs Current user prefrences not used here 
	 * @param modal boolean
	 */
	public SetPasswordDialog(Frame parent, UserPreferences prefs, boolean modal) {
		// initComponents later calls setModal(true), so the dialog ends up modal whatever value
		// modal carries here.
		super(parent, modal);

		initComponents();
		// Must follow initComponents, because the popup listener is attached to the username and
		// password fields that initComponents creates.
		initPopupMenu();
		if (CREATEVersion.DEBUG) System.out.println("SetPasswordDialog: Ignoring Preferences being passed");
		// The field is disabled and not editable, so this only shows which account is affected;
		// okButtonActionPerformed reads the name again from Server rather than from this field.
		username.setText(Server.getUsername());
		// Enter in any field now triggers okButton, which runs the same checks as a click.
		getRootPane().setDefaultButton(okButton);
		setLocationRelativeTo(parent);
		// Because the dialog is modal, this call does not return until doClose hides it, so a
		// caller can read getReturnStatus as soon as the constructor returns.
		setVisible(true);
	}

	/**
	 * RET_OK means the checks passed and the request was attempted, not that the server accepted
	 * it.
	 */
	public int getReturnStatus() {
		return returnStatus;
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents()
	{//GEN-BEGIN:initComponents
		inputPanel = new JPanel();
		password1Field = new JLabel();
		password = new JPasswordField();
		password2Field = new JLabel();
		confirmPassword = new JPasswordField();
		usernameField = new JLabel();
		username = new JTextField();
		okButton = new JButton();
		cancelButton = new JButton();

		// The window listener below also routes a title-bar close through closeDialog, so
		// returnStatus is set to RET_CANCEL.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		// All visible strings come from this bundle, so each key used here and in the handlers
		// must exist in it, or getString throws MissingResourceException.
		ResourceBundle resource = ResourceBundle.getBundle(
				"no/zenriro/hvrc/create/core/core");
		setTitle(resource.getString("Change_Password"));
		setModal(true);
		setResizable(false);
		addWindowListener(new java.awt.event.WindowAdapter() 
		{
			@Override
			public void windowClosing(
					java.awt.event.WindowEvent evt)
			{
				closeDialog(evt);
			}
		});

		inputPanel.setMaximumSize(
				new java.awt.Dimension(420, 350));
		inputPanel.setMinimumSize(
				new java.awt.Dimension(260, 140));
		inputPanel.setPreferredSize(
				new java.awt.Dimension(380, 160));
		// 4 is SwingConstants.RIGHT, so each label's text sits against the field to its right.
		password1Field.setHorizontalAlignment(4);
		password1Field.setLabelFor(password);
		password1Field.setText(resource.getString("Password:")); // NOI18N

		// Shows the generated suggestion only as a hint; it is not put into the field until the
		// popup item is used.
		password.setToolTipText("e.g. "+pwSuggestion);
		password.setAutoscrolls(false);
		password.setMinimumSize(
				new java.awt.Dimension(100, 22));
		password.setPreferredSize(
				new java.awt.Dimension(100, 22));
		password2Field.setHorizontalAlignment(4);
		password2Field.setLabelFor(confirmPassword);
		password2Field.setText(resource.getString("Confirm_Password:")); // NOI18N

		confirmPassword.setAutoscrolls(false);
		confirmPassword.setMinimumSize(
				new java.awt.Dimension(100, 22));
		confirmPassword.setPreferredSize(
				new java.awt.Dimension(100, 22));
		usernameField.setHorizontalAlignment(4);
		usernameField.setLabelFor(username);
		usernameField.setText(resource.getString("User_Name:")); // NOI18N

		username.setEditable(false);
		username.setAutoscrolls(false);
		username.setEnabled(false);
		username.setMinimumSize(
				new java.awt.Dimension(100, 22));
		username.setPreferredSize(
				new java.awt.Dimension(100, 22));

		okButton.setText(resource.getString("OK")); // NOI18N

		okButton.setMinimumSize(
				new java.awt.Dimension(75, 20));
		okButton.addActionListener(new java.awt.event.ActionListener() 
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				okButtonActionPerformed(evt);
			}
		});

		cancelButton.setText(resource.getString("Cancel")); // NOI18N

		cancelButton.setMinimumSize(
				new java.awt.Dimension(75, 20));
		cancelButton.addActionListener(new java.awt.event.ActionListener() 
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				cancelButtonActionPerformed(evt);
			}
		});

		GroupLayout inputPanelLayout = new GroupLayout(
				inputPanel);
		inputPanel.setLayout(inputPanelLayout);
		// Labels form one right-aligned column and the three fields another, with the OK and
		// Cancel pair right-aligned beneath; 32767 is Short.MAX_VALUE, which lets labels and
		// fields stretch with the panel.
		inputPanelLayout.setHorizontalGroup(inputPanelLayout
				.createParallelGroup(GroupLayout.LEADING)
				.add(inputPanelLayout.createSequentialGroup()
						.addContainerGap()
						.add(inputPanelLayout
								.createParallelGroup(GroupLayout.LEADING)
								.add(inputPanelLayout
										.createSequentialGroup()
										.add(inputPanelLayout
												.createParallelGroup(GroupLayout.TRAILING)
												.add(GroupLayout.LEADING, password1Field, GroupLayout.DEFAULT_SIZE, 141,
														32767)
												.add(GroupLayout.LEADING, password2Field, GroupLayout.DEFAULT_SIZE,
														GroupLayout.DEFAULT_SIZE, 32767)
												.add(usernameField, GroupLayout.DEFAULT_SIZE, 141,
														32767))
										.addPreferredGap(LayoutStyle.RELATED)
										.add(inputPanelLayout
												.createParallelGroup(GroupLayout.LEADING)
												.add(username, GroupLayout.DEFAULT_SIZE, 168, 32767)
												.add(password, GroupLayout.DEFAULT_SIZE, 168, 32767)
												.add(confirmPassword, GroupLayout.DEFAULT_SIZE, 168,
														32767)))
								.add(GroupLayout.TRAILING, inputPanelLayout
										.createSequentialGroup().add(okButton, GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(LayoutStyle.RELATED).add(cancelButton,
												GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)))
						.add(21, 21, 21)));
		// Rows run from top to bottom as user name, password and confirm, then a fixed 32-pixel
		// gap before the buttons; each label shares a baseline with its 28-pixel-high field.
		inputPanelLayout
		.setVerticalGroup(inputPanelLayout.createParallelGroup(GroupLayout.LEADING)
				.add(GroupLayout.TRAILING, inputPanelLayout
						.createSequentialGroup().addContainerGap(34, 32767)
						.add(inputPanelLayout
								.createParallelGroup(GroupLayout.BASELINE).add(usernameField)
								.add(username, GroupLayout.PREFERRED_SIZE, 28,
										GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.RELATED).add(inputPanelLayout
								.createParallelGroup(GroupLayout.BASELINE).add(password1Field)
								.add(password, GroupLayout.PREFERRED_SIZE, 28,
										GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.RELATED).add(inputPanelLayout
								.createParallelGroup(GroupLayout.BASELINE).add(password2Field)
								.add(confirmPassword, GroupLayout.PREFERRED_SIZE, 28,
										GroupLayout.PREFERRED_SIZE))
						.add(32, 32, 32).add(inputPanelLayout
								.createParallelGroup(GroupLayout.TRAILING).add(okButton,
										GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.add(cancelButton, GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addContainerGap()));

		// The content pane holds only inputPanel, fixed at 197 pixels high and free to widen from
		// 360.
		GroupLayout layout = new GroupLayout(
				getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(
				GroupLayout.TRAILING, inputPanel, GroupLayout.DEFAULT_SIZE, 360,
				32767));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(
				inputPanel, GroupLayout.PREFERRED_SIZE, 197, GroupLayout.PREFERRED_SIZE));
		// Sizes the dialog from these preferred sizes before the constructor centres it on the
		// parent.
		pack();
	}//GEN-END:initComponents

	/**
	 * A failing check shows a message and returns, so the dialog stays open for another try; only
	 * input that passes every check reaches the request and the final doClose.
	 */
	private void okButtonActionPerformed(java.awt.event.ActionEvent evt)
	{//GEN-FIRST:event_okButtonActionPerformed
		// Check for empty password field.

		String pass = new String(password.getPassword());
		String pass2 = new String(confirmPassword.getPassword());

		// Comparing to the empty string while ignoring case is the same as an emptiness test, so
		// either field left blank stops here.
		if(  pass.equalsIgnoreCase("") || pass2.equalsIgnoreCase("")  )
		{
			JOptionPane.showMessageDialog(
					this,
					ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("All_fields_in_this_form_must_be_filled_in.")+"\n"
					+ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Please_enter_data_and_try_again."),
					ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Missing_data_Error"),
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Check that the passwords are same

		if(  pass.equals(pass2) == false)
		{
			JOptionPane.showMessageDialog(
					this,
					ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("The_passwords_supplied_are_not_the_same.")+"\n"
					+ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Please_enter_passwords_again"),
					ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Password_Error"),
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Check that password quality is good
		if( pass.indexOf(' ') != -1 )
		{
			// Since pass and pass2 are now known to be equal, the remaining checks look only at
			// pass. A space anywhere fails, so "abc 12345" is rejected here even though it is long
			// enough.
			JOptionPane.showMessageDialog(
					this,
					ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("The_passwords_supplied_may_not_contain_space.")+"\n"
					+ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Please_enter_passwords_again"),
					ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Password_Format_Error"),
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Length counts chars, so "abc1234" (7) fails and "abc12345" (8) passes on to the quality
		// test.
		if( pass.length()<8)
		{

			JOptionPane.showMessageDialog(
					this,
					ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Please_use_at_least_eight_characters.")+"\n"
					+ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Please_enter_passwords_again"),
					ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Password_Format_Error"),
					JOptionPane.ERROR_MESSAGE);

			return;
		}

		// The last content rule is left to TextUtils; its message tells the user to use only
		// English letters and numbers.
		boolean result = TextUtils.checkPasswordQuality(pass);

		if(result == false)
		{
			JOptionPane.showMessageDialog(
					this,
					ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Please_use_only_english_letters_and_numbers.")+"\n"
					+ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Please_enter_passwords_again"),
					ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Password_Format_Error"),
					JOptionPane.ERROR_MESSAGE);

			return;
		}

		// Now password is of good quality, it won't have any characters
		// that are invalid in URL's using the UTF-8 encoding.  We still
		// encode it just in case there is something unrecognized.

		int r = 0;
		// r stays 0 if an exception skips the request, which sends the switch to its default
		// branch; urlError then tells that branch whether a message was already shown.
		boolean urlError = false;

		try
		{

			// Ok, we are passed the preliminary tests.  Now we need
			// to send all this data to the server.
			String urlspec = Server.getHost();
			// The script path is appended to the host as it stands, and the user name becomes the
			// whole query string.
			urlspec += "CREATEscripts/userdb/setPassword.pl?";
			urlspec += Server.getUsername();
			// "UTF8" is an accepted alias of UTF-8; an unknown name would throw
			// UnsupportedEncodingException, which is caught below.
			String encPass = URLEncoder.encode(pass,"UTF8");

			// The switch below treats a scriptResult of 1 as success, 2 as a refusal and any other
			// value as a failure.
			URL u = URI.create(urlspec).toURL();

			// the new password goes in the request body, where no address log keeps it
			r = HttpUtils.scriptResult(HttpUtils.transferString(u, "text="+encPass));
		}
		catch(MalformedURLException murle)
		{
			murle.printStackTrace();
			// Set so that the default branch below does not show a second error box for the same
			// failure.
			urlError = true;

			JOptionPane.showMessageDialog(
					this,
					ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("An_error_occurred_while_attempting_to_change_password"),
					ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Invalid_Server_Address_Error"),
					JOptionPane.ERROR_MESSAGE);
		}
		catch (UnsupportedEncodingException e)
		{
			// No message box is shown here and urlError stays false, so the user sees the
			// communications error from the default branch.
			System.err.println("SetPasswordDialog: okButtonActionPerformed(): Unsupported encoding.");
			e.printStackTrace();
		}

		switch( r )
		{
		// On success the new password is recorded in three places: the authenticator, the
		// create.server.password property and, through savePreferencesFile, the preferences file
		// on disk. Server.disconnect is called after that.
		case 1:
			// Success, record that password has changed in prefs
			UserPreferences preferences = UserPreferences.getPrefs();
			preferences.getAuthenticator().setPassword(pass);
			preferences.setProperty(
					"create.server.password",pass);
			preferences.savePreferencesFile();
			Server.disconnect();
			break;
		// Reply 2 shows a warning rather than an error and still closes the dialog.
		case 2:
			// Password changing is restricated
			JOptionPane.showMessageDialog(
					this,
					ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Permission_to_change_password_has_been_denied"),
					ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Request_Denied"),
					JOptionPane.WARNING_MESSAGE);
			break;
		// Covers reply codes other than 1 and 2, as well as the r of 0 left by a caught exception.
		default:
			// Some other HTTP error has occurred
			if( urlError == false )
			{
				JOptionPane.showMessageDialog(
						this,
						ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("An_error_occurred_while_attempting_to_change_password"),
						ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Communications_Error"),
						JOptionPane.ERROR_MESSAGE);
			}
			break;
		}

		// Reached after every reply code and after a caught exception, so RET_OK here only means
		// the request was attempted.
		doClose(RET_OK);
	}//GEN-LAST:event_okButtonActionPerformed

	private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt)
	{//GEN-FIRST:event_cancelButtonActionPerformed
		doClose(RET_CANCEL);
	}//GEN-LAST:event_cancelButtonActionPerformed

	/**
	 * Called from the window listener when the title-bar close box is used; this counts as a
	 * cancel.
	 */
	private void closeDialog(java.awt.event.WindowEvent evt)
	{//GEN-FIRST:event_closeDialog

		doClose(RET_CANCEL);
	}//GEN-LAST:event_closeDialog

	/**
	 * Single exit for every way of closing: OK, Cancel, the close box and Escape. returnStatus is
	 * set before hiding, because hiding a modal dialog lets the blocked setVisible call in the
	 * constructor return.
	 */
	private void doClose(int retStatus)
	{
		returnStatus = retStatus;
		setVisible(false);
		// After dispose the object can still be read, so getReturnStatus keeps working.
		dispose();
	}

	/**
	 * JDialog asks for its root pane during construction, so the Escape binding is installed
	 * before the widgets exist; its action only runs later, when Escape is pressed.
	 */
	@Override
	protected JRootPane createRootPane()
	{
		// WHEN_IN_FOCUSED_WINDOW makes Escape cancel whichever component in the dialog has focus.
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		JRootPane rootPane = new JRootPane();
		rootPane.registerKeyboardAction(
				new ActionListener()
				{
					public void actionPerformed(java.awt.event.ActionEvent actionEvent)
					{
						doClose(RET_CANCEL);
					}
				},
				stroke,
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		return rootPane;
	}

	/**
	 * Called by the clipboard when some other content replaces the text that copy placed there; it
	 * only logs, and only when DEBUG is on.
	 */
	public void lostOwnership(Clipboard clipboard, Transferable contents)
	{
		if (CREATEVersion.DEBUG) System.out.println("AddUserFrame: lost clipboard ownership ("
				+ clipboard.getName()+", "
				+ Arrays.toString(contents.getTransferDataFlavors())
				+ ")");
	}

	private void copy()
	{
		// Passing this as the owner is what makes lostOwnership get called later.
		getToolkit().getSystemClipboard().setContents(
				new StringSelection(pwSuggestion), this);
	}

	/**
	 * One popup serves the dialog background and all three fields. Its two items either fill both
	 * password fields with pwSuggestion or copy it to the system clipboard.
	 */
	private void initPopupMenu()
	{
		JPopupMenu popup = new JPopupMenu();
		JMenuItem menuItem = new JMenuItem(
				ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Use_Generated_Password"));
		JMenuItem menuItemCopy = new JMenuItem(
				ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Copy_Generated_Password"));
		popup.add(menuItem);
		popup.add(new JSeparator());
		popup.add(menuItemCopy);

		// Both press and release are checked, because platforms differ on which of them reports
		// isPopupTrigger.
		MouseAdapter popupTrigger = new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				maybeShowPopup(e);
			}

			public void mousePressed(MouseEvent e) {
				maybeShowPopup(e);
			}

			private void maybeShowPopup(MouseEvent e) {
				if (e.isPopupTrigger()) {
					popup.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		};

		this.addMouseListener(popupTrigger);
		username.addMouseListener(popupTrigger);
		password.addMouseListener(popupTrigger);
		confirmPassword.addMouseListener(popupTrigger);
		menuItem.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// Both fields get the same text, so the suggestion passes the match check; it
				// still goes through every other check when OK is pressed.
				password.setText(pwSuggestion);
				confirmPassword.setText(pwSuggestion);
			}
		});
		menuItemCopy.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e)
					{
						copy();
					}
				});
	}
}
