package no.zenriro.hvrc.utils.util;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;

//
// The following class is the authenticator used to prompt the users for their credentials.
// It overrides the getPasswordAuthentication method in Authenticator.
//
public final class GetUser extends Authenticator {
	private boolean isOK = true;

	// These will retain and use last username and returned password.
	private PasswordAuthentication pa = null;

	private String un = null;

	private String pw = null;

	// Dialog parent
	private Frame owner = null;

	private Hashtable table = new Hashtable(4);

	private PasswordAuthentication proxyPA = null;

	private int requestCount = 0;

	private static final int MAX_RETRIES = 3;

	/**
	 * Default constructor.
	 */
	public GetUser() {
		try {
			String cred = System.getProperty("hvrc.server.autologin");
			// Autologin needs the property to be exactly "true". Headless runs prompt on the
			// console. Otherwise pa stays null and the first request opens the dialog.
			if (cred != null && cred.compareTo("true") == 0) {
				un = System.getProperty("hvrc.server.user");
				pw = System.getProperty("hvrc.server.password");
				if (un != null && pw != null) {
					pa = new PasswordAuthentication(un, pw.toCharArray());
				}
			} else if (Boolean.parseBoolean(System.getProperty("java.awt.headless"))) {
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
				// Called from the constructor, outside any request, so the requesting host is null
				// and the prompt says "server".
				System.out.println(
						"Enter user name and password to access " + (getRequestingHost() == null ? "server" : getRequestingHost()));
				System.out.print("user name:");
				un = in.readLine();
				System.out.print("password:");
				pw = in.readLine();
				pa = new PasswordAuthentication(un, pw.toCharArray());
			} else {
				pa = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			un = null;
			pw = null;
			pa = null;
		}
	}

	/**
	 * Use this constructor if you already know the username and password.
	 * 
	 * @param un username
	 * @param pw password
	 */
	public GetUser(String un, String pw) {
		this.un = un;
		this.pw = pw;
		pa = new PasswordAuthentication(this.un, this.pw.toCharArray());
		try {
			System.setProperty("hvrc.server.user", this.un);
			System.setProperty("hvrc.server.password", this.pw);
		} catch (Exception e) {
			System.err.println("Authenticator: " + e);
		}
	}

	/**
	 * Set the password used for proxy.
	 * 
	 * @param proxyPA password for proxy
	 */
	public void setProxyPasswordAuthentication(PasswordAuthentication proxyPA) {
		this.proxyPA = proxyPA;
	}

	/**
	 * Called when the password is needed.
	 * 
	 * @return PasswordAuthentication
	 */
	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		RequestorType type = getRequestorType();
		// Proxy requests get the proxy credentials without counting toward retries.
		if (proxyPA != null && type == RequestorType.PROXY) {
			return proxyPA;
		}
		// Every non-proxy request counts. Past MAX_RETRIES (3) it returns null and reports
		// cancelled until resetRequestCount or resetAuthenticator.
		requestCount++;
		if (requestCount > MAX_RETRIES) {
			isOK = false;
			return null;
		}
		// Stored credentials are offered only on the first request. After resetPassword, pw is
		// null and the dialog is shown instead.
		if (un != null && pw != null && requestCount == 1) {
			pa = new PasswordAuthentication(un, pw.toCharArray());
		}
		// Being asked again within the same count means the credentials offered were rejected.
		// They are dropped so the dialog is shown.
		if (requestCount > 1 && pa != null) {
			pa = null;
			un = null;
			pw = null;
		}
		if (pa != null) {
			table.put(getRequestingHost(), new String[] { un, pw });
			return pa;
		}

		final LoginPanel loginPane = new LoginPanel();
		loginPane.setServerName(getRequestingHost());
		final JButton okButton = loginPane.getOKButton();
		JButton cancelButton = loginPane.getCancelButton();

		final JDialog jd = new JDialog(owner,
				ResourceBundle.getBundle("no/zenriro/hvrc/utils/utils").getString("Username_and_Password_Required"), true);
		jd.getContentPane().add(loginPane);
		jd.getRootPane().setDefaultButton(okButton);
		jd.setResizable(false);
		jd.pack();
		if (owner == null) { // if we have no parent frame, position the prompt on the screen
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			// 360 and 200 approximate the dialog size. Dividing the height by 3 puts it above
			// centre.
			int x = (screenSize.width - 360) / 2; // center horizontally
			int y = (screenSize.height - 200) / 3; // place it in the upper part of the screen
			jd.setLocation(new Point(x, y));
		} else { // align with parent frame position
			jd.setLocationRelativeTo(owner);
		}
		isOK = true;
		jd.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(final WindowEvent e) {
				jd.toFront();
				loginPane.requestPasswordFocus();
			}

			@Override
			public void windowClosing(final WindowEvent e) {
				isOK = false;
			}
		});

		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e1) {
				jd.setVisible(false);
			}
		});

		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e1) {
				jd.setVisible(false);
				jbcancelActionPerformed(e1);
			}
		});
		// Special binding of return key pressed to the password JPasswordField action
		loginPane.getPasswordField().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent evt) {
				jd.setVisible(false);
			}
		});

		// The dialog is modal, so this blocks until OK, Enter in the password field, Cancel or
		// closing hides it. Cancel and closing clear isOK.
		jd.setVisible(true);

		if (!isOK) {
			jd.dispose();
			return null;
		}
		// get username and password
		un = loginPane.getUsername();
		pw = loginPane.getPassword();
		jd.setVisible(false);
		jd.dispose();
		pa = new PasswordAuthentication(un, pw.toCharArray());
		// cache values
		table.put(getRequestingHost(), new String[] { un, pw });
		try {
			// These properties are what the default constructor reads back when
			// hvrc.server.autologin is "true".
			System.setProperty("hvrc.server.user", un);
			System.setProperty("hvrc.server.password", pw);
		} catch (Exception e) {
			System.err.println("Authenication: Failed to set properties: " + e);
		}
		return pa;
	}

	public String getUsername() {
		return un;
	}

	public void resetRequestCount() {
		requestCount = 0;
	}

	/**
	 * Used to check if the user has exceded the number of times it has tried to connect to a server.
	 * 
	 * @return boolean
	 */
	public boolean hasExceededRetries() {
		return requestCount > MAX_RETRIES;
	}

	/**
	 * Resets the password. Next time this is called it will pop up the frame asking for our authentication information.
	 */
	public void resetPassword() {
		setPassword(null);
		pa = null;
	}

	/**
	 * Used to pass a parent dialog to this authenticator for window placement
	 * 
	 * @param parentFrame the parent frame
	 */
	public void setOwner(Frame parentFrame) {
		owner = parentFrame;
	}

	/**
	 * Used to reset the authenticator so the login gets prompted again. Will reset all cached access credentials.
	 */
	public void resetAuthenticator() {
		pa = null;
		un = null;
		pw = null;
		requestCount = 0;
	}

	/**
	 * set password
	 * 
	 * @param pwd the password for the current user
	 */
	public void setPassword(String pwd) {
		pw = pwd;
	}

	/**
	 * Simple cache mechanism if we want to support some management of usernames and access.
	 * 
	 * @param hostname server host name
	 * 
	 * @return String[]
	 */
	public String[] getUserData(String hostname) {
		return (String[]) table.get(hostname);
	}

	/**
	 * Returns true is user cancelled the login process, and false otherwise. This method is valid after getPasswordAuthentication() has been
	 * called.
	 * 
	 * @return boolean
	 */
	public boolean isCancelled() {
		return !isOK;
	}

	private void jbcancelActionPerformed(final ActionEvent e1) {
		isOK = false;
	}
}
