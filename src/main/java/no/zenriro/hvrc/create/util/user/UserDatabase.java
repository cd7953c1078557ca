/*
 * Defines the user store shared by FileUserDatabase and HttpUserDatabase. Subclasses fill two
 * lists, enabled users and disabled users, and implement the operations that change accounts,
 * while the final methods here only read those lists. Lookups compare names case-insensitively.
 * toHTML renders the enabled list as a table headed by User.LABELS, with the host as caption.
 */
package no.zenriro.hvrc.create.util.user;

import java.util.Vector;

public abstract class UserDatabase  {

	public static final int USER_DATA_ATTRIBUTES = 6;


	/**
	 * Created empty by the constructor and reloaded by each subclass's refreshUserList.
	 */
	protected Vector<User> users;
	protected Vector<User> disabledUsers;


	public UserDatabase () {
		users = new Vector<User> ();
		disabledUsers = new Vector<User> ();
	}

	//********************************************************************
	public abstract boolean refreshUserList ();

	//********************************************************************
	public abstract int createUser (String user, String fullname, String password);

	//********************************************************************
    public abstract int setFullname (String fullname, User user);

	//********************************************************************
    public abstract int setPassword (String user, String newPassword, User usr);

	//********************************************************************
    public abstract int disableUser (User user);

    /**
	 * @param username
	 * @param fullname
	 * @param password
	 * @return result code
	 */
	public abstract int enableUser(String username, String fullname, String password);

	//********************************************************************
	public abstract int setAccessRights(User changer, User requester);

	//********************************************************************
	final public boolean isDisabled(String username) {
		// Searches only the disabled list, so an unknown name also gives false; username must not
		// be null because equalsIgnoreCase is called on it.
		for (int i = 0; i < disabledUsers.size(); i++) {
			if (username.equalsIgnoreCase(disabledUsers.elementAt(i).getUsername())) {
				return true;
			}
		}
		return false;
	}  // end isDisabled

	//********************************************************************
	final public Vector<User> getUsers() {
		// Returns the live Vector, not a copy, so changes made by a caller alter the database's
		// own list.
		return users;
	}

	//********************************************************************
	final public User getUser(String user) {
		User u = null;
		// The loop does not stop at a match, so if several names match ignoring case the last one
		// wins; null when none match.
		for (int i = 0; i < users.size(); i++) {
			if (user.equalsIgnoreCase((users.elementAt(i)).getUsername())) {
				u = users.elementAt(i);
			}
		}

		return u;
	}  // end getUser


	//********************************************************************
	final public User getDisabledUser(String user) {
		User u = null;
		for (int i = 0; i < disabledUsers.size(); i++) {
			if (user.equalsIgnoreCase((disabledUsers.elementAt(i)).getUsername())) {
				u = disabledUsers.elementAt(i);
			}
		}

		return u;
	}  // end getDisabledUser


	//********************************************************************
	public abstract int getUsersLimit();

	//********************************************************************
	public abstract boolean isLoggedIn();

	//********************************************************************
	public abstract String getUsername();	

	//********************************************************************
	final public void printOut() {
		System.out.println("enabled:  " + users);
		System.out.println("disabled: " + disabledUsers);
	}


	//********************************************************************
	public abstract String getHost();

	//********************************************************************
	final public String toHTML() {

		StringBuffer result = new StringBuffer();
		result.append("<table width =\"750\">");
		result.append("<caption>");
		result.append(getHost());
		result.append("</caption>");
		result.append("<tr>");

		for (int i = 0; i < User.LABELS.length; i++) {
			result.append("<th>");
			result.append(User.LABELS[i]);
			result.append("</th>");
		}

		result.append("</tr>");

		// Only enabled users become rows; disabled users are left out of the table.
		for (int i = 0; i < users.size(); i++) {
			result.append((users.elementAt(i)).toHTML());
		}
		result.append("</table>");

		return result.toString();

	}  // end toHTML


}  // end class
