package no.zenriro.hvrc.create.pmtool.users;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
* The ProjectUserTableModel class builds the table model used in project user tables. 
*/
public class ProjectUserTableModel extends AbstractTableModel {
	
	// FIELDS
	Vector<UserTableItem> users;
	
	/* ==========  Constructor  ========== */
	
	/**
	* Creates a new instance of ProjectUserTableModel.
	*/
	public ProjectUserTableModel(Vector<UserTableItem> users) {
		// The Vector is kept as passed, so rows follow later changes to it.
		this.users = users;
	}
             
	/*=============  Table model methods  =============*/
	
	/**
	* Gets the number of columns. 
	* @return number of columns required.
	*/
	public int getColumnCount() {
		return 3;
	}
             
	/**
	* Gets the number of rows. 
	* @return number of rows required.
	*/
	public int getRowCount() {
		return users.size();
	} 
	
	/**
	* Retrieve the value for a given row and column.
	* @param rowIndex index of the row required.
	* @param columnIndex index of the column required.
	* @return value required.
	*/
	public Object getValueAt(int rowIndex, int columnIndex) {
		return users.elementAt(rowIndex).getColumn(columnIndex);
	}
                         
	/**
	* Retrieves the object at the specified row.
	* @param row index of the row required.
	* @return object required.
	**/
	public Object getValueAt(int row) {
		return users.elementAt(row);
	}
	
	/**
	* Set the value for a given row and column.
	* @param newValue value in cell.
	* @param rowIndex index of the row.
	* @param columnIndex index of the column.
	*/
	public void setValueAt(Object newValue, int rowIndex, int columnIndex) {
		UserTableItem userTableItem = users.elementAt(rowIndex);
		switch (columnIndex) {
			// Column 0 is read-only (see isCellEditable), so writes to it are ignored.
			case 0 : break;
			// newValue must be a Boolean. Column 1 sets the designer flag and column 2 the
			// reviewer flag on the project user.
			case 1 : userTableItem.getProjectUser().setDesigner(((Boolean)newValue).booleanValue());
			break;
			case 2 : userTableItem.getProjectUser().setReviewer(((Boolean)newValue).booleanValue());
			break;
			// An unknown column is only logged, not thrown.
			default : System.err.println("ProjectUserTable: setValueAt() Invalid column id " + columnIndex);
		}
	}
                             
	/**
	* Retrieve the name of a given column.
	* @param columnIndex index of the column required.
	* @return name of the specified column.
	*/
	public String getColumnName(int columnIndex) {
		// Names and classes come from UserTableItem, the same source ServerUserTableModel uses.
		return UserTableItem.getColumnName(columnIndex);
	}
	
	/**
	* Retrieve the class of a given table column.
	* @param columnIndex index of the column required.
	* @return class of specified column.
	*/
	public Class getColumnClass(int columnIndex) {
		return UserTableItem.getColumnClass(columnIndex);
	}
	
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// Only column 0 is read-only; every other index counts as editable.
		if (columnIndex == 0) {
			return false;
		} else {
			return true;
		}
	} 
                     
}
