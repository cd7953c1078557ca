/*
 * Command-line tool that logs in to the configured server, loads the HTTP-backed user list, then
 * either prints help with a status summary or runs one command taken from the arguments. login
 * must succeed and init must run before status or processArgs, since both read the list held in
 * db. Command results are printed as the database's numeric codes. The exit code is 1 only for a
 * denied login, a rejected id or password, or an unknown command.
 */
package no.zenriro.hvrc.create.util.user;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.utils.util.TextUtils;

public class HttpUserDatabaseCLI {

	private static UserPreferences prefs;
	private UserDatabase db;

	private boolean login() {

		prefs = UserPreferences.getPrefs();

		prefs.initAuthenticator();

		// The login check uses the host from Server and the authenticator just set up from the
		// saved preferences.
		return (Server.loginCheck(Server.getHost(),
			"CREATEscripts",
			2));
	}

	private void init() {
		db = new HttpUserDatabase();
		db.refreshUserList();
	}

	private void status() {
		System.out.println("Database Status:");
		System.out.print("* Users: ");
		for (int i = 0; i < db.getUsers().size(); i++) {
			if (i > 0) {
				System.out.print(", ");
			}
			System.out.print((db.getUsers().elementAt(i)).getFullname());
		}
		System.out.println("");
		// Only enabled users are counted against the limit, and a limit of -1 prints as unlimited.
		System.out.println("* Licensed Users: "
			+ db.getUsers().size()
			+ " of "
			+ ((db.getUsersLimit() == -1) ? "unlimited" : String.valueOf(db.getUsersLimit()))
			+ " users");
	}

	private int processArgs(String[] args) {
		String opt0 = "";
		String opt1 = "";
		String opt2 = "";
		String opt3 = "";
		String opt4 = "";

		int retcode = 0;
		// Only the first five arguments are kept, and each extra one prints its own warning.
		// Missing ones stay empty strings, so a short command passes blanks rather than failing.
		for (int i = 0; i < args.length; i++) {
			switch (i) {
				case 0:
					opt0 = args[0];
					break;
				case 1:
					opt1 = args[1];
					break;
				case 2:
					opt2 = args[2];
					break;
				case 3:
					opt3 = args[3];
					break;
				case 4:
					opt4 = args[4];
					break;
				default:
					System.out.println("Too many parameters. Extra parameters ignored.");
					break;
			}
		}
		if (!opt4.equalsIgnoreCase("")) {
			System.out.println("Warning: Configuring user permissions is not supported yet");
		}
		// Commands match case-insensitively, and argument order differs per command: add takes id,
		// password, full name, while enable takes id, full name, password.
		if (opt0.equalsIgnoreCase("list")) {
			for (int i = 0; i < db.getUsers().size(); i++) {
				if (i > 0) {
					System.out.print(", ");
				}
				System.out.print((db.getUsers().elementAt(i)).getUsername());
			}
			System.out.println("");
		} else if (opt0.equalsIgnoreCase("add")) {
			if (opt1.indexOf(' ') != -1 || !TextUtils.checkLegalFileName(opt1)) {
				System.out.println("User id format does not conform to requirements");
				retcode = 1;
			} else if (opt2.indexOf(' ') == -1 && TextUtils.checkPasswordQuality(opt2)) {
				System.out.println(db.createUser(opt1, opt3, opt2));
			} else {
				System.out.println("Password does not conform to requirements");
				retcode = 1;
			}

		} else if (opt0.equalsIgnoreCase("disable")) {
			// disable, setpasswd and setfullname pass a new User whose name and full name are both
			// the id, not an object from the loaded list.
			System.out.println(db.disableUser(new User(opt1, opt1)));
		} else if (opt0.equalsIgnoreCase("isdisabled")) {
			System.out.println(db.isDisabled(opt1));
		} else if (opt0.equalsIgnoreCase("enable")) {
			if (opt3.indexOf(' ') == -1 && TextUtils.checkPasswordQuality(opt3)) {
				System.out.println(db.enableUser(opt1, opt2, opt3));
			} else {
				System.out.println("Password does not conform to requirements");
				retcode = 1;
			}
		} else if (opt0.equalsIgnoreCase("setpasswd")) {
			if (opt2.indexOf(' ') != -1 || !TextUtils.checkPasswordQuality(opt2)) {
				System.out.println("Password does not conform to requirements");
				retcode = 1;
			} else {
				System.out.println(db.setPassword(opt1, opt2, new User(opt1, opt1)));
			}
		} else if (opt0.equalsIgnoreCase("setfullname")) {
			System.out.println(db.setFullname(opt2, new User(opt1, opt1)));
		} else {
			System.out.println("Unknown command");
			retcode = 1;
		}

		return retcode;
	}

	public static void main(String[] args) {

		HttpUserDatabaseCLI cli = new HttpUserDatabaseCLI();

		if (!cli.login()) {
			System.out.println("Login denied. Exiting...");
			System.exit(1);
		}

		cli.init();

		int retcode = 0;
		if (args.length == 0) {
			System.out.println("HVRC CREATE User Administration " + CREATEVersion.VERSION);
			System.out.println("");
			System.out.println("Commands: add, enable, disable, list, setpasswd, setfullname, isdisabled");
			System.out.println("Synopis : HttpUserDatabaseCLI [<command> [opt_userid [opt_param1 opt_param2 opt_param3] ] ]");
			System.out.println("");
			cli.status();
		} else {
			retcode = cli.processArgs(args);
		}

		System.exit(retcode);
	}  // end main

}  // end Class
