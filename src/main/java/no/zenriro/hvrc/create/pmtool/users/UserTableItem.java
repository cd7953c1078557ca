package no.zenriro.hvrc.create.pmtool.users;

import java.util.ResourceBundle;

import no.zenriro.hvrc.create.util.project.ProjectUser;

/** 
 * This class is data container class representing a row of the project users and system users table.
 */
public class UserTableItem {

    /** The number of columns i the user table */
    public static final int NUMBER_OF_SERVER_COLUMNS = 1;
    /**
     * Project table columns are name, designer and reviewer. The available-users table shows the
     * name only.
     */
    public static final int NUMBER_OF_PROJECT_COLUMNS = 3;

    /** The number of columns used to store the user data */
    public static final int AMOUNT_OF_SERVER_DATA = 7;
    /**
     * The same ProjectUser is shared with UserPanel's lists and its combo box, so role changes are
     * made on this object.
     */
    private ProjectUser projectUser;

    /**
     * Constructs user table item.
     * @param projectUser The project user shown in this row.
     */
    public UserTableItem(ProjectUser projectUser) {
	this.projectUser = projectUser;
    }

    protected ProjectUser getProjectUser() {
	return projectUser;
    }

    /**
     * Returns an object containing the data from the specified column.
     * @param column the number of the column.
     * @return an object containing the data from the specified column.
     */
    public Object getColumn(int column) {
	switch (column) {
	case 0:
	    return projectUser.getFullname();
	case 1:
	    // Role flags are returned as Boolean, matching getColumnClass for columns 1 and 2.
	    return projectUser.isDesigner();
	case 2:
	    return projectUser.isReviewer();
	default:
	    // An index outside 0 to 2 is logged and yields null rather than throwing.
	    System.err.println("UserTableItem: getColumn() Invalid column id " + column);
	    return null;
	}
    }

    /**
     * Returns an object containing the name of the specified column.
     * @param column the number of the column.
     * @return an object containing the name of the specified column.
     */
    public static final String getColumnName(int column) {
	switch (column) {
	case 0:
	    return ResourceBundle.getBundle("no/zenriro/hvrc/create/pmtool/pmtool").getString("User");
	case 1:
	    return ResourceBundle.getBundle("no/zenriro/hvrc/create/pmtool/pmtool").getString("Designer");
	case 2:
	    return ResourceBundle.getBundle("no/zenriro/hvrc/create/pmtool/pmtool").getString("Reviewer");
	default:
	    System.err.println("UserTableItem: getColumnName() Invalid column id " + column);
	    return null;
	}
    }

    /**
     * Returns an object containing the type of the specified column.
     * @param column the number of the column.
     * @return an object containing the type of the specified column.
     */
    public static final Class getColumnClass(int column) {
	switch (column) {
	case 0:
	    return String.class;
	case 1:
	case 2:
	    return Boolean.class;
	default:
	    System.err.println("UserTableItem: getColumnClass() Invalid column id " + column);
	    return null;
	}
    }
    
    /**
     * Rows are shown and printed by full name, not username.
     */
    public String toString() {
	    return projectUser.getFullname();
    }
}
