/*
 * A Swing panel for choosing which server users belong to the current project and which member is
 * its project manager. initUsers fills the users vector with every enabled, non-admin server user.
 * loadProjectUsers copies stored roles and membership onto those entries, and rebuildTables splits
 * users into sysUsers (available) and prjUsers (members) and refills the manager combo box. The
 * button handlers only flip membership flags and then call rebuildTables, while save writes the
 * prjUsers entries back through ProjectDatabase. Every path that reads users needs initUsers to
 * have run first, and each edit or successful save updates the hasUnsavedChanges flag.
 */
package no.zenriro.hvrc.create.pmtool.users;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.create.pmtool.PMPanel;
import no.zenriro.hvrc.create.util.project.ProjectDatabase;
import no.zenriro.hvrc.create.util.project.ProjectUser;
import no.zenriro.hvrc.create.util.user.FileUserDatabase;
import no.zenriro.hvrc.create.util.user.HttpUserDatabase;
import no.zenriro.hvrc.create.util.user.User;
import no.zenriro.hvrc.create.util.user.UserDatabase;
import no.zenriro.hvrc.utils.table.JPrintableColorTable;

/**
 * Overrides the PMPanel hooks clear, save, newProject, loadProject and closeWindows, so it is
 * driven by the surrounding project tool rather than called directly.
 */
public class UserPanel extends PMPanel {

	// Variables declaration
	private JButton addAllUsers;
	private JButton addUser;
    private JPanel controlsPane;
    private JComboBox pmUserComboBox;
    private JLabel pmUserLabel;
    private JLabel prjUserLabel;
    private JScrollPane prjUsersScrollPane;
    private JButton removeAllUsers;
    private JButton removeUser;
    private JLabel sysUsersLabel;
    private JScrollPane sysUsersScrollPane;
    // End of variables declaration

	ServerUserTableModel sysUserTableModel;
	ProjectUserTableModel prjUserTableModel;
    JTable sysUserTable;
    JPrintableColorTable prjUserTable;

    /**
     * The master list that sysUsers and prjUsers are split from. The same UserTableItem objects
     * appear in both, so a flag set through a table row is also seen here, and Vector.indexOf
     * finds the items by identity because UserTableItem does not override equals.
     */
    Vector<UserTableItem> users = new Vector<UserTableItem>();
	Vector<UserTableItem> sysUsers = new Vector<UserTableItem>(); //available users
	Vector<UserTableItem> prjUsers = new Vector<UserTableItem>(); //current project users
    
	/**
	 * Set by initUsers to the logged-in user and by rebuildTables to the member flagged as
	 * manager. save compares the combo box selection against it to detect a change of manager.
	 */
	ProjectUser currentPM = null;

	private UserDatabase userdb = null;
	
	/**
	 * Creates new form UserPanel.
	 */
	@SuppressFBWarnings(value="SE_BAD_FIELD_STORE", justification="No plans to serialise.")
	public UserPanel() {
		// The backend is chosen once per panel from the preference, so changing the preference
		// later does not affect an existing panel.
		if (UserPreferences.getPrefs().useLocalFilesystem())
			userdb = new FileUserDatabase();
		else
			userdb = new HttpUserDatabase();
		
		// initComponents must run first because initTables places the tables into the scroll panes
		// created there.
		initComponents();
		initTables();
	}	
	
	@Override
	public void clear() {
		// Disables every control and empties the three vectors and the combo box. The change
		// events then make both tables show zero rows.
		this.addUser.setEnabled(false);
		this.removeUser.setEnabled(false);
		this.addAllUsers.setEnabled(false);
		this.removeAllUsers.setEnabled(false);
		this.pmUserComboBox.setEnabled(false);
		this.users.removeAllElements();
		this.sysUsers.removeAllElements();
		this.prjUsers.removeAllElements();
		this.pmUserComboBox.removeAllItems();
		this.prjUserTableModel.fireTableDataChanged();
		this.sysUserTableModel.fireTableDataChanged();
	}

	/** 
	 * Constructs Graphical User Interface components within the panel.
	 */
	private void initComponents() {
		java.awt.GridBagConstraints gridBagConstraints;

		controlsPane = new JPanel();
		addUser = new JButton();
		removeUser = new JButton();
		addAllUsers = new JButton();
		removeAllUsers = new JButton();
		sysUsersScrollPane = new JScrollPane();
		prjUsersScrollPane = new JScrollPane();
		prjUserLabel = new JLabel();
		sysUsersLabel = new JLabel();
		pmUserLabel = new JLabel();
		pmUserComboBox = new JComboBox();

		// The panel is laid out with a GridBagLayout: column 0 holds the available list, column 1
		// the buttons, and columns 2 and 3 the project list. Row 0 holds the manager label and
		// combo box, row 1 the list labels, and row 2 the tables.
		setMinimumSize(new java.awt.Dimension(600, 480));
		
		// All visible text comes from this bundle, and getString throws MissingResourceException
		// if a key is absent.
		ResourceBundle bundle = ResourceBundle.getBundle("no/zenriro/hvrc/create/pmtool/pmtool");
		setName(bundle.getString("User")); 
		setOpaque(false);
		setPreferredSize(new java.awt.Dimension(700, 480));
		setLayout(new java.awt.GridBagLayout());

		controlsPane.setMinimumSize(new java.awt.Dimension(80, 300));
		controlsPane.setOpaque(false);
		controlsPane.setPreferredSize(new java.awt.Dimension(80, 300));

		addUser.setText(">");
		addUser.setToolTipText(bundle.getString("Add_user_to_the_project")); 
		// The buttons start disabled. initUsers enables them only after it has found user data on
		// the server.
		addUser.setEnabled(false);
		addUser.setOpaque(false);
		addUser.setPreferredSize(new java.awt.Dimension(76, 30));
		addUser.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				addUserActionPerformed(evt);
			}
		});
		controlsPane.add(addUser);

		removeUser.setText("<");
		removeUser.setToolTipText(bundle.getString("Remove_user_from_the_project")); 
		removeUser.setEnabled(false);
		removeUser.setOpaque(false);
		removeUser.setPreferredSize(new java.awt.Dimension(76, 30));
		removeUser.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				removeUserActionPerformed(evt);
			}
		});
		controlsPane.add(removeUser);

		addAllUsers.setText(">>");
		addAllUsers.setToolTipText(bundle.getString("Add_all_users_to_the_project")); 
		addAllUsers.setEnabled(false);
		addAllUsers.setOpaque(false);
		addAllUsers.setPreferredSize(new java.awt.Dimension(76, 30));
		addAllUsers.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				addAllUsersActionPerformed(evt);
			}
		});
		controlsPane.add(addAllUsers);

		removeAllUsers.setText("<<");
		removeAllUsers.setToolTipText(bundle.getString("Remove_all_users_from_the_project")); 
		removeAllUsers.setEnabled(false);
		removeAllUsers.setOpaque(false);
		removeAllUsers.setPreferredSize(new java.awt.Dimension(76, 30));
		removeAllUsers.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				removeAllUsersActionPerformed(evt);
			}
		});
		controlsPane.add(removeAllUsers);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 5);
		add(controlsPane, gridBagConstraints);

		sysUsersScrollPane.setDoubleBuffered(true);
		sysUsersScrollPane.setMinimumSize(new java.awt.Dimension(180, 400));
		sysUsersScrollPane.setPreferredSize(new java.awt.Dimension(180, 400));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		add(sysUsersScrollPane, gridBagConstraints);

		prjUsersScrollPane.setDoubleBuffered(true);
		prjUsersScrollPane.setMinimumSize(new java.awt.Dimension(400, 400));
		prjUsersScrollPane.setPreferredSize(new java.awt.Dimension(400, 400));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 2;
		add(prjUsersScrollPane, gridBagConstraints);

		prjUserLabel.setText(bundle.getString("Project_Users:")); 
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		add(prjUserLabel, gridBagConstraints);

		sysUsersLabel.setText(bundle.getString("Available_Users:")); 
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.ipady = 2;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		add(sysUsersLabel, gridBagConstraints);

		pmUserLabel.setLabelFor(pmUserComboBox);
		pmUserLabel.setText(bundle.getString("Project_Manager:")); 
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 0, 8, 0);
		add(pmUserLabel, gridBagConstraints);

		// The combo box stays disabled until rebuildTables finds at least one member with project
		// manager rights.
		pmUserComboBox.setToolTipText(bundle.getString("pm_tooltip") + ":"); 
		pmUserComboBox.setEnabled(false);
		pmUserComboBox.setMinimumSize(new java.awt.Dimension(200, 27));
		pmUserComboBox.setOpaque(false);
		pmUserComboBox.setPreferredSize(new java.awt.Dimension(200, 27));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 0, 8, 0);
		add(pmUserComboBox, gridBagConstraints);

	}

	/**
	 * Clears the member flag on every project member except the manager, who stays. For example,
	 * with members [A (manager), B, C], B and C move to the available list and their new rows
	 * there are selected. If the manager is the only member, the manager's row is reselected
	 * instead.
	 */
	private void removeAllUsersActionPerformed(java.awt.event.ActionEvent evt) {
		UserTableItem PM = null;
		Vector<UserTableItem> rmUsers = new Vector<UserTableItem>();
		UserTableItem rmuser;
		int index = 0;

		for (int i = 0; i < prjUsers.size(); i++) {
			rmuser = prjUsers.elementAt(i);
			if (rmuser != null) {
				if (!rmuser.getProjectUser().isProjectManager()) {
					rmuser.getProjectUser().setProjectMember(false);
					rmUsers.addElement(rmuser);
				}
				else
					PM = rmuser;
			}
		}
		
		// The rebuild clears both selections, so reselection must follow it.
		hasUnsavedChanges = true;
		
		rebuildTables();
		
		// Each moved item is still enabled and not admin, so indexOf finds its new row in
		// sysUsers. A one-row interval then adds it to the selection.
		for (int i = 0; i < rmUsers.size(); i++) {
			index = sysUsers.indexOf(rmUsers.elementAt(i));
			sysUserTable.addRowSelectionInterval(index, index);
		}
		
		if (rmUsers.isEmpty() && PM != null) {
			index = prjUsers.indexOf(PM);
			prjUserTable.addRowSelectionInterval(index, index);
		}
	}

	/**
	 * Marks every available user as a member, rebuilds, then selects all of them in the project
	 * table.
	 */
	private void addAllUsersActionPerformed(java.awt.event.ActionEvent evt) {
		Vector<UserTableItem> addUsers = new Vector<UserTableItem>();
		UserTableItem adduser;
		int index = 0;
		
		for (int i = 0; i < sysUsers.size(); i++) {
			adduser = sysUsers.elementAt(i);
			if (adduser != null) {
				adduser.getProjectUser().setProjectMember(true);
				addUsers.addElement(adduser);
			}
		}
		
		hasUnsavedChanges = true;
		
		rebuildTables();
		
		for (int i = 0; i < addUsers.size(); i++) {
			index = prjUsers.indexOf(addUsers.elementAt(i));
			prjUserTable.addRowSelectionInterval(index, index);
		}
	}

	/**
	 * Builds both tables with multi-row selection and fixes the column sizes. It needs the scroll
	 * panes from initComponents.
	 */
	private void initTables() {
		JPanel sysUsersPane, prjUsersPane;

		sysUsersPane = new JPanel();
		prjUsersPane = new JPanel();

		sysUserTableModel = new ServerUserTableModel(sysUsers);
		sysUserTable = new JTable();
		sysUserTable.setModel(sysUserTableModel);
		sysUserTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		sysUserTable.setRowHeight(18);
		sysUserTable.setDoubleBuffered(true);
		// Container.add returns its argument, so the viewport receives the table itself. Since a
		// component has only one parent, this moves the table out of the temporary panel.
		sysUsersScrollPane.getViewport().add(sysUsersPane.add(sysUserTable));

		prjUserTableModel = new ProjectUserTableModel(prjUsers);
		prjUserTable = new JPrintableColorTable();
		prjUserTable.setModel(prjUserTableModel);
		prjUserTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		prjUserTable.setRowHeight(18);
		prjUserTable.setDoubleBuffered(true);
		prjUsersScrollPane.getViewport().add(prjUsersPane.add(prjUserTable));

		// Set column properties of prjUserTable
		TableColumnModel columnModel = prjUserTable.getColumnModel();
		// Following UserTableItem's column layout, column 0 is the name column and is bounded
		// between 180 and 280 pixels. The two flag columns after it cannot be resized.
		TableColumn tableColumn = columnModel.getColumn(0);
		tableColumn.setPreferredWidth(260);
		tableColumn.setMinWidth(180);
		tableColumn.setMaxWidth(280);
		tableColumn = columnModel.getColumn(1);
		tableColumn.setResizable(false);
		tableColumn = columnModel.getColumn(2);
		tableColumn.setResizable(false);

		// Set column property of sysUserTable: Disable resizing of the column.
		tableColumn = sysUserTable.getColumnModel().getColumn(0);
		tableColumn.setResizable(false);
	}

	/** 
	 * Initialise UserTableItems.
	 */
	private void initUsers() {
		// Rebuilds users from the server list, wrapping each entry in a fresh ProjectUser with no
		// project roles yet.
		Vector<User> serverUsers = null;
		ProjectUser user = null;
		
		/*
		 * Users is an array of all enabled system users on the server.
		 * Except the admin user.
		 */
		users.removeAllElements();
	
		// getUsers is consulted only when the refresh succeeds. Otherwise serverUsers stays null
		// and the error branch below runs.
		if (userdb.refreshUserList())
			serverUsers = userdb.getUsers();

		// At least two server users are required. A list with a single entry is reported the same
		// way as no data at all.
		if (serverUsers != null && serverUsers.size() > 1){

			for (int i = 0; i < serverUsers.size(); i++) {
				user = new ProjectUser(serverUsers.elementAt(i));
				// We do not allow users to be administrators in the Create Project Management System.
				// Only enabled users shall be displayed in the program.
				if (!user.getUsername().equals("admin") && user.isEnabled())
					users.addElement(new UserTableItem(user));
				// The initial Project Manager is the logged in user
				// as a string for initial comparison.
				if (user.getUsername().equals(Server.getUsername())) {
					// The logged-in user gets manager, designer and reviewer roles. rebuildTables
					// treats a manager as a member, so a new project starts with that user in the
					// project list and selected in the combo box.
					user.setProjectManager(true);
					user.setDesigner(true);
					user.setReviewer(true);
					currentPM = user;
				}
			}

			// invokeLater posts the button enabling to the Swing event dispatch thread.
			SwingUtilities.invokeLater(new Runnable() {
				
				public void run() {
					addUser.setEnabled(true);
					removeUser.setEnabled(true);
					addAllUsers.setEnabled(true);
					removeAllUsers.setEnabled(true);
				}
				
			});
		}
		else {
			// When no usable data is found, the buttons stay disabled and users stays empty.
			showError(ResourceBundle.getBundle("no/zenriro/hvrc/create/pmtool/pmtool").getString("No_user_data_was_found_on_this_server"), ResourceBundle.getBundle("no/zenriro/hvrc/create/pmtool/pmtool").getString("User_Database_Error")); 
		}
	}
	
	/** 
	 * Returns the username of the selected Project Manager.
     * @return an object containing the username of the 
     * selected project manager.
	 */
	public final String getSelectedProjectManager() {
		// rebuildTables adds only ProjectUser objects to the combo box, so the cast holds. The
		// result is null when nothing is selected, for example while the box is empty.
		ProjectUser PM = (ProjectUser)pmUserComboBox.getSelectedItem();
		if (PM != null)
			return PM.getUsername();
		return null;
	}

	/** 
	 * Inserts/removes users from lists and sets checkboxes accordingly.
	 */
	private void rebuildTables() {

		// count is the number of members with project manager rights, which are the combo box
		// entries. PMIndex is the combo index of the member flagged as manager. For example,
		// members [A, B (manager), C] where only A and B have rights give combo [A, B], count 2
		// and PMIndex 1.
		int count = 0;
		int PMIndex = -1;
		ProjectUser user;

		// Selections are cleared before the vectors change because the old row indexes would no
		// longer match. Callers reselect rows afterwards.
		prjUserTable.clearSelection();
		sysUserTable.clearSelection();
		prjUsers.removeAllElements();
		sysUsers.removeAllElements();
		pmUserComboBox.removeAllItems();

		for (int i = 0; i < users.size(); i++) {
			user = users.elementAt(i).getProjectUser();

			// The manager flag alone counts as membership, which is how the logged-in user from
			// initUsers reaches the project list.
			if (user.isProjectMember() || user.isProjectManager()) {

				// users.elementAt elements are only added to prjUsers if
				// the user is a "selected" project member
				prjUsers.add(users.elementAt(i));
				if (user.hasProjectManagerRights()) {
					count++;
					pmUserComboBox.addItem(user);
					if (user.isProjectManager()) {
						PMIndex = (count - 1);
						currentPM = user;
					}
				}
			} else if (!user.getUsername().equals("admin"))
				if (user.isEnabled())
					sysUsers.add(users.elementAt(i));
		}

		prjUserTableModel.fireTableDataChanged();
		sysUserTableModel.fireTableDataChanged();

		// If candidates exist but none is flagged manager, PMIndex stays -1, and
		// setSelectedIndex(-1) leaves nothing selected. getSelectedProjectManager then returns
		// null.
		if (count > 0) {
			pmUserComboBox.setSelectedIndex(PMIndex);
			pmUserComboBox.setEnabled(true);
		} else {
			pmUserComboBox.setEnabled(false);
			// With no candidates, currentPM is cleared, so save treats any later selection as a
			// new manager.
			currentPM = null;
		}
	}

	/** 
	 * Load the associated project users that have not been deleted 
	 * from the server.
	 */
	@SuppressWarnings("unchecked")
	private void loadProjectUsers()
	{
		/*
		 * Prjusers is an array of all users associated with the current project.
		 */
		ArrayList<ProjectUser> prjUsers = ProjectDatabase.getInstance().getProjectUsers(
				ProjectDatabase.getInstance().getCurrentProject(), userdb);

		// The local prjUsers list shadows the field, so this method never touches the table
		// vector. It only sets flags on the matching entries in users, which rebuildTables later
		// reads.
		if (prjUsers != null && !prjUsers.isEmpty()) {

			String username = null;
			boolean deleted = true;

			for (int i = 0; i < prjUsers.size(); i++) {
				// The properties are for the selected user in the compare.
				// The compare is between User (system) and ProjectUser (project).
				ProjectUser prjUser = prjUsers.get(i);
				username = prjUser.getUsername();

				// Entries are matched by exact username. A stored user with no match among the
				// enabled, non-admin server users triggers the warning below.
				for (int k = 0; k < users.size(); k++) {
					// The properties are for the selected user in the compare.
					ProjectUser user = (users.elementAt(k)).getProjectUser();
					if (username.equals(user.getUsername())) {
						deleted = false;
						// users.elementAt properties are set from prjUsers
						user.setDesigner(prjUser.isDesigner());
						user.setReviewer(prjUser.isReviewer());
						user.setProjectManager(prjUser.isProjectManager());
						// Stored roles overwrite the ones initUsers gave the logged-in user
						// whenever that user is among the stored project users.
						user.setProjectMember(true);
					}
				}
				
				// Project user is deleted or does not exist on the server.
				if (deleted)
					showWarning(ResourceBundle.getBundle("no/zenriro/hvrc/create/pmtool/pmtool").getString("User") +
							" " + username + " " +
							ResourceBundle.getBundle("no/zenriro/hvrc/create/pmtool/pmtool").getString("has_been_disabled_or_removed_by_the_Administrator"), 
			                ResourceBundle.getBundle("no/zenriro/hvrc/create/pmtool/pmtool").getString("Project_User_No_Longer_Available")); 
				
				// Reset for the next stored user, since the flag is cleared by any match.
				deleted = true;
			}
		}
		else {
			// A null or empty project list shows an error and leaves all flags as initUsers set
			// them.
			showError(ResourceBundle.getBundle("no/zenriro/hvrc/create/pmtool/pmtool").getString("No_project_user_data_was_found_on_the_server"), 
					ResourceBundle.getBundle("no/zenriro/hvrc/create/pmtool/pmtool").getString("Project_User_Database_Error")); 
		}
	}
	
	/**
	 * Stores the project users in the database.
	 */
	@Override
	public void save() {

		// Before storing, if the combo selection differs from currentPM's username (ignoring
		// case), the old manager loses the flag and the selected user gains it. For example,
		// currentPM "alice" with "Bob" selected revokes alice and flags Bob. The ProjectUser
		// objects sent are the same ones the tables show, in project table order.
		int result = 0;

		// There was a new PM chosen
		if (getSelectedProjectManager() != null) 
			if (currentPM == null || getSelectedProjectManager().compareToIgnoreCase(currentPM.getUsername()) != 0) {
				// current PM's project manager privileges are revoked
				if (currentPM != null)
					currentPM.setProjectManager(false);
				// the chosen PM gets project manager privileges
				((ProjectUser)pmUserComboBox.getSelectedItem()).setProjectManager(true);
			}

		ArrayList<ProjectUser> users = new ArrayList<ProjectUser>();
		for (int i = 0; i < prjUsers.size(); i++)
			users.add(prjUsers.elementAt(i).getProjectUser());
		
		result = ProjectDatabase.getInstance().setProjectUsers(
				ProjectDatabase.getInstance().getCurrentProject(), users);
		
		// Result 1 means stored, 2 means the server-side update failed, and any other value means
		// the project database could not be reached.
		switch (result) {
		case 1: 
	          	break;
		case 2: 
			showError(ResourceBundle.getBundle("no/zenriro/hvrc/create/pmtool/pmtool").getString("Failed_to_save_user_data")+ 
					" " + ResourceBundle.getBundle("no/zenriro/hvrc/create/pmtool/pmtool").getString("(database_update_failed_on_server)"), 
				   ResourceBundle.getBundle("no/zenriro/hvrc/create/pmtool/pmtool").getString("Project_Database_Update_Error")); 
          	break;
		default: 
			showError(ResourceBundle.getBundle("no/zenriro/hvrc/create/pmtool/pmtool").getString("Failed_to_save_user_data") + 
			" " + ResourceBundle.getBundle("no/zenriro/hvrc/create/pmtool/pmtool").getString("(failed_to_locate_project_server_database)"), 
 		   ResourceBundle.getBundle("no/zenriro/hvrc/create/pmtool/pmtool").getString("Project_Server_Communications_Error")); 
	          break;
		}
		
		// Only a successful store clears the unsaved flag, so a failed save leaves the changes
		// marked for another attempt.
		if (result == 1)
			hasUnsavedChanges = false;
	}

	/**
	 * Clears previous project data from the user panel and
	 * constructs the work space for a new project.
	 */
	@Override
	public void newProject() {
		// No stored users are loaded here, so the new project's only member is the logged-in user
		// made manager by initUsers.
		initUsers();
		
		// The rebuild runs later on the event dispatch thread, after this method has already
		// cleared the unsaved flag.
		SwingUtilities.invokeLater(new Runnable() {
			
			public void run() {
				rebuildTables();
			}
			
		});
		hasUnsavedChanges = false;
	}

	/**
	 * Clears previous project data from the user panel and
	 * constructs the work space for an old project.
	 */
	@Override
	public void loadProject(final boolean suspended) {
		// The order matters: users must exist before stored roles are copied onto them, and the
		// rebuild must read the copied flags.
		initUsers();
		loadProjectUsers();
		
		SwingUtilities.invokeLater(new Runnable() {
			
			public void run() {
				
				rebuildTables();		
			}
			
		});

		hasUnsavedChanges = false;
	}

	/**
	 * Moves the selected project rows back to the available list. Each selected manager row is
	 * refused with its own warning and stays in the project.
	 */
	private void removeUserActionPerformed(java.awt.event.ActionEvent evt) {
		Vector<UserTableItem> rmUsers = new Vector<UserTableItem>();
		UserTableItem PM = null;
		UserTableItem rmuser;
		int[] rows = prjUserTable.getSelectedRows();
		int index = 0;

		for (int i = 0; i < rows.length; i++) {
			// The model's single-argument getValueAt returns the row's item, which is cast back to
			// UserTableItem.
			rmuser = (UserTableItem)prjUserTableModel.getValueAt(rows[i]);
			if (rmuser != null) {
				if (!rmuser.getProjectUser().isProjectManager()) {
					rmuser.getProjectUser().setProjectMember(false);
					rmUsers.addElement(rmuser);
				}
				else {
					showWarning(ResourceBundle.getBundle("no/zenriro/hvrc/create/pmtool/pmtool").getString("You_cannot_remove_the_project_manager_from_the_project"), 
							ResourceBundle.getBundle("no/zenriro/hvrc/create/pmtool/pmtool").getString("Action_Denied")); 
					PM = rmuser;
				}
			}
		}

		hasUnsavedChanges = true;

		rebuildTables();

		for (int i = 0; i < rmUsers.size(); i++) {
			index = sysUsers.indexOf(rmUsers.elementAt(i));
			sysUserTable.addRowSelectionInterval(index, index);
		}

		// When only the manager was selected, it is reselected so the selection does not just
		// disappear.
		if (rmUsers.isEmpty() && PM != null) {
			index = prjUsers.indexOf(PM);
			prjUserTable.addRowSelectionInterval(index, index);
		}
	}

	/**
	 * Marks each selected available user as a member, rebuilds, then selects those users at their
	 * new rows in the project table.
	 */
	private void addUserActionPerformed(java.awt.event.ActionEvent evt) {
		int[] rows = sysUserTable.getSelectedRows();
		Vector<UserTableItem> addUsers = new Vector<UserTableItem>();
		UserTableItem adduser;
		int index;

		for (int i = 0; i < rows.length; i++) {
			adduser = (UserTableItem)sysUserTableModel.getValueAt(rows[i]);
			if (adduser != null) {
				adduser.getProjectUser().setProjectMember(true);
				addUsers.addElement(adduser);
			}
		}

		hasUnsavedChanges = true;

		rebuildTables();

		for (int i = 0; i < addUsers.size(); i++) {
			index = prjUsers.indexOf(addUsers.elementAt(i));
			prjUserTable.addRowSelectionInterval(index, index);
		}
	}
	
	

	/**
	 * No action needed on exit.
	 */
	@Override
	public void closeWindows() {}

}
