/*
 * Table model over a Vector of ProjectTableRow objects, one table row each, with three columns:
 * model, distance and an include flag. Column 0 shows placeholder text for boundary-box and empty
 * rows. Distance edits are checked against the neighbouring rows before being stored. The listener
 * is then told either to reorder around the edited row, or that values changed, with a flag saying
 * whether the change is structural.
 */
package no.zenriro.hvrc.lodtool.gui;

import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

import no.zenriro.hvrc.lodtool.util.ProjectTableRow;

/**
 *
 * LODtool's Custom Table Model where each row in the table corresponds to a ProjectTableRow
 *
 */
public class ProjectTableModel extends AbstractTableModel {

  /**
   * Held by reference, so later changes to the caller's Vector show up in the row count and
   * values.
   */
  private Vector rowdata;
  private final String[] colNames = new String[] {"Model", "Distance", "Include"};
  private ProjectTableChangeListener listener = null;

  private final String BOUNDARY = "<Boundary box>";
  private final String EMPTY = "<Empty>";

  /**
   * Owner for the error dialogs; may be null.
   */
  private JFrame parent;

  public ProjectTableModel(Vector rowdata) {
    this(rowdata, null);
  }
  public ProjectTableModel(Vector rowdata, JFrame parent) {
    this.rowdata = rowdata;
    this.parent = parent;
  }

  public void setListener(ProjectTableChangeListener listener) {
    this.listener = listener;
  }

  public int getRowCount() {
    return rowdata.size();
  }

  public int getColumnCount() {
    return colNames.length;
  }

  /**
   * For column 0 the boundary and empty checks come before the null check, so those rows show
   * their labels whatever value they store.
   */
  public Object getValueAt(int row, int col) {
    ProjectTableRow currentRow = (ProjectTableRow)rowdata.elementAt(row);
    if (col==0) {
      if (currentRow.isBoundaryBox()) return (new String(BOUNDARY));
      if (currentRow.isEmpty()) return (new String(EMPTY));
      if (currentRow.getValueAt(col)==null) return ("<null>");
    }
    return (currentRow.getValueAt(col));
  }

  /**
   * Row 0 is read-only in every column, and column 0 is read-only in every row.
   */
  public boolean isCellEditable(int row, int col) {

    // The model column and the first row are not editable.
     if(col > 0) {
       if(row>0) {
          return true;
       }
     }
    return false;
  }

  public String getColumnName(int column) {
    return colNames[column];
  }


  public void setValueAt(Object value, int rowIndex, int columnIndex) {
    // structural is passed on as the listener's updateTree argument; shift marks the row as out of
    // distance order.
    boolean structural = false, shift = false;
    if (columnIndex > 0) {
      Object o = getValueAt(rowIndex, columnIndex);
      if (columnIndex == 2) {
        // Include counts as structural only when the flag actually flips.
        structural = ((Boolean)o).booleanValue() != ((Boolean)value).booleanValue();
      } else if (columnIndex == 1) {

        // do NOT allow a negative newDist
        if(((Float)value).floatValue() < 0) {
          JOptionPane.showMessageDialog(parent, "Negative distance is not allowed.", "Input Error", JOptionPane.ERROR_MESSAGE);
          return;
        }

        // A distance change is structural only when the row is included.
        structural = ( ((Float)o).floatValue() != ((Float)value).floatValue() ) && ((Boolean)getValueAt(rowIndex, 2)).booleanValue();

        if (rowIndex > 0) {
          float prev = ((Float)getValueAt(rowIndex-1, 1)).floatValue();
          ProjectTableRow indexedRow = (ProjectTableRow)rowdata.elementAt(rowIndex);

          // An equal distance falls through to the next-row check instead of counting as out of
          // order.
          if (((Float)value).floatValue() < prev) {

            // Empty nodes and boundary boxes may not be moved closer than the previous row.
            if (indexedRow.isEmpty() || indexedRow.isBoundaryBox()) {
              JOptionPane.showMessageDialog(parent, "Cannot place a" + (indexedRow.isEmpty() ? "n empty node" : " bounding box") + " at this distance.", "Input Error", JOptionPane.ERROR_MESSAGE);
              return;
            }
            shift = true;
          } else if (rowIndex < rowdata.size()-1) {
            // Example: boundary box at 10 and next row at 15, so diff is 5; setting 20, past 15,
            // moves the next row to 25, keeping the gap. Setting 12 leaves the next row alone.
            if (indexedRow.isBoundaryBox()) {
              ProjectTableRow extra = (ProjectTableRow)rowdata.elementAt(rowIndex+1);
              float diff = extra.getDistance() - indexedRow.getDistance();
              if (((Float)value).floatValue() > extra.getDistance()) {
                extra.setDistance(((Float)value).floatValue()+diff);
              }
            }
            // Read after any push of the next row above.
            float ahead = ((Float)getValueAt(rowIndex+1, 1)).floatValue();
            if (((Float)value).floatValue() > ahead) {
              shift = true;
            }
          }
        }
      }
    }
    // Column 0 edits also reach this point, skipping all checks, and are never structural.
    ProjectTableRow currentRow = (ProjectTableRow)rowdata.elementAt(rowIndex);
    currentRow.setValueAt(value, columnIndex);
    if (listener != null) {
      // A reorder takes precedence; in that case tableValuesChanged is not also called.
      if (shift) {
        listener.reorderTable(rowIndex);
      } else {
        listener.tableValuesChanged(structural);
      }
    }
  }

  // column types used to pick renderers and editors.
  public Class getColumnClass(int c) {
    // JTable picks editors by these types, and the Float and Boolean casts in setValueAt depend on
    // them.
    if (c==0) return (new String().getClass());
    if (c==1) return (new Float(0).getClass());
    else return (new Boolean(true).getClass());
  }
}
