/*
 * Command-line front end for the HTTP guideline database. main logs in and loads the set list,
 * then either prints usage and the known sets or runs one command taken from the arguments. The
 * process exits with 0 on success, and with 1 on a denied login, a load error, or a failed or
 * unknown command.
 */
package no.zenriro.hvrc.create.util.guideline;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.create.core.preferences.UserPreferences;

public class HttpGuidelinesDatabaseCLI {

	private GuidelinesDatabase db;
	private static UserPreferences prefs;
	
	public HttpGuidelinesDatabaseCLI() {
		
	}
	
	/**
	 * The authenticator from the user preferences is set up before the login check, and the
	 * check's result decides whether main continues.
	 */
	private boolean login() {
		prefs = UserPreferences.getPrefs();
		prefs.initAuthenticator();
		return Server.loginCheck(Server.getHost(), "CREATEscripts", 3);
	}
	
	private void init() {

		try {
			this.db = new HttpGuidelinesDatabase();
			// An IOException while reading the set list ends the process with exit code 1.
			this.db.readGuidelineSets();
		} catch (IOException e) {
			System.err.println("Error :" + e.getLocalizedMessage());
			System.exit(1);
		}
	}
	
	private void status() {
		ArrayList<GuidelineSet> guidelines = this.db.getGuidelineSets();
		System.out.println("Database Status:");
		System.out.println("* Guideline Sets: ");
		for (int i = 0; i < guidelines.size(); i++) {
			System.out.println("  - " + guidelines.get(i).getName() + ": " + guidelines.get(i).getFullNameWithType());
		}
		
	}
	
	private int processArgs( String[] args ) {
		int retval = 0;
		String action = "";
		String oid = "";
		String type = "";
		String name = "";
		String path = "";
		
		// Arguments are positional: command, set id, type, full name and folder. Missing ones stay
		// empty strings, and each argument past the fifth prints a warning.
		for ( int i=0; i < args.length; i++) {
			switch ( i ) {
			case 0 : action = args[0]; break;
			case 1 : oid = args[1]; break;
			case 2 : type = args[2]; break;
			case 3 : name = args[3]; break;
			case 4 : path = args[4]; break;
			default : System.out.println("Too many parameters. Extra parameters ignored.");
			}
		}
		
		// The set is built for every command, including list. A type of review, in any letter
		// case, gives type 2, and anything else, including no type, gives 1.
		GuidelineSet gSet = new GuidelineSet(name, oid, (type.equalsIgnoreCase("review")) ? 2 : 1);
		
		if (action.equalsIgnoreCase("list")) {
			ArrayList<GuidelineSet> guidelines = this.db.getGuidelineSets();
			for (int i = 0; i < guidelines.size(); i++) {
				if (i > 0) System.out.print(", ");
				System.out.print(guidelines.get(i).getName());
			}
			System.out.println("");
		} else if (action.equalsIgnoreCase("add")) {
			try {
				int rc = this.db.addGuidelineSet(gSet, new File(path));
				System.out.println( rc == 1 ? "OK" : "Failed" );
				retval = rc == 1 ? 0 : 1;
			} catch (MalformedURLException e) {
				retval = 1;
				System.err.println("Guideline Set incorrectly specified");
			}
		} else if (action.equalsIgnoreCase("delete")) {
			try {
				int rc = this.db.deleteGuidelineSet(gSet);
				// rc 2 is reported as Denied and any other code but 1 as Error; only 1 gives exit
				// code 0.
				System.out.println( rc == 1 ? "OK" : rc == 2 ? "Denied" : "Error" );
				retval = rc == 1 ? 0 : 1;
			} catch (MalformedURLException e) {
				retval = 1;
				System.err.println("Guideline Set incorrectly specified.");
			}
		} else if (action.equalsIgnoreCase("exists")) {
			// exists prints true or false and always leaves the exit code at 0.
			System.out.println(this.db.guidelineSetExists(gSet));
		} else if (action.equalsIgnoreCase("export")) {
			try {
				int rc = this.db.exportGuidelineSet(gSet, new File(path));
				System.out.println( rc == 1 ? "OK" : "Failed" );
				retval = rc == 1 ? 0 : 1;
			} catch (MalformedURLException e) {
				retval = 1;
				System.err.println("Guideline Set incorrectly specified.");
			}
		} else {
			System.out.println("Unknown command");
			retval = 1;
		}
		return retval;
	}
	
	public static void main(String[] args) {
		int retval = 0;
		HttpGuidelinesDatabaseCLI cli = new HttpGuidelinesDatabaseCLI();
		// Login is checked before any server read, and a denial exits with 1.
		if (!cli.login()) {
			System.out.println("Login denied. Exiting...");
			System.exit(1);
		}
		cli.init();
		
		// With no arguments, the usage text and the set list are printed and the exit code stays
		// 0.
		if (args.length == 0) {
			System.out.println("HVRC CREATE Guideline Administration " + CREATEVersion.VERSION);
			System.out.println("");
			System.out.println("Commands: list add delete exists export");
			System.out.println("Synopis : HttpGuidelineDatabaseCLI [<command>] opt_setid [ opt_type opt_fullname opt_filedir] ] ]");
			System.out.println("");
			cli.status();
		} else {
			retval = cli.processArgs( args );
		}
		
		System.exit(retval);
	}

}
