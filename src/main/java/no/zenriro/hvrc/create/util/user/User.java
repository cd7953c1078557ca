package no.zenriro.hvrc.create.util.user;

import java.io.Serializable;
import java.util.ResourceBundle;

public class User implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * A no-argument User starts as an enabled account named user with every tool flag off.
	 */
	private String username = "user";
	private String fullname = "HVRC CREATE User";
	private boolean usesUT = false;
	private boolean usesGT = false;
	private boolean usesMBT = false;
	private boolean usesPMT = false;
	private boolean enabled = true;

	/**
	 * Localized column headings, loaded from the util resource bundle when the class initializes.
	 * Their order matches the cells of toHTML, and UserDatabase.toHTML uses them as the table
	 * header.
	 */
	protected final static String[] LABELS = new String[]
		{ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Login_Name"),
			ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Full_Name"),
			ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("User_Tool"),
			ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Guideline_Tool"),
			ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Model_Bank_Tool"),
			ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Project_Manager")};

	public User() {
		super();
	}

	//********************************************************************
	public User(String uname, String fName) {
		super();
		username = uname;
		fullname = fName;
	}

	//********************************************************************
	final public String getRights() {

		// Flags always appear in the order UT, GT, MBT, PMT, joined by '+', e.g.
		// true+false+true+false; no name is included.
		return ((isUsesUT()) ? "true+" : "false+") + ((isUsesGT()) ? "true+" : "false+")
			+ ((isUsesMBT()) ? "true+" : "false+") + ((isUsesPMT()) ? "true" : "false");

	}  // end getRights

	//********************************************************************
	final public void copyRights(User user) {
		// Copies only the four tool flags; name, full name and enabled state stay unchanged.
		setUsesUT(user.isUsesUT());
		setUsesGT(user.isUsesGT());
		setUsesMBT(user.isUsesMBT());
		setUsesPMT(user.isUsesPMT());
	}  // end copyRights


	//********************************************************************
	//********************************************************************
	public String toString() {

		// Example output: ola (Ola N) : UT+, GT-, MBT+, PMT-.
		StringBuffer result = new StringBuffer();
		result.append(getUsername());
		result.append(" (");
		result.append(getFullname());
		result.append(") : UT");
		result.append((isUsesUT()) ? "+" : "-");
		result.append(", GT");
		result.append((isUsesGT()) ? "+" : "-");
		result.append(", MBT");
		result.append((isUsesMBT()) ? "+" : "-");
		result.append(", PMT");
		result.append((isUsesPMT()) ? "+" : "-");
		return result.toString();

	}  // end toString

	//********************************************************************
	public String toHTML() {

		StringBuffer result = new StringBuffer();

		// Produces one row of six cells: name and full name as given, then an asterisk or a
		// non-breaking space for each tool flag.
		result.append("<tr>");
		result.append("<td width=\"14%\">");
		result.append(getUsername());
		result.append("</td><td width=\"22%\">");
		result.append(getFullname());
		result.append("</td><td align=\"center\" width=\"18%\">");
		result.append((isUsesUT()) ? "*" : "&nbsp;");
		result.append("</td><td align=\"center\" width=\"18%\">");
		result.append((isUsesGT()) ? "*" : "&nbsp;");
		result.append("</td><td align=\"center\" width=\"18%\">");
		result.append((isUsesMBT()) ? "*" : "&nbsp;");
		result.append("</td><td align=\"center\" width=\"18%\">");
		result.append((isUsesPMT()) ? "*" : "&nbsp;");
		result.append("</td></tr>");

		return result.toString();

	}  // end toHTML


	/**
	 * Returns the same value as getUsername; there is no separate id field.
	 */
	public String getId() {
		return username;
	}

	//********************************************************************
	//********************************************************************
	public String getUsername() {
		return username;
	}

	protected void setUsername(String user) {
		this.username = user;
	}

	//********************************************************************
	public String getFullname() {
		return fullname;
	}

	protected void setFullname(String fullName) {
		this.fullname = fullName;
	}

	//********************************************************************
	public boolean isUsesUT() {
		return usesUT;
	}

	final public void setUsesUT(boolean b) {
		usesUT = b;
	}  // end setUsesUT

	//********************************************************************
	public boolean isUsesGT() {
		return usesGT;
	}

	final public void setUsesGT(boolean b) {
		usesGT = b;
	}  // end setUsesGT

	//********************************************************************
	public boolean isUsesMBT() {
		return usesMBT;
	}

	final public void setUsesMBT(boolean b) {
		usesMBT = b;
	}  // end setUsesMBT

	//********************************************************************
	public boolean isUsesPMT() {
		return usesPMT;
	}

	final public void setUsesPMT(boolean b) {
		usesPMT = b;
	}  // end setUsesPMT

	//********************************************************************
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Protected and final, so only package classes and subclasses move a user between enabled and
	 * disabled.
	 */
	final protected void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

}  // end class
