package no.zenriro.hvrc.create.serveradmin;

import java.awt.Desktop;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.ResourceBundle;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

import no.zenriro.hvrc.create.core.application.ToolFrame;
import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.create.core.net.SetPasswordDialog;
import no.zenriro.hvrc.create.core.panel.HtmlPanel;
import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.utils.preferences.HostPlatform;

/**
 * This class makes up the main window of the Server Administration Tool.
 */

public final class MainFrame extends ToolFrame {
	private JMenuBar mainMenubar = new JMenuBar();

	private JMenu menuFile = new JMenu();
	private JMenuItem menuFilePageSetup = new JMenuItem();
	private JMenuItem menuFilePrint = new JMenuItem();
	private JMenuItem menuFileQuit = new JMenuItem();

	private JMenu menuEdit = new JMenu();
	private JMenuItem menuEditUndo = new JMenuItem();
	private JMenuItem menuEditCut = new JMenuItem();
	private JMenuItem menuEditCopy = new JMenuItem();
	private JMenuItem menuEditPaste = new JMenuItem();
	private JMenuItem menuEditSetPassword = new JMenuItem();
	private JMenuItem menuEditPreferences = new JMenuItem();

	private HtmlPanel htmlpanel;

	MainFrame() {
		super(9);
		// Kept before every bundle.getString call, here and in initMenu.
		setBundle(ResourceBundle.getBundle("no/zenriro/hvrc/create/serveradmin/serveradmin"));
		setUserPreferences(UserPreferences.getPrefs());
		setToolName(bundle.getString("Server_Administration_Tool"));
		setToolSplashLoc("no/zenriro/hvrc/create/serveradmin/images/splash.gif");
	}

	/* Create the top level user interface */
	public void initComponents() {
		// Must run before setJMenuBar. It also registers this frame as the system quit handler.
		initMenu();
		setSize(800, 640);
		setResizable(true);
		setJMenuBar(mainMenubar);
		setLocation(new Point(0, 0));

		updateWindowTitle();

		// hostChanged uses htmlpanel, so it must not be called before this line has run.
		htmlpanel = new HtmlPanel(Server.getHost(), null);
		this.add(htmlpanel);

		// Register a listener for the window events. Defined below.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				thisWindowClosing(e);
			}
		});
		getContentPane().addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent evt) {
				thisWindowResizing(evt);
			}
		});
	}

	/* Create the top level menu bar */
	private void initMenu() {
		mainMenubar.add(menuFile);
		mainMenubar.add(menuEdit);
		mainMenubar.add(menuHelp);

		// This applies to every JPopupMenu created afterwards in the JVM, not only this frame's
		// menus.
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);

		menuFile.setRequestFocusEnabled(false);
		menuFile.setText(bundle.getString("File"));

		menuFile.add(menuFilePageSetup);
		menuFile.add(menuFilePrint);
		// Mac OS X manages the Quit menu in the Application menu
		if(!HostPlatform.isMacOSX()) {
			menuFile.add(new JSeparator());
			menuFile.add(menuFileQuit);
		}
		menuFilePageSetup.setEnabled(false);
		menuFilePageSetup.setText(bundle.getString("Page_Setup..."));
		menuFilePrint.setEnabled(false);
		menuFilePrint.setText(bundle.getString("Print..."));

		menuFileQuit.setText(bundle.getString("Exit"));
		menuEdit.setRequestFocusEnabled(false);

		menuEdit.setText(bundle.getString("Edit"));
		menuEdit.add(menuEditUndo);
		menuEdit.add(new JSeparator());
		menuEdit.add(menuEditCut);
		menuEdit.add(menuEditCopy);
		menuEdit.add(menuEditPaste);
		menuEdit.add(new JSeparator());
		menuEdit.add(menuEditSetPassword);
		// The Preferences item is only added on platforms other than Mac OS X.
		if(!HostPlatform.isMacOSX()) {
			menuEdit.add(new JSeparator());
			menuEdit.add(menuEditPreferences);
		}
		menuEditUndo.setEnabled(false);
		menuEditUndo.setText(bundle.getString("Undo"));
		menuEditCut.setEnabled(false);
		menuEditCut.setText(bundle.getString("Cut"));
		menuEditCopy.setEnabled(false);
		menuEditCopy.setText(bundle.getString("Copy"));
		menuEditPaste.setEnabled(false);
		menuEditPaste.setText(bundle.getString("Paste"));
		menuEditSetPassword.setText(bundle.getString("Set_Password..."));
		menuEditPreferences.setText(bundle.getString("Preferences..."));

		// Help menu items from ToolFrame.
		initCommonHelpMenu();

		// Use the menu shortcut modifier appropriate to the platform, then add
		// the key bindings to the menu items.
		int menuShortcutKeyMaskEx = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
		KeyStroke printStroke = KeyStroke.getKeyStroke(KeyEvent.VK_P, menuShortcutKeyMaskEx);
		KeyStroke exitStroke = KeyStroke.getKeyStroke(KeyEvent.VK_Q, menuShortcutKeyMaskEx);
		KeyStroke prefStroke = KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, menuShortcutKeyMaskEx);
		menuFilePrint.setAccelerator(printStroke);
		menuFileQuit.setAccelerator(exitStroke);
		menuEditPreferences.setAccelerator(prefStroke);
		if(!HostPlatform.isMacOSX()) {
			menuHelpOnlineHelp.setAccelerator(HostPlatform.getHelpKey(menuShortcutKeyMaskEx));
		}
		// Add the event handlers that depend on local methods in this class.
		menuFileQuit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				menuFileQuitActionPerformed(e);
			}
		});
		menuEditPreferences.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				menuEditPreferencesActionPerformed(e);
			}
		});
		menuEditSetPassword.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				menuEditSetPasswordActionPerformed(e);
			}
		});
		// Desktop.getDesktop throws UnsupportedOperationException where the desktop is
		// unsupported. DesktopAdapter calls it while its class loads, so this guard must come
		// before the class is first used.
		if(Desktop.isDesktopSupported()) {
			DesktopAdapter.registerDesktopApplication(this);
		}
	}

	/* Update the HTML view */
	@Override
	public void hostChanged() {
		try {
			// A host string that is not a valid absolute URI is only reported.
			htmlpanel.linkActivated(URI.create(Server.getHost()).toURL());
		}
		catch(MalformedURLException | IllegalArgumentException mue) {
			System.err.println(mue.getLocalizedMessage());
		}
	}

	/* Event handler for window closing events. */
	private void thisWindowClosing(WindowEvent e) {
		doExit();
	}

	/* Event handler for window resizing events. */
	private void thisWindowResizing(ComponentEvent e) {
	}

	/* Update the window title bar text */
	private void updateWindowTitle() {
		// This is called only from initComponents, so the title reflects the login state at
		// startup. Example: "<tool name>: (<user> @ <host>)".
		if(!Server.isLoggedIn()) {
			setTitle(bundle.getString("Server_Administration_Tool")+ ": ("+bundle.getString("not_logged_in")+")");
		}
		else {
			setTitle(bundle.getString("Server_Administration_Tool")+": ("+Server.getUsername()+" @ "+Server.getHost()+")");
		}
	}

	/* Event handler for menu item "Set Password". */
	private void menuEditSetPasswordActionPerformed(ActionEvent e) {
		// The dialog is opened only while logged in. Otherwise a warning is shown and nothing else
		// happens.
		if(Server.isLoggedIn()) {
			new SetPasswordDialog(this, prefs, true);
		}
		else {
			showWarning(bundle.getString("You_must_log_onto_a_server_before_you_can_change_your_password"), bundle.getString("Set_Password_Denied"));
		}
	}

	/* Event handler for menu item "File->Quit". */
	protected void menuFileQuitActionPerformed(ActionEvent e) {
		// DesktopAdapter also calls this with a null event, so e must stay unused.
		doExit(); // Standard exit method.
	}

	/* Quit the program. */
	private void doExit() {
		// Every exit path (menu, window close, system quit) ends here with status 0.
		setVisible(false);
		System.exit(0);
	}
}
