/*
 * Backs the user list with scripts on the current server host, reached over HTTP. refreshUserList
 * downloads the whole list and splits it into enabled and disabled users. Each change operation
 * builds a script URL with URL-encoded arguments joined by '+', calls it, and only on result 1
 * updates the local copy, either by patching the User object or by reloading the full list. URL
 * and encoding failures are logged and reported as 0; host, login state, user name and limit come
 * from the shared Server state.
 */
package no.zenriro.hvrc.create.util.user;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.StringTokenizer;

import no.zenriro.hvrc.create.core.net.HttpUtils;
import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.create.core.net.URLUtils;
import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.utils.util.TextUtils;

public final class HttpUserDatabase extends UserDatabase {

	//********************************************************************
	public boolean refreshUserList() {

		boolean success = true;
		String response = null;

		// Both lists are emptied before the request, so a failed fetch leaves them empty rather
		// than stale.
		users.removeAllElements();
		disabledUsers.removeAllElements();

		String addr = Server.getHost() + "CREATEscripts/userdb/"
			+ "getUserData.pl";
		try {
			response = TextUtils.getTextContentFromURL(URLUtils.createURL(addr).openConnection());
		} catch (Exception e) {
			System.err.println("UserDatabase: Reload User List: "
				+ "Failed to establish connection to database");
			success = false;
		}

		// A null response means either the request threw or the server sent nothing; both end in
		// false with empty lists.
		if (response == null) {
			// empty response from server
			if (success) {
				success = false;
			}
		} else {
			// Records are whitespace-separated tokens: username, full name with spaces as
			// underscores, then the enabled, UT, GT, MBT and PMT flags. Integer division drops a
			// partial trailing record, e.g. 15 tokens give 2 users and the last token is never
			// read.
			StringTokenizer st = new StringTokenizer(response);
			// each user record consists of 7 tokens
			int numOfUsers = st.countTokens() / 7;

			if (numOfUsers == 0) {
				success = false;
			}

			try {
				for (int i = 0; i < numOfUsers; i++) {
					User u = new User(st.nextToken(), st.nextToken().replace('_', ' '));
					// Boolean.valueOf yields true only for the text true in any letter case; any
					// other token reads as false instead of failing.
					u.setEnabled(Boolean.valueOf(st.nextToken()));
					u.setUsesUT(Boolean.valueOf(st.nextToken()));
					u.setUsesGT(Boolean.valueOf(st.nextToken()));
					u.setUsesMBT(Boolean.valueOf(st.nextToken()));
					u.setUsesPMT(Boolean.valueOf(st.nextToken()));
					// The enabled flag decides which of the two lists receives the user.
					if (u.isEnabled()) {
						users.addElement(u);
					} else {
						disabledUsers.addElement(u);
					}
				}
			} catch (Exception e) {
				System.err.println("User Database: Reload User List: "
					+ "Response corrupt (decoding failed)");
				e.printStackTrace();
				// Any decoding error discards everything parsed so far, so callers never see a
				// half-loaded list.
				users.removeAllElements();
				disabledUsers.removeAllElements();
				success = false;
			}
		}
		return success;
	}

    /**
	 * @param username
	 * @param fullname
	 * @param password
	 * @return result code of the server script (0 on failure)
	 */
	public int createUser(String username, String fullname, String password) {
		
		int success = 1;
		// Filtering and turning spaces into underscores keeps the full name a single '+'-separated
		// argument, matching the underscore decoding in refreshUserList; user names are always
		// sent in lowercase.
		fullname = TextUtils.filterUnsupportedCharacters(fullname).replace(' ', '_');
		username = username.toLowerCase();
		try {
			URL addr = URLUtils.createURL(Server.getHost() + "CREATEscripts/userdb/"
				+ "createNewUser.pl?" + URLEncoder.encode(username, "UTF-8") + "+"
				+ URLEncoder.encode(fullname, TextUtils.getDefaultCharset()) + "+"
				+ URLEncoder.encode(password, "UTF-8"));
			success = HttpUtils.callScript(addr);
			// On result 1 the whole list is reloaded, so the new account appears with the flags
			// the server reports.
			if (success == 1) {
				refreshUserList();
			}
		} catch (MalformedURLException e1) {
			System.err.println("UserDatabase: Create User: "
				+ "Failed to establish connection to database");
			e1.printStackTrace();
			success = 0;
		} catch (UnsupportedEncodingException e2) {
			System.err.println("UserDatabase: Create User: "
				+ "Required encoding method not supported.");
			e2.printStackTrace();
			success = 0;
		}
		return success;
	}

	//********************************************************************
	public int setFullname(String newFullname, User user) {

		int success = 0;
		newFullname = TextUtils.filterUnsupportedCharacters(newFullname).replace(' ', '_');

		try {
			URL addr = URLUtils.createURL(Server.getHost() + "CREATEscripts/userdb/"
				+ "setFullName.pl?" + URLEncoder.encode(user.getUsername(), "UTF-8") + "+"
				+ URLEncoder.encode(newFullname, TextUtils.getDefaultCharset()));

			// The request is sent only when the stored full name differs from the underscored new
			// name; otherwise the initial 0 is returned without contacting the server. On result 1
			// the local object takes the name back with spaces.
			if (!user.getFullname().equals(newFullname)) {
				success = HttpUtils.callScript(addr);

				if (success == 1) {
					user.setFullname(newFullname.replace('_', ' '));
				}
			}
		} catch (MalformedURLException e1) {
			System.err.println("UserDatabase: Update Full Name: "
				+ "Malformed URL error.");
			e1.printStackTrace();
			success = 0;
		} catch (UnsupportedEncodingException e2) {
			System.err.println("UserDatabase: Update Full Name: "
				+ "Required encoding method not supported.");
			e2.printStackTrace();
			success = 0;
		}
		return success;
	}  // end setFullname

	//********************************************************************
	public int setPassword(String user, String newPassword, User usr) {

		int success = 1;

		// only the admin may change the admin password
		if (user.equals("admin")) {
			// Returns 2 before any request when the target is admin and the logged-in user is
			// someone else; the comparison is case-sensitive.
			if ((user.compareTo(Server.getUsername()) != 0)) {
				return 2;
			}
		}
		try {
			URL addr = URLUtils.createURL(Server.getHost() + "CREATEscripts/userdb/"
				+ "setPassword.pl?" + URLEncoder.encode(user, "UTF-8"));

			// the new password goes in the request body, where no address log keeps it
			success = HttpUtils.scriptResult(HttpUtils.transferString(addr, "text=" + URLEncoder.encode(newPassword, "UTF8")));

			// if current prefs match user credentials change them accordingly ...
			if (success == 1 && user.compareTo(Server.getUsername()) == 0) {
				// Set proxy authenticator password
				UserPreferences prefs = UserPreferences.getPrefs();
				// When the changed password belongs to the logged-in user, the authenticator, the
				// stored preference and the preferences file are all updated before disconnecting,
				// so the saved credentials match the server.
				prefs.getAuthenticator().setPassword(newPassword);
				prefs.setProperty("create.server.password", newPassword);
				prefs.savePreferencesFile();
				Server.disconnect();
			}
		} catch (MalformedURLException e1) {
			System.err.println("UserDatabase: Set Password: " + e1);
			e1.printStackTrace();
			success = 0;
		} catch (UnsupportedEncodingException e2) {
			System.err.println("UserDatabase: Set Password: "
				+ "Required encoding method not supported.");
			e2.printStackTrace();
			success = 0;
		}
		return success;

	}  // end setPassword


	//********************************************************************
	public int disableUser(User user) {

		int success = 1;

		URL addr;
		try {
			// The URL is built before any request, so an encoding or URL failure returns 0 with no
			// server call.
			String addrStr = Server.getHost() + "CREATEscripts/userdb/"
				+ "disableUser.pl?" + URLEncoder.encode(user.getUsername(), "UTF-8");
			addr = URLUtils.createURL(addrStr);
		} catch (MalformedURLException e0) {
			System.err.println("UserDatabase: Disable User: " + e0);
			e0.printStackTrace();
			return 0;
		} catch (UnsupportedEncodingException e1) {
			System.err.println("UserDatabase: Disable User: " + e1);
			e1.printStackTrace();
			return 0;
		}

		success = HttpUtils.callScript(addr);

		if (success == 1) {
			user.setEnabled(false);
			// Vector.remove matches by equals, which User does not override, so only the same
			// object held in users is taken out; the user is added to disabledUsers either way.
			users.remove(user);
			disabledUsers.add(user);
		}
		return success;
	}  // end disableUser


    /**
	 * @param user
	 * @param fullname
	 * @param password
	 * @return result code of the server script (0 on failure)
	 */
	public int enableUser(String user, String fullname, String password) {
		// Enabling goes through the same creation script and, on result 1, the same full reload.
		return this.createUser(user, fullname, password);
	}  // end enableUser


	//********************************************************************
	public int setAccessRights(User changer, User requester) {

		int success = 1;

		URL addr;
		try {
			// Sends the changer's name followed by getRights, e.g. admin+true+true+true+false for
			// UT, GT and MBT on and PMT off.
			String addrStr = Server.getHost() + "CREATEscripts/userdb/"
				+ "adminRights.pl?"
				+ URLEncoder.encode(changer.getUsername(), "UTF-8") + "+" + changer.getRights();
			addr = URLUtils.createURL(addrStr);
		} catch (MalformedURLException e0) {
			System.err.println("UserDatabase: Update Access Rights: " + e0);
			e0.printStackTrace();
			return 0;
		} catch (UnsupportedEncodingException e1) {
			System.err.println("UserDatabase: Update Access Rights: " + e1);
			e1.printStackTrace();
			return 0;
		}

		success = HttpUtils.callScript(addr);

		// On result 1 the requester object, when one is given, takes the changer's four flags so
		// the local copy matches what was sent.
		if (success == 1 && requester != null) {
			requester.copyRights(changer);
		}
		return success;

	}  // end setAccessRights


	public int getUsersLimit() {
		return Server.getUsersLimit();
	}

	public boolean isLoggedIn() {
		return Server.isLoggedIn();
	}

	public String getUsername() {
		return Server.getUsername();
	}

	public String getHost() {
		return Server.getHost();
	}

}  // end Class
