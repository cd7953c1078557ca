package no.zenriro.hvrc.create.usertool;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumnModel;

import no.zenriro.hvrc.create.core.application.ToolFrame;
import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.create.core.panel.HtmlPanel;
import no.zenriro.hvrc.create.core.preferences.HostChangedListener;
import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.create.usertool.ui.AddUserFrame;
import no.zenriro.hvrc.create.util.user.FileUserDatabase;
import no.zenriro.hvrc.create.util.user.HttpUserDatabase;
import no.zenriro.hvrc.create.util.user.User;
import no.zenriro.hvrc.create.util.user.UserDatabase;
import no.zenriro.hvrc.utils.preferences.HostPlatform;
import no.zenriro.hvrc.utils.table.JPrintableColorTable;
import no.zenriro.hvrc.utils.util.PrintUtilities;

/**
 * Main panel for the <i>User Tool</i>.  This panel handles the interactions with the user
 * range of menu items, and displays the status of the application.
 */
public final class MainFrame extends ToolFrame implements ListSelectionListener, HostChangedListener, UserTableModelListener {

    private UserDatabase userDatabase;
    private Vector users;
    private User activeUser;

    private Vector windows = new Vector();

    private UserTableModel userTableModel;
    private JPrintableColorTable userTable;

    private JLabel statusBar;
    private JMenuBar mainMenubar = new JMenuBar();
    private JMenu menuFile = new JMenu();
    private JMenuItem menuFileUpdate = new JMenuItem();
    private JMenuItem menuFilePageSetup = new JMenuItem();
    private JMenuItem menuFilePrint = new JMenuItem();
    private JMenuItem menuFileQuit = new JMenuItem();
    private JMenu menuEdit = new JMenu();
    private JMenuItem menuEditUndo = new JMenuItem();
    private JMenuItem menuEditCut = new JMenuItem();
    private JMenuItem menuEditCopy = new JMenuItem();
    private JMenuItem menuEditPaste = new JMenuItem();
    private JMenuItem menuEditPreferences = new JMenuItem();
    private JMenu menuUser = new JMenu();
    private JMenuItem menuUserAdd = new JMenuItem();
    private JMenuItem menuUserModify = new JMenuItem();
    private JMenuItem menuUserDelete = new JMenuItem();
    private JPopupMenu popupMenuUser = new JPopupMenu();
    private JMenuItem popupMenuUserAdd = new JMenuItem();
    private JMenuItem popupMenuUserModify = new JMenuItem();
    private JMenuItem popupMenuUserDelete = new JMenuItem();

    /**
     * Create a new <code>MainFrame</code>.
     */
    public MainFrame() {
        super(2);
        bundle = ResourceBundle.getBundle("no/zenriro/hvrc/create/usertool/usertool");
        setUserPreferences(UserPreferences.getPrefs());
        setToolSplashLoc("no/zenriro/hvrc/create/usertool/images/splash.gif");
        // The preference is read once, here. The backing database is not rebuilt later, even when
        // hostChanged runs.
        if (prefs.useLocalFilesystem())
            userDatabase = new FileUserDatabase();
        else
            userDatabase = new HttpUserDatabase();
        users = userDatabase.getUsers();
    }

    /**
     * {@inheritDoc}
     */
    protected void initComponents() {
        initMenu();
        setSize(800, 260);
        setResizable(true);
        setJMenuBar(mainMenubar);
        // The frame starts at the top-left corner of the screen. addNotify later adds the menu bar
        // height to the 260 pixels set above.
        setLocation(new Point(0, 0));
        HostPlatform.setFrameIcons(this, new String[]{"no/zenriro/hvrc/create/usertool/images/usertool16.gif",
                                                      "no/zenriro/hvrc/create/usertool/images/usertool32.gif"});
        updateWindowTitle();
        initSystemNotifications("no/zenriro/hvrc/create/usertool/images/usertool32.gif");
        //Event Listeners
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                thisWindowClosing(e);
            }
        });
        getContentPane().addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                thisWindowResizing(e);
            }
        });
        //User Table
        userTableModel = new UserTableModel(users, this, this);
        userTable = new JPrintableColorTable();
        userTable.setModel(userTableModel);
        userTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        userTable.addPopupMenu(popupMenuUser);
        userTable.setDoubleBuffered(true);
        JScrollPane userScrollPane = new JScrollPane(userTable);
        userScrollPane.setMinimumSize(new Dimension(660, 200));
        getContentPane().add(userScrollPane, BorderLayout.CENTER);
        //Status Bar
        statusBar = new JLabel(bundle.getString("Status"));
        //Mac OS X Specific
        statusBar.putClientProperty("JComponent.sizeVariant", "small");
        //Add the status bar
        statusBar.setBorder(new EmptyBorder(4, 4, 4, 4));
        statusBar.setHorizontalAlignment(SwingConstants.CENTER);
        getContentPane().add(statusBar, BorderLayout.SOUTH);
        //Event Listeners for the user table
        userTable.getSelectionModel().addListSelectionListener(this);
        TableColumnModel tableColumnModel = userTable.getColumnModel();
        tableColumnModel.getColumn(0).setMinWidth(80);
        tableColumnModel.getColumn(1).setMinWidth(180);
        int nbColumns = tableColumnModel.getColumnCount();
        // Column 0 gets a minimum of 80 pixels and column 1 gets 180. Every column from index 2 on
        // gets 110. With five columns, for example, the minimum total is 80 + 180 + 3 × 110 = 590
        // pixels.
        for (int i = 2; i < nbColumns; i++)
            tableColumnModel.getColumn(i).setMinWidth(110);
        //Reconnect and retrieve user list if connected
        if (userDatabase.isLoggedIn())
            resetGUI();
        else {
            updateStatusBar();
            if (prefs.isFirstRun()) {
                JOptionPane.showMessageDialog(this,
                    bundle.getString("Please_enter_a_valid_CREATE_host_address_in_the_Preferences_window") + "\n" +
                    bundle.getString("(access_to_the_Preferences_window_is_via_the_Edit_menu)"),
                    bundle.getString("Welcome_to_CREATE"),
                    JOptionPane.INFORMATION_MESSAGE
                );
            }
        }
        validate();
    }

    /**
     * Change in list selection has occurred.
     *
     * @param e Left-over parameter from the {@link javax.swing.event.ListSelectionListener} interface.
     */
    public void valueChanged(ListSelectionEvent e) {
        // Intermediate events fired while a selection is still being dragged are ignored. Only the
        // final selection updates the menu.
        if (e.getValueIsAdjusting())
            return;
        if (!users.isEmpty()) {
            int index = userTable.getSelectedRow();
            // A row is required before the menu can be updated. With no selection (-1) the first
            // user becomes active. The isEmpty guard keeps elementAt(0) from failing on an empty
            // list.
            activeUser = (User) users.elementAt((index == -1) ? 0 : index);
            updateUserMenu();
        }
    }

    /**
     * Initializes the menu.  Set up the menu substructure (submenus), assigns accelerators,
     * and registers listeners for each component.
     */
    private void initMenu() {
        /*Set menu substructure*/
        mainMenubar.add(menuFile);
        mainMenubar.add(menuEdit);
        mainMenubar.add(menuUser);
        mainMenubar.add(menuHelp);
        /*Set up menus*/
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);
        //File Menu
        menuFile.setRequestFocusEnabled(false);
        menuFile.setText(bundle.getString("File"));
        menuFile.add(menuFileUpdate);
        menuFile.add(new JSeparator());
        menuFile.add(menuFilePageSetup);
        menuFile.add(menuFilePrint);
        // On Mac OS X, Quit and Preferences are left out of the File and Edit menus. Their
        // accelerators are still set below, but a menu item outside any menu does not respond to
        // them.
        if (!HostPlatform.isMacOSX()) {
            menuFile.add(new JSeparator());
            menuFile.add(menuFileQuit);
        }
        menuFileUpdate.setEnabled(false);
        menuFileUpdate.setText(bundle.getString("Refresh_User_List..."));
        menuFilePageSetup.setEnabled(true);
        menuFilePageSetup.setText(bundle.getString("Page_Setup..."));
        menuFilePrint.setEnabled(true);
        menuFilePrint.setText(bundle.getString("Print..."));
        menuFileQuit.setText(bundle.getString("Exit"));
        //Edit Menu
        menuEdit.setRequestFocusEnabled(false);
        menuEdit.setText(bundle.getString("Edit"));
        menuEdit.add(menuEditUndo);
        menuEdit.add(new JSeparator());
        menuEdit.add(menuEditCut);
        menuEdit.add(menuEditCopy);
        menuEdit.add(menuEditPaste);
        if (!HostPlatform.isMacOSX()) {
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
        menuEditPreferences.setText(bundle.getString("Preferences..."));
        //User Menu
        menuUser.setRequestFocusEnabled(false);
        menuUser.setText(bundle.getString("User"));
        menuUser.add(menuUserAdd);
        menuUser.add(menuUserModify);
        menuUser.add(new JSeparator());
        menuUser.add(menuUserDelete);
        //User Popup Menu
        popupMenuUser = new JPopupMenu();
        popupMenuUser.add(popupMenuUserAdd);
        popupMenuUser.add(popupMenuUserModify);
        popupMenuUser.add(new JSeparator());
        popupMenuUser.add(popupMenuUserDelete);
        menuUserAdd.setText(bundle.getString("Add..."));
        menuUserAdd.setEnabled(false);
        menuUserModify.setText(bundle.getString("Change_Password..."));
        menuUserModify.setEnabled(false);
        menuUserDelete.setText(bundle.getString("Delete"));
        menuUserDelete.setEnabled(false);
        popupMenuUserAdd.setText(bundle.getString("Add..."));
        popupMenuUserAdd.setEnabled(false);
        popupMenuUserModify.setText(bundle.getString("Change_Password..."));
        popupMenuUserModify.setEnabled(false);
        popupMenuUserDelete.setText(bundle.getString("Delete"));
        popupMenuUserDelete.setEnabled(false);
        //Help Menu
        initCommonHelpMenu();
        /*Set up accelerators*/
        //Retrieve the default menu shortcut key mask
        int InputEventMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        //User Menu
        KeyStroke menuAdd = KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEventMask);
        //File Menu
        KeyStroke menuUpdate = KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEventMask);
        KeyStroke menuPrint = KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEventMask);
        KeyStroke menuQuit = KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEventMask);
        //Edit Menu
        KeyStroke menuUndo = KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEventMask);
        KeyStroke menuCut = KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEventMask);
        KeyStroke menuCopy = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEventMask);
        KeyStroke menuPaste = KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEventMask);
        KeyStroke menuPreferences = KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, InputEventMask);
        //Set the actual keys
        menuUserAdd.setAccelerator(menuAdd);
        menuFileUpdate.setAccelerator(menuUpdate);
        menuFilePrint.setAccelerator(menuPrint);
        menuFileQuit.setAccelerator(menuQuit);
        menuEditUndo.setAccelerator(menuUndo);
        menuEditCut.setAccelerator(menuCut);
        menuEditCopy.setAccelerator(menuCopy);
        menuEditPaste.setAccelerator(menuPaste);
        menuEditPreferences.setAccelerator(menuPreferences);
        // The help shortcut is set only off Mac OS X, the same platforms where Quit and
        // Preferences are in the menus.
        if (!HostPlatform.isMacOSX())
            menuHelpOnlineHelp.setAccelerator(HostPlatform.getHelpKey(InputEventMask));
        /*Add menu Listeners -- transfers program control back to the client to respond*/
        //File Menu
        menuFileUpdate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                reloadUserList();
            }
        });
        menuFilePageSetup.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                menuFilePageSetupActionPerformed(e);
            }
        });
        menuFilePrint.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                menuFilePrintActionPerformed(e);
            }
        });
        menuFileQuit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                menuFileQuitActionPerformed(e);
            }
        });
        //Edit Menu
        menuEditPreferences.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                menuEditPreferencesActionPerformed(e);
            }
        });
        menuEditCut.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                menuEditCutActionPerformed(e);
            }
        });
        menuEditCopy.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                menuEditCopyActionPerformed(e);
            }
        });
        menuEditPaste.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                menuEditPasteActionPerformed(e);
            }
        });
        //User Menu
        menuUserAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doCreateUser();
            }
        });
        popupMenuUserAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doCreateUser();
            }
        });
        menuUserModify.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doSetPassword();
            }
        });
        popupMenuUserModify.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doSetPassword();
            }
        });
        menuUserDelete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doDisableUser();
            }
        });
        popupMenuUserDelete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doDisableUser();
            }
        });

        // Register handlers for standard Desktop menu items (e.g. About, Quit)
        if (Desktop.isDesktopSupported())
            DesktopAdapter.registerDesktopApplication(this);
    }

    /**
     * {@inheritDoc}
     */
    // All this to resize the main panel appropriately after displaying the JMenuBar.
    public void addNotify() {
        // The frame is made taller by the menu bar's preferred height so the content keeps its
        // 260-pixel height. With a 22-pixel bar the frame becomes 800 × 282. mShown makes this
        // happen only on the first addNotify, so a repeated call does not keep growing the window.
        super.addNotify();
        if (mShown)
            return;
        // resize frame to account for menubar
        JMenuBar jMenuBar = getJMenuBar();
        if (jMenuBar != null) {
            int jMenuBarHeight = jMenuBar.getPreferredSize().height;
            Dimension dimension = getSize();
            dimension.height += jMenuBarHeight;
            setSize(dimension);
        }
        mShown = true;
    }
    private boolean mShown = false;

    /**
     * The main window has been requested for closure.
     * 
     * @param e Unused event argument.
     */
    private void thisWindowClosing(WindowEvent e) {
        doExit();
    }

    /**
     * The main window is being re-sized.
     * 
     * @param e Unused event argument.
     */
    private void thisWindowResizing(ComponentEvent e) {
    }

    /**
     * Updates the title of the main window to reflect a login change.
     */
    private void updateWindowTitle() {
        if (userDatabase.isLoggedIn()) {
            setTitle(bundle.getString("User_Tool") + ": (" + userDatabase.getUsername() + " @ " +
                userDatabase.getHost() + ")"
            );
        } else {
            setTitle(bundle.getString("User_Tool") + ": (" + bundle.getString("not_logged_in") + ")");
        }
    }

    /**
     * <b>File -&gt; Page Setup...</b> was selected.
     *
     * @param e Unused event argument.
     */
     protected void menuFilePageSetupActionPerformed(ActionEvent e) {
        PrintUtilities.pageSetup();
    }

    /**
     * <b>File -&gt; Print...</b> was selected.
     *
     * @param e Unused event argument.
     */
    protected void menuFilePrintActionPerformed(ActionEvent e) {
        printOut();
    }

    /**
     * <b>File -&gt; Exit</b> was selected.
     *
     * @param e Unused event argument.
     */
    protected void menuFileQuitActionPerformed(ActionEvent e) {
        doExit();
    }

    /**
     * Exit the application.
     */
    private void doExit() {
        // The window is hidden first so it disappears at once, before the JVM shuts down.
        setVisible(false);
        System.exit(0);
    }

    /**
     * <b>Edit -&gt; Cut</b> was selected.
     *
     * @param e Unused event argument.
     */
    protected void menuEditCutActionPerformed(ActionEvent e) {
    }

    /**
     * <b>Edit -&gt; Copy</b> was selected.
     *
     * @param e Unused event argument.
     */
    protected void menuEditCopyActionPerformed(ActionEvent e) {
    }

    /**
     * <b>Edit -&gt; Paste</b> was selected.
     *
     * @param e Unused event argument.
     */
    protected void menuEditPasteActionPerformed(ActionEvent e) {
    }

    /**
     * Obtain the latest list of users from the remote host, and update the user table.
     */
    public void reloadUserList() {
        // On failure the table is redrawn from whatever the list still holds. The table and the
        // User menu are then disabled until a later refresh succeeds.
        if (userDatabase.refreshUserList())
            validateUserList();
        else {
            showError(
                bundle.getString("An_error_occurred_while_attempting_to_retrieve_user_data"),
                bundle.getString("User_Database_Error")
            );
            userTableModel.fireTableDataChanged();
            userTable.setEnabled(false);
            menuUser.setEnabled(false);
        }
        updateStatusBar();
    }

    /**
     * After a new list of users is obtained, this enables the user menu and the user table, and enables
     * the <b>Add</b> items only while the licensed user limit has not been reached.
     */
    public void validateUserList() {
        menuUser.setEnabled(true);
        //Add button; -1 means an unlimited number of users
        if (userDatabase.getUsersLimit() == -1 || users.size() - 1 < userDatabase.getUsersLimit()) {
            menuUserAdd.setEnabled(true);
            popupMenuUserAdd.setEnabled(true);
        } else {
            menuUserAdd.setEnabled(false);
            popupMenuUserAdd.setEnabled(false);
        }
        userTable.setEnabled(true);
        // Selecting row 0 fires valueChanged, which sets activeUser and the Modify and Delete
        // items.
        if (!users.isEmpty())
            userTable.setRowSelectionInterval(0, 0);
    }

    /**
     * Update the user menu appropriate to the user's access rights.
     */
    private void updateUserMenu() {
        //Check against the Administrator account
        if (activeUser.getUsername().equals("admin")) {
            //Compare against the credential under which the user is logged in
            if (Server.getUsername().compareTo("admin") == 0) {
                menuUserModify.setEnabled(true);
                popupMenuUserModify.setEnabled(true);
            } else {
                menuUserModify.setEnabled(false);
                popupMenuUserModify.setEnabled(false);
            }
            menuUserDelete.setEnabled(false);
            popupMenuUserDelete.setEnabled(false);
        } else {
            //Compare against the user's own credentials
            if (!activeUser.getUsername().equals(userDatabase.getUsername())) {
                menuUserDelete.setEnabled(true);
                popupMenuUserDelete.setEnabled(true);
            } else {
                menuUserDelete.setEnabled(false);
                popupMenuUserDelete.setEnabled(false);
            }
            menuUserModify.setEnabled(true);
            popupMenuUserModify.setEnabled(true);
        }
    }

    /**
     * <b>User -&gt; Add...</b> was selected; open the <b>Add User</b> window.
     */
    private void doCreateUser() {
        AddUserFrame addFrame = new AddUserFrame(this);
        addFrame.setTitle(bundle.getString("User_Tool") + ": " + bundle.getString("Add_New_User"));
        addFrame.setLocationRelativeTo(this);
        addFrame.setVisible(true);
    }

    /**
     * <b>User -&gt; Set Password...</b> was selected; open the <b>Set Password</b> window.
     */
    private void doSetPassword() {
        AddUserFrame setPasswordFrame = new AddUserFrame(this, activeUser);
        setPasswordFrame.setTitle(bundle.getString("User_Tool") + ": " + bundle.getString("Set_Password_for") +
            " " + activeUser.getUsername()
        );
        setPasswordFrame.setLocationRelativeTo(this);
        setPasswordFrame.setVisible(true);
    }

    /**
     * <b>User -&gt; Delete</b> was selected; confirm whether the user meant to do that.
     */
    private void doDisableUser() {
        String warningMessage = bundle.getString("Are_you_sure_that_you_want_to_delete_user") + " " +
            activeUser.getUsername() + "?";
        String infoTitle = bundle.getString("Confirmation_Request");
        int response = JOptionPane.showOptionDialog(this,
            warningMessage, infoTitle,
            JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE, null, null, null
        );
        // OK_OPTION has the same value as YES_OPTION, so the Yes button confirms the delete. No,
        // or closing the dialog, does nothing.
        if (response == JOptionPane.OK_OPTION)
            disableUser();
    }

    /**
     * Create a new user in the database.
     *
     * @param username the username of the new user to be created
     * @param fullname the fullname of the user to be created
     * @param password the password for the new user
     */
    public void createUser(String username, String fullname, String password) {
        //Check to see if the user exists already
        if (userDatabase.getUser(username) != null) {
            showWarning(
                bundle.getString("User_already_exists") + " (" + username + ").",
                bundle.getString("Request_Denied")
            );
            return;
        }
        //Add the user
        int result = userDatabase.createUser(username, fullname, password);
        if (result == 1) {
            //Success
            userTableModel.fireTableDataChanged();
            validateUserList();
            //Find out the row number of the new username
            int rowIndex = 0;
            User user;
            for (int i = 0; i < users.size(); i++) {
                user = (User) users.elementAt(i);
                if (username.equals(user.getUsername())) {
                    rowIndex = i;
                    break;
                }
            }
            userTable.setRowSelectionInterval(rowIndex, rowIndex);
            updateUserMenu();
            updateStatusBar();
        } else if (result == 2) {
            showWarning(
                bundle.getString("New_user") + " " + username + " " +
                bundle.getString("could_not_be_added_(already_exists?)"), bundle.getString("Request_Denied")
            );
        } else {
            showError(
                bundle.getString("An_error_occurred_while_attempting_to_add_new_user") + " " + username,
                bundle.getString("Communications_Error")
            );
        }
    }

    /**
     * Update user's fullname.
     *
     * @param fullname the fullname associated with the <code>user</code>.
     * @param user the user's profile
     */
    public void updateFullname(String fullname, User user) {
        // No database call is made when the full name is unchanged.
        if (!user.getFullname().equals(fullname)) {
            //Set the fullname
            int result = userDatabase.setFullname(fullname, user);
            if (result == 1) {
                //Success
                userTableModel.fireTableDataChanged();
                // The edited user's row is reselected after the redraw, which clears the
                // selection.
                userTable.setRowSelectionInterval(users.indexOf(user), users.indexOf(user));
            } else if (result == 2) {
                showWarning(
                    bundle.getString("User") + " " + user.getUsername() + " " +
                    bundle.getString("cannot_be_modified"), bundle.getString("Request_Denied")
                );
            } else {
                showError(
                    bundle.getString("An_error_occurred_while_attempting_to_modify_user") + " " +
                    user.getUsername(), bundle.getString("Communications_Error")
                );
            }
        }
    }

    /**
     * This handles the <code>set password</code> function.
     *
     * @param oldPassword the current password
     * @param newPassword the new password to be set
     * @param user the affected user profile
     */
    public void setPassword(String oldPassword, String newPassword, User user) {
        //Set the password
        int result = userDatabase.setPassword(oldPassword, newPassword, user);
        // A successful password change needs no table refresh, because the password is not shown
        // in the table.
        if (result == 1) {
            //Success
            /*do nothing*/
        } else if (result == 2) {
            showWarning(
                bundle.getString("Password_for_user") + " " + user.getUsername() + " " +
                bundle.getString("cannot_be_modified"), bundle.getString("Request_Denied")
            );
        } else {
            showError(
                bundle.getString("An_error_occurred_while_attempting_to_set_password_for_user") + " " +
                user.getUsername(), bundle.getString("Communications_Error")
            );
        }
    }

    /**
     * Delete (disable) the <code>activeUser</code> in the database, then select the row above it
     * and update the <b>Add</b> items and the status bar.
     */
    public void disableUser() {
        // The position is read before the database call, so the deleted user's former row is known
        // afterwards.
        int rowIndex = users.indexOf(activeUser);
        int result = userDatabase.disableUser(activeUser);
        if (result == 1) {
            //Success
            userTableModel.fireTableDataChanged();
            // The row above the deleted one is selected. Deleting row 0 selects row 0 again, which
            // is the next user moved up. For example, deleting row 3 selects row 2.
            if (rowIndex == 0)
                rowIndex = 1;
            userTable.setRowSelectionInterval(rowIndex - 1, rowIndex - 1);
            // This is the same licence test as in validateUserList, repeated here because a delete
            // can bring the count back under the limit and re-enable Add.
            if (userDatabase.getUsersLimit() == -1 || users.size() - 1 < userDatabase.getUsersLimit()) {
                menuUserAdd.setEnabled(true);
                popupMenuUserAdd.setEnabled(true);
            } else {
                menuUserAdd.setEnabled(false);
                popupMenuUserAdd.setEnabled(false);
            }
            updateStatusBar();
        } else if (result == 2) {
            showWarning(
                bundle.getString("User") + " " + activeUser.getUsername() + " " +
                bundle.getString("cannot_be_deleted"), bundle.getString("Request_Denied")
            );
        } else {
            showError(
                bundle.getString("An_error_occurred_while_attempting_to_delete_user") + " " +
                activeUser.getUsername(), bundle.getString("Communications_Error")
            );
        }
    }

    /**
     * Given a <code>username</code>, <code>fullname</code> and <code>passwordHash</code>,
     * this re-enables (resurrects) the user account in the database.
     *
     * @param username the username of the user account to be enabled
     * @param fullname the full name associated with the account being enabled
     * @param passwordHash the password hash for this user
     */
    public void enableUser(String username, String fullname, String passwordHash) {
        int result = userDatabase.enableUser(username, fullname, passwordHash);
        if (result == 1) {
            //Success
            reloadUserList();
            int rowIndex = 0;
            User user;
            for (int i = 0; i < users.size(); i++) {
                user = (User) users.elementAt(i);
                if (username.equals(user.getUsername()))
                    rowIndex = i;
            }
            userTable.setRowSelectionInterval(rowIndex, rowIndex);
        } else if (result == 2) {
            showWarning(
                bundle.getString("User") + " " + username + " " + bundle.getString("cannot_be_resurrected"),
                bundle.getString("Request_Denied")
            );
        } else {
            showError(
                bundle.getString("An_error_occurred_while_attempting_to_resurrect_user") + " " +
                username, bundle.getString("Communications_Error")
            );
        }
    }

    /**
     * Update the access rights for <code>user</code>.  This will either modify the access rights for a
     * selected user, or pertain to when the user chooses to disable his or her own access to the <i>User Tool</i>.
     *
     * @param user the selected user's profile
     * @param userSetter the user whose row is selected after a successful change, or <code>null</code>
     */
    public void updateAccessRights(User user, User userSetter) {
        boolean exitIfSuccessful = false;
        //Check to see that the user isn't modifying Administrator's access
        if (userSetter == null && user.getUsername().equals("admin")) {
            //Restore Administrator's access rights to their defaults
            showWarning(
                bundle.getString("Modifying_the_Administrator's_access_rights_is_not_permitted"),
                bundle.getString("Permission_Denied")
            );
            user.setUsesUT(true);
            user.setUsesGT(true);
            user.setUsesMBT(true);
            user.setUsesPMT(false);
            userTableModel.fireTableDataChanged();
            userTable.setRowSelectionInterval(users.indexOf(user), users.indexOf(user));
            return;
        }
        //Check to see that the user realizes the consequences of his or her actions
        if (user.getUsername().equals(userDatabase.getUsername()) && !user.isUsesUT()) {
            String warningMessage = bundle.getString(
                "Are_you_sure_that_you_want_to_disable_your_access_to_this_tool"
            ) + "\n" + bundle.getString("(This_tool_will_exit_if_the_request_is_successful!)");
            String infoTitle = bundle.getString("Disable_Your_Own_Access?");
            int response = JOptionPane.showOptionDialog(this,
                warningMessage, infoTitle,
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, null, null
            );
            if (response == JOptionPane.OK_OPTION)
                exitIfSuccessful = true;
            else {
                //Restore the user's own access to this tool
                user.setUsesUT(true);
            }
        }
        // Result codes here and in the other database calls: 1 is success, 2 is a refusal, and any
        // other value is treated as a communication error.
        int result = userDatabase.setAccessRights(user, userSetter);
        if (result == 1) {
            //Success
            if (userSetter != null) {
                userTableModel.fireTableDataChanged();
                // The row of userSetter is reselected after the redraw. With a null userSetter the
                // table is not refreshed here.
                userTable.setRowSelectionInterval(users.indexOf(userSetter), users.indexOf(userSetter));
            }
            // The tool exits only after the database has accepted the self-disable, never on
            // refusal or error.
            if (exitIfSuccessful)
                doExit();
        } else if (result == 2) {
            showWarning(
                bundle.getString("Access_rights_for_user") + " " + user.getUsername() + " " +
                bundle.getString("cannot_be_modified"), bundle.getString("Request_Denied")
            );
            // The list is reloaded so the table shows what the database holds, not the rights
            // edited locally before the refusal.
            reloadUserList();
        } else {
            showError(
                bundle.getString(
                    "An_error_occurred_while_attempting_to_update_access_rights_for_user"
                ) + " " + user.getUsername(),
                bundle.getString("Communications_Error")
            );
            reloadUserList();
        }
    }

    /**
     * Check to see if the provided user name has been deleted.
     *
     * @param username the user name to check
     * @return boolean value if the provided user name has been deleted.
     */
    public boolean isDisabled(String username) {
        return userDatabase.isDisabled(username);
    }

    /**
     * Print the current user list to a printer if one is available.
     */
    private void printOut() {
        // The wait cursor is set now and the printing is deferred with invokeLater, so the cursor
        // change is painted first. The default cursor comes back at the end of run.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        javax.swing.SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                // The current status line is added as an italic paragraph after the user table in
                // the printout.
                String displayStatus =
                    "<p><i>" + getStatus() + ".</i></p>";
                HtmlPanel displayPrintPanel = new HtmlPanel(null);
                displayPrintPanel.getEditorPane().setText(userDatabase.toHTML() + displayStatus);
                //Add the JFrame to the Print statement
                JFrame printFrame = new JFrame();
                printFrame.getContentPane().add(displayPrintPanel);
                printFrame.pack();
                PrintUtilities printing = new PrintUtilities(displayPrintPanel.getEditorPane());
                printing.print();
                printFrame.getContentPane().remove(displayPrintPanel);
                printFrame.dispose();
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        });
    }

    /**
     * Register <code>frame</code> with the list of Windows currently open for this application.
     *
     * @param frame a JFrame corresponding to an open window for this application
     */
    public void addWindow(JFrame frame) {
        windows.addElement(frame);
    }

    /**
     * Un-register <code>frame</code> from list of Windows currently open for this application.
     *
     * @param frame a JFrame previously registered for this application
     */
    public void removeWindow(JFrame frame) {
        windows.removeElement(frame);
    }

    /**
     * Close all Windows opened within this <i>CREATE User Tool</i>.
     */
    public void closeWindows() {
        // Each registered frame is hidden and disposed. The Vector itself is not cleared here.
        for (int i = 0; i < windows.size(); i++) {
            JFrame frame = (JFrame) windows.elementAt(i);
            frame.setVisible(false);
            frame.dispose();
        }
    }

    /**
     * A change in login preferences has occurred; reset the main window.
     */
    public void hostChanged() {
        resetGUI();
    }

    /**
     * Reset the main window of the <i>User Tool</i> to reflect a changing in login data.
     * Retrieve the latest list of registered users if a connection to a host was successful.
     */
    private void resetGUI() {
        updateWindowTitle();
        // Child windows are closed before the list is cleared or reloaded.
        closeWindows();

        // retrieve user list if connected
        if (!userDatabase.isLoggedIn()) {
            // The Vector is cleared in place, because the table model was built on this same
            // object. Replacing the field would leave the model showing the old rows.
            users.removeAllElements();
            userTableModel.fireTableDataChanged();
            userTable.setEnabled(false);
            menuFileUpdate.setEnabled(false);
            menuUserAdd.setEnabled(false);
            menuUserModify.setEnabled(false);
            menuUserDelete.setEnabled(false);
            popupMenuUserAdd.setEnabled(false);
            popupMenuUserModify.setEnabled(false);
            popupMenuUserDelete.setEnabled(false);
            repaint();
            updateStatusBar();
        } else {
            reloadUserList();
            repaint();
            // Refresh is enabled only while logged in. The branch above disables it on logout.
            menuFileUpdate.setEnabled(true);
        }
    }

    /**
     * Update the status bar to reflect the current connection status and number of active users.
     */
    private void updateStatusBar() {
        if (!userDatabase.isLoggedIn())
            setStatus(bundle.getString("not_connected"));
        else {
            String size;
            if (userDatabase.getUsersLimit() == -1)
                size = bundle.getString("unlimited");
            else
                size = Integer.toString(userDatabase.getUsersLimit());
            // The count excludes one list entry, matching the licence check in validateUserList.
            // Java evaluates left to right, so the int subtraction happens before any string is
            // joined: a list of 4 entries with a limit of 10 reads "3 of 10 ...". Putting a string
            // before users.size() would turn the minus into a compile error.
            setStatus(
                users.size() - 1 + " " + bundle.getString("of") + " " + size + " " +
                bundle.getString("licensed_users_for") + " " + Server.getHost()
            );
        }
    }

    /**
     * Set the status message to <code>newStatus</code>.
     *
     * @param newStatus the new status message
     */
    private void setStatus(String newStatus) {
        statusBar.setText(newStatus);
    }

    /**
     * Retrieve the current status message.
     *
     * @return the String corresponding to the current status message
     */
    private String getStatus() {
        return statusBar.getText();
    }

}
