/*
 * Swing table model over a Vector of StatusLabel rows: column 0 shows a read-only icon and column
 * 1 the label text. The Vector is held by reference and handed out by getLabels. Callers change it
 * directly and must fire a table event themselves, and setLabels fires none.
 */
package no.zenriro.hvrc.create.util.guideline.ui;

import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

public class StatusLabelTableModel extends AbstractTableModel
{
    private boolean isEditable = true;
    private Vector labels;
    
    public StatusLabelTableModel(Vector labels)
    {
        setLabels(labels);
    }
    
    public void setLabels(Vector labels)
    {
        this.labels = labels;
    }
    
 
    public int getColumnCount()
    {
        return 2;
    }

    public int getRowCount()
    {
        return labels.size();
    }

    public Object getValueAt(int rowIndex, int columnIndex)
    {
        // The row index is passed on so StatusLabel can choose the column 0 icon by position. An
        // index outside the Vector throws.
        StatusLabel item = (StatusLabel) labels.elementAt(rowIndex);
        
        return item.getValueAt(rowIndex, columnIndex);
    }

    public void setValueAt(Object aValue, int rowIndex, int columnIndex)
    {
        StatusLabel item = (StatusLabel) labels.elementAt(rowIndex);
        
        switch (columnIndex)
        {
        // Column 0 holds a derived icon, so edits to it are dropped. isCellEditable already keeps
        // the table from offering them.
        case 0 :
            break;
        case 1 :
            item.setLabel((String) aValue);
            break;
        default :
            System.err
                    .println("StatusLabelTableModel: setValueAt(): Column " + columnIndex + " does not exist"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    public String getColumnName(int column)
    {
        String columnName = null;
        switch (column)
        {
        case 0 :
            columnName =  ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Symbol"); // $NON-NLS-1$ //$NON-NLS-2$
            break;
        case 1 :
            columnName = ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Status_Label"); // $NON-NLS-1$ //$NON-NLS-2$
            break;
        default :
            System.err
                    .println("StatusLabelTableModel: setValueAt(): Column " + column + " does not exist"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return columnName;
    }

    public Class getColumnClass(int column)
    {
        Class columnClass = null;
        switch (column)
        {
        case 0 :
            // Declaring ImageIcon lets JTable draw this column with its icon renderer instead of
            // as text.
            columnClass = ImageIcon.class;
            break;
        case 1 :
            columnClass = String.class;
            break;
        default :
            System.err
                    .println("StatusLabelTableModel: setValueAt(): Column " + column + " does not exist"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return columnClass;
    }
    
    public void setEditable(boolean editable)
    {
        this.isEditable = editable;
    }

    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        // Column 0 is never editable. Column 1 follows the flag set through setEditable.
        if (columnIndex == 0) return false;
        return this.isEditable;
    }

    public Vector getLabels()
    {
        return this.labels;
    }

}
