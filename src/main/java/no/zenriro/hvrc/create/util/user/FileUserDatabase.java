/*
 * Keeps a fixed, in-memory user list of two enabled accounts, admin and user, rebuilt on
 * construction and on every refresh; no server or file is read in this code. Every changing
 * operation returns the constant 2 and leaves the list untouched. The session getters report a
 * permanently logged-in local user, and a user limit of -1.
 */
package no.zenriro.hvrc.create.util.user;

import no.zenriro.hvrc.create.core.about.CREATEVersion;

public final class FileUserDatabase extends UserDatabase {

	public FileUserDatabase() {
		super();

		initDatabase();

		if (CREATEVersion.DEBUG) {
			System.out.println("FileUserDatabase initialised");
		}
	}  // end Constructor

	//***************************************************************************
	private void initDatabase() {

		// Clearing first stops repeated refreshes from duplicating the two built-in accounts;
		// admin differs from user only in having PMT off.
		users.removeAllElements();
		disabledUsers.removeAllElements();

		User aUser = new User("admin", "HVRC CREATE Administrator");
		aUser.setEnabled(true);
		aUser.setUsesUT(true);
		aUser.setUsesGT(true);
		aUser.setUsesMBT(true);
		aUser.setUsesPMT(false);

		users.add(aUser);

		aUser = new User("user", "HVRC CREATE User");
		aUser.setEnabled(true);
		aUser.setUsesUT(true);
		aUser.setUsesGT(true);
		aUser.setUsesMBT(true);
		aUser.setUsesPMT(true);
		users.add(aUser);
	}  // end initDatabase

	public boolean refreshUserList() {
		initDatabase();
		return true;
	}

	public int createUser(String username, String fullname, String password) {
		return 2;
	}

	public int setFullname(String fullname, User user) {
		return 2;
	}

	public int setPassword(String username, String password, User user) {
		return 2;
	}

	public int disableUser(User user) {
		return 2;
	}


	public int enableUser(String username, String fullname, String password) {
		return 2;
	}

	public int setAccessRights(User changer, User subject) {
		return 2;
	}

	public int getUsersLimit() {
		return -1;
	}

	public boolean isLoggedIn() {
		return true;
	}

	public String getUsername() {
		return "user";
	}

	public String getHost() {
		return "local";
	}
}  // end Class
