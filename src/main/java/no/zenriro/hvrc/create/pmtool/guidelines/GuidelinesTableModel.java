package no.zenriro.hvrc.create.pmtool.guidelines;

import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

import no.zenriro.hvrc.create.util.guideline.Guideline;

/**
* The GuidelinesTableModel class builds the table model used in the guidelines table.
*/
public class GuidelinesTableModel extends AbstractTableModel {

    // FIELDS
    private ArrayList guidelines;

    /*=============  Constructor  =============*/

    /** Creates a new instance of GuidelinesTableModel. */
    public GuidelinesTableModel(ArrayList guidelines) {
        // The list is kept as passed, so later changes to it show up in the row count and cell
        // values.
        this.guidelines = guidelines;
    }

    /*=============  Table model methods  =============*/
	
	/**
	* Gets the number of table columns.
	* @return number of columns required.
	**/
    public int getColumnCount() {
        return 1;
    }
	
	/**
	* Gets the number of table rows.
	* @return number of rows required.
	**/
    public int getRowCount() {
        return guidelines.size();
    }
	
	/**
	* Retrieve the value for a given row and column.
	* @param rowIndex index of the row required.
	* @param columnIndex index of the column required.
	* @return value required.
	**/
    public Object getValueAt(int rowIndex, int columnIndex) {
        String value = null;
        // rowIndex must lie within the list, and every element must be a Guideline or the cast
        // fails.
        Guideline guideline = (Guideline)guidelines.get(rowIndex);
        switch (columnIndex) {
            // Header rows are marked in the text, so "Safety" appears as "Safety [heading]".
            case 0 : if (guideline.isHeader()) {
	                 	value = guideline.getFullName() + " [heading]";
                 	} else {
	                 	value = guideline.getFullName();
                 	}
                 	break;
        }
        // Any column other than 0 yields null.
        return value;
    }
	
	/**
	* Retrieves the object at the specified row.
	* @param row index of the row required.
	* @return object required.
	**/
    public Object getValueAt(int row) {
    	// Returns the Guideline itself rather than its display text.
    	return guidelines.get(row);
    }
	
	/**
	* Retrieve the name of a given column.
	* @param columnIndex index of the column required.
	* @return name of the specified column.
	**/
    public String getColumnName(int columnIndex) {
        String name = null;
        switch (columnIndex) {
            // The column name starts with a space.
            case 0 : name = " " + ResourceBundle.getBundle("no/zenriro/hvrc/create/pmtool/pmtool").getString("Guideline_Name");
                     break;
        }
        return name;
    }
	
	/**
	* Retrieve the class of a given table column.
	* @param columnIndex index of the column required.
	* @return class of specified column.
	**/
    public Class getColumnClass(int columnIndex){
        Class columnClass = null;
        switch (columnIndex) {
        	// Guideline name.
        	case 0 : columnClass = String.class;
                     break;
        }
        return columnClass;
    }
                        
}
