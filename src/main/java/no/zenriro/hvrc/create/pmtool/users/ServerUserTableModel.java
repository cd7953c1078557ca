package no.zenriro.hvrc.create.pmtool.users;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
* The ServerUserTableModel class builds the table model used in server user tables. 
*/
public class ServerUserTableModel extends AbstractTableModel {
	
	// Constants
	public static final int NUMBER_OF_COLUMNS = 1;
	
	// Fields
	Vector users;
	
	/* ==========  Constructor  ========== */
	
	/**
	* Creates a new instance of ServerUserTableModel.
	*/
	public ServerUserTableModel(Vector users) {
		// The Vector is kept as passed, so rows follow later changes to it.
		this.users = users;
	}
             
	/*=============  Table model methods  =============*/
	
	/**
	* Gets the number of columns. 
	* @return number of columns required.
	*/
	public int getColumnCount() {
		// With no isCellEditable override, AbstractTableModel keeps every cell read-only.
		return NUMBER_OF_COLUMNS;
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
		// The Vector is untyped, so every element must be a UserTableItem or the cast fails.
		return ((UserTableItem) users.elementAt(rowIndex)).getColumn(columnIndex);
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
	* Retrieve the name of a given column.
	* @param columnIndex index of the column required.
	* @return name of the specified column.
	*/
	public String getColumnName(int columnIndex) {
		return UserTableItem.getColumnName(columnIndex);
	}               
                     
}
