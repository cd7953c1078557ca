/*
 * Adapts a Vector of User objects to a Swing table with six fixed columns: login, full name and
 * four Boolean tool-access flags. getValueAt casts the row's element to User and passes it to
 * getColumn. setValueAt routes edits by column: column 0 only shows a permission warning, column 1
 * hands the trimmed name to the listener, and columns 2 to 5 set the matching flag on the User
 * before the listener's updateAccessRights is called with null as its second argument. Column
 * titles come from the usertool resource bundle, and the model holds the caller's vector itself,
 * so rows follow its current contents.
 */
package no.zenriro.hvrc.create.usertool;

import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import no.zenriro.hvrc.create.core.application.ToolFrame;
import no.zenriro.hvrc.create.util.user.User;

public class UserTableModel extends AbstractTableModel {
    /**
     * Must agree with the cases in getColumnClass, getColumn and getColumnName; adding a column
     * here needs all three switches extended.
     */
    public static final int NUMBER_OF_COLUMNS = 6;
    /**
     * Raw Vector whose elements are cast to User on every read and write, so a non-User element
     * fails with ClassCastException.
     */
    private Vector users;
    /**
     * Used only to show the warning when an edit to the login column reaches setValueAt.
     */
    private ToolFrame toolframe;
    private UserTableModelListener listener;

    public UserTableModel(Vector users, ToolFrame toolframe, UserTableModelListener listener) {
        this.users = users;
        this.toolframe = toolframe;
        this.listener = listener;
    }

    public int getColumnCount() {
        return NUMBER_OF_COLUMNS;
    }

    public int getRowCount() {
        // The count is read from the shared vector on each call rather than cached.
        return users.size();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // elementAt throws ArrayIndexOutOfBoundsException for a row outside 0 to size-1.
        return getColumn((User) users.elementAt(rowIndex), columnIndex);
    }

    @Override
    public Class getColumnClass(int column) {
        // Declaring Boolean for columns 2 to 5 lets JTable render those cells as check boxes; any
        // other index is logged and null is returned.
        switch (column) {
            case 0:
                return String.class; // login
            case 1:
                return String.class; // full name
            case 2:
                return Boolean.class; // User Tool
            case 3:
                return Boolean.class; // Guideline Tool
            case 4:
                return Boolean.class; // ModelBank Tool
            case 5:
                return Boolean.class; // Project Manager
            default:
                System.err.println("UserTableModel: getColumnClass(): " + "Column " + column + " does not exist.");
                return null;
        }
    }

    @Override
    public void setValueAt(Object object, int row, int column) {
        // The cast happens before the column switch, so even the rejected column 0 needs a valid
        // row.
        User user = (User)users.elementAt(row);

        switch (column) {
            case 0:
                toolframe.showWarning(ResourceBundle.getBundle("no/zenriro/hvrc/create/usertool/usertool")
                        .getString("Modifying_login_names_is_not_permitted."),
                        ResourceBundle.getBundle("no/zenriro/hvrc/create/usertool/usertool")
                        .getString("Permission_Denied"));
                // Returns before updateAccessRights, so a rejected login edit changes nothing.
                return;
            case 1:
                // The cast relies on the cell supplying a String, as getColumnClass declares for
                // this column; for example "  Ann Lee " reaches the listener as "Ann Lee". The
                // return means only updateFullname is told of a name change.
                listener.updateFullname(((String) object).trim(), user);
                return;
            case 2:
                // Columns 2 to 5 set the flag directly on the shared User object and then fall
                // through to updateAccessRights.
                user.setUsesUT((Boolean) object);
                break;
            case 3:
                user.setUsesGT((Boolean) object);
                break;
            case 4:
                user.setUsesMBT((Boolean) object);
                break;
            case 5:
                user.setUsesPMT((Boolean) object);
                break;
            default:
                System.err.println("UserTableModel: getColumnClass(): " + "Column " + column + " does not exist.");
                break;
        }

        // Reached for columns 2 to 5 and for unknown columns; the second argument is always null
        // from this call.
        listener.updateAccessRights(user, null);
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Only the login column is read-only; every other index, including ones past the last
        // column, is reported editable.
        if (columnIndex <= 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Used by getValueAt; index 6 returns null silently, while other unknown indexes are logged
     * first.
     */
    public Object getColumn(User user, int column) {
        switch (column) {
            case 0:
                return user.getUsername();
            case 1:
                return user.getFullname();
            case 2:
                return user.isUsesUT();
            case 3:
                return user.isUsesGT();
            case 4:
                return user.isUsesMBT();
            case 5:
                return user.isUsesPMT();
            case 6:
                break;
            default:
                System.err.println("UserTableModel: getColumnClass(): " + "Column " + column + " does not exist.");
                break;
        }
        return null;
    }

    @Override
    public String getColumnName(int column) {
        // The bundle is looked up on each call, and a missing key throws MissingResourceException.
        switch (column) {
            case 0:
                return ResourceBundle.getBundle("no/zenriro/hvrc/create/usertool/usertool").getString("Login_Name");
            case 1:
                return ResourceBundle.getBundle("no/zenriro/hvrc/create/usertool/usertool").getString("Full_Name");
            case 2:
                return ResourceBundle.getBundle("no/zenriro/hvrc/create/usertool/usertool").getString("User_Tool");
            case 3:
                return ResourceBundle.getBundle("no/zenriro/hvrc/create/usertool/usertool").getString("Guideline_Tool");
            case 4:
                return ResourceBundle.getBundle("no/zenriro/hvrc/create/usertool/usertool").getString("Model_Bank_Tool");
            case 5:
                return ResourceBundle.getBundle("no/zenriro/hvrc/create/usertool/usertool").getString("Project_Manager");
            case 6:
                break;
            default:
                System.err.println("UserTableModel: getColumnClass(): " + "Column " + column + " does not exist.");
                break;
        }
        return null;
    }
}
