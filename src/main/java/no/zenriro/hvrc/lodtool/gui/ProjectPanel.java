package no.zenriro.hvrc.lodtool.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import no.zenriro.hvrc.lodtool.util.ExtensionFileFilter;
import no.zenriro.hvrc.lodtool.util.LODToolUtil;
import no.zenriro.hvrc.lodtool.util.ProjectTableRow;

/**
 * Panel that shows the levels of a project as a table and edits them. The rows in files are kept
 * in ascending distance order. Row 0 is the base level: it can never be deleted, replaced or
 * moved, and it is never displaced by inserts. A boundary box row, if present, follows the model
 * levels. An empty row, if present, is always the very last row.
 */
public class ProjectPanel extends JPanel implements ActionListener,
                                                    ListSelectionListener,
                                                    ProjectTableChangeListener {
    
    // Constants
    public static final int ADD_BUTTON = 1;
    /**
     * Each constant is a separate bit so findEnabledButtons can OR them into one mask; for
     * example, add plus delete enabled gives 1 | 32 = 33.
     */
    public static final int REPLACE_BUTTON = 2;
    public static final int MOVE_UP_BUTTON = 4;
    public static final int MOVE_DOWN_BUTTON = 8;
    public static final int INSERT_BUTTON = 16;
    public static final int DELETE_BUTTON = 32;
    
    // Class members
    protected JFrame parent = null;
    protected JPrintableColorTable projectTable;
    protected TableModel tableModel;
    protected JButton addButton, replaceButton;
    protected JButton moveUp, moveDown;
    protected JButton insertButton, deleteButton;
    protected ReducePanel reduce = null;
    protected JButton reduceButton = null;
    /**
     * These flags must stay in step with the special rows in files. Removing such a row by index
     * instead of through removeBoundaryBox/removeEmpty would leave a flag set.
     */
    protected boolean hasBoundingBox = false;
    protected boolean hasEmpty = false;
    /**
     * These states are the selection-based enablement, kept apart from the buttons so
     * setEnabled(true) can restore them rather than enabling every button.
     */
    protected boolean addButtonState, replaceButtonState;
    protected boolean moveUpState, moveDownState;
    protected boolean insertButtonState, deleteButtonState;
    // Index of the most recently selected row.
    protected int lastIndex = -1;
    /**
     * Vector of ProjectTableRow, shared with the table model, so every direct edit must be
     * followed by updateTable.
     */
    private Vector files;
    private Vector listeners;
    
    
    /**
     * Constructor 
     */
    public ProjectPanel() {
        this(null);
    }
    
    /**
     * Constructs the a JTable used to show the project.
     * @param parent The parent window of the panel. It is needed for resolving
     * dialog modality.
     */
    public ProjectPanel(JFrame parent) {
        
        this.parent = parent;
        this.setLayout(new BorderLayout());
        
        // Creates the list and table model
        files = new Vector();
        listeners = new Vector();
        // The model gets the same Vector, not a copy, and reports edits back through this panel as
        // its listener.
        tableModel = new ProjectTableModel(files, parent);
        ((ProjectTableModel)tableModel).setListener(this);
        
        // Create the table
        if (System.getProperty("mrj.version") != null) {
            // Change the color scheme so that the table is not grey (only for
            // MacOS)
            JPrintableColorTable.setStripeColor(
                new Color(0.93f, 0.95f, 1.0f));
        }
        projectTable = new JPrintableColorTable(tableModel);
        projectTable.getTableHeader().setReorderingAllowed(false);
        // Single selection: every handler treats getSelectedRow as the one row being acted on.
        projectTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        projectTable.getSelectionModel().addListSelectionListener(this);
        this.add(new JScrollPane(projectTable), BorderLayout.CENTER);
        
        // The 3x2 grid fills row by row, so the add order below gives the pairs add/replace,
        // insert/move up and delete/move down.
        JPanel buttons = new JPanel(new GridLayout(3,2));
        addButton = new JButton("Add Model");
        addButton.setEnabled(false);
        addButton.addActionListener(this);
        replaceButton = new JButton("Replace With");
        replaceButton.setEnabled(false);
        replaceButton.addActionListener(this);
        moveUp = new JButton("Move Up");
        moveUp.setEnabled(false);
        moveUp.addActionListener(this);
        moveDown = new JButton("Move Down");
        moveDown.setEnabled(false);
        moveDown.addActionListener(this);
        insertButton = new JButton("Insert Level");
        insertButton.setEnabled(false);
        insertButton.addActionListener(this);
        deleteButton = new JButton("Delete Level");
        deleteButton.setEnabled(false);
        deleteButton.addActionListener(this);
        
        buttons.add(addButton);
        buttons.add(replaceButton);
        buttons.add(insertButton);
        buttons.add(moveUp);
        buttons.add(deleteButton);
        buttons.add(moveDown);
        
        this.add(buttons, BorderLayout.SOUTH);
        this.add(new JLabel("Project Levels",JLabel.CENTER),BorderLayout.NORTH);
    }
    
        
    /**
     * Returns the row with the specified index, or null if no such row exists.
     * @param row The index of the requested row.
     * @return The row with the specified index.
     */
    public ProjectTableRow getRow(int row) {
        // Out-of-range indices give null, so callers can probe row-1 and row+1 at the ends of the
        // list.
        if (files.size()==0 || row >= files.size() || row < 0)
            return null;
        
        return (ProjectTableRow) files.elementAt(row);
    }
    
    /**
     * Returns the number of rows in the table.
     * @return The number of rows in the table.
     */
    public int getNumberRows () {
        if (files == null)
            return 0;
        else
            return files.size();
    }
    
    /**
     * Returns the index of the selected row. 
     * @return The index of the selected row. If no row is selected, -1 is 
     * returned.
     */
    public int getSelectedIndex() {
        return projectTable.getSelectedRow();
    }
    
    /**
     * Appends after the last model level, ahead of the boundary box and empty rows. For example,
     * with 3 levels plus box plus empty (size 5), the insert index is 5-1-1 = 3.
     */
    public void appendLine(File filename, File origName, Object[][] values, 
                        float distance, boolean isUsed) {
        int row;
        ProjectTableRow data = null;
        
        // Append the text to the end of the table
        data = new ProjectTableRow(filename, origName, values, distance, isUsed);
        
        if (hasBoundaryBox() || hasEmpty()) {
            row = files.size();
            if (hasBoundaryBox()) {
                row--;
            }
            if (hasEmpty()) {
                row--;
            }
            files.add(row,data);
        } else {
            files.add(data);
        }
        updateTable();
        
        int selectedRow = getSelectedIndex();
        projectTable.getSelectionModel().setSelectionInterval(selectedRow,
                                                              selectedRow);
    }
    
    /**
     * Adds a new row with automatic insertion to the correct location based 
     * on the distance.
     * @param filename The model on disk containing the actual geometry the
     * LOD level refers to.
     * @param origName The model the level was generated from.
     * @param values The reduction values of the level.
     * @param distance The distance of the model to the camera at which it
     * should be used.
     * @param isUsed Whether the level is included.
     */
    public void addLine(File filename, File origName, Object[][] values, 
                        float distance, boolean isUsed) {
        // Expects the base row at index 0 to exist. With an empty list the computed index 1 is out
        // of range for files.add.
        int row = 0, i;
        float distBoundaryBox = -1;
        ProjectTableRow data = 
            new ProjectTableRow(filename, origName, values, distance, isUsed);
        
        // First, find the correct row to insert data at
        for (i = 1; i < files.size(); i++) {
            if (((ProjectTableRow)files.elementAt(i)).getDistance() > distance
                || ((ProjectTableRow)files.elementAt(i)).isBoundaryBox()
                || ((ProjectTableRow)files.elementAt(i)).isEmpty()) {
                row = i - 1;
                break;
            }
            row = i;
        }
        
        row++;
        
        // If the new level lands just before the box or empty row, that row is pushed out so its
        // gap to the preceding level is kept.
        if (row < files.size() && 
            (((ProjectTableRow)files.elementAt(row)).isBoundaryBox() ||
             ((ProjectTableRow)files.elementAt(row)).isEmpty())) {
            distBoundaryBox = ((ProjectTableRow)files.elementAt(row)).getDistance() -
                               ((ProjectTableRow)files.elementAt(row-1)).getDistance();
            if (((ProjectTableRow)files.elementAt(row)).isBoundaryBox() && 
                hasEmpty()) {
                // When both box and empty exist, the empty row keeps its own gap to the box. For
                // example, with levels 0,10,20, box 30 and empty 40, adding 25 moves the box to 35
                // and the empty row to 45.
                float empty = getEmptyDistance() - getBoundaryBoxDistance();
                setBoundaryBoxDistance(distance + distBoundaryBox);
                setEmptyDistance(distance + distBoundaryBox + empty);
            } else {
                ((ProjectTableRow)files.elementAt(row)).setDistance(distance + distBoundaryBox);
            }
        }
                
        files.add(row, data);
        updateTable();
        
        selectRow(row);
        
    }
    
    /**
     * Returns an array containing the files of all included levels.
     * @return An array containing the files of all included levels.
     */
    public File[] getIncludedFiles() {
        // Returns null rather than an empty array when there are no rows or nothing is included.
        // Box and empty rows have no file, so they are skipped.
        int rows = getNumberRows();
        int i;
        ProjectTableRow row;
        Vector filelist;
        File files[];
        
        if (rows == 0)
            return null;
        
        filelist = new Vector();
        
        for (i = 0; i < rows; i++) {
            row = getRow(i);
            if (row.isUsed() && !row.isBoundaryBox() && !row.isEmpty())
               filelist.add(row.getFile());
        }
        
        if (filelist.size() == 0)
            return null;
        
        // Put the files in a an array
        files = new File[filelist.size()];
        for (i =0; i < files.length; i++) {
            files[i] = (File) filelist.elementAt(i);
        }
        
        return files;
    }
    
    /**
     * Returns an array containing the distances of all included levels.
     * @return An array containing the distances of all included levels.
     */
    public float[] getIncludedDistances() {
        int rows = getNumberRows();
        int i;
        ProjectTableRow row;
        Vector distances;
        float dist[];
        
        if (rows == 0)
            return null;
        
        distances = new Vector();
        
        // Row 0's distance is never reported. Unlike getIncludedFiles, used box and empty rows are
        // counted here.
        for (i = 1; i < rows; i++) {
            row = getRow(i);
            if (row.isUsed())
               distances.add(new Float(row.getDistance()));
        }
        
         if (distances.size() == 0)
            return null;
        
        // Put the distances in a an array
        dist = new float[distances.size()];
        for (i =0; i < dist.length; i++) {
            dist[i] = ((Float) distances.elementAt(i)).floatValue();
        }
        
        return dist;
    }
    
    /**
     * Returns the index of the selected row, or -1 if no row is selected.
     * @param onlyUsed Should the returned value be the index if onlyUsed 
     * levels are counted or its actual index in the table. 
     */
    public int getIndexOfSelectedLevel(boolean onlyUsed) {
        
        int selected = getSelectedIndex();
        int index = 0;
        
        // Counts the used rows before the selection. Whether the selected row itself is used is
        // not checked.
        if (!onlyUsed || selected == -1)
            return selected;
        
        for (int i = 0; i < selected; i++) {
            if (getRow(i).isUsed())
                index++;
        }
        
        return index;
    }
    
    /**
     * Returns the index of the selected row, counting only used levels.
     */
    public int getIndexOfSelectedLevel() {
        
        return getIndexOfSelectedLevel(true);
    }
    
    /**
     * Returns the index of the level that is the current one at the 
     * specified distance.
     */
    public int getIndexOfRowAtDistance(float distance, boolean onlyUsed) {
        
        // Only a negative distance gives -1. If no row qualifies, 0 is returned.
        if (distance < 0)
            return -1;
        
        int number = getNumberRows();
        int index = 0;
        ProjectTableRow row;
        
        // Relies on ascending distances: the last row whose distance is at most the given one
        // wins. The result is a table index even when onlyUsed is true.
        for (int i = 0; i < number; i++) {
            row = getRow(i);
            if (distance >= row.getDistance() && (row.isUsed() || !onlyUsed)) {
                index = i;
            }
        }

        return index;    
    }
    
    /**
     * Returns the index of the level that is the current one at the 
     * specified distance.
     */
    public int getIndexOfRowAtDistance(float distance) {
        
        return getIndexOfRowAtDistance(distance, true);
    }
    
    /**
     * Connects the reduce panel to the project panel.
     */
    public void setReducePanel(ReducePanel reduce) {
        this.reduce = reduce;
    }
    
    /**
     * Sets the reduce button. This button is enabled/disabled depending on if
     * subdivision and reduction is allowed for a specific level.
     */
    public void setReduceButton(JButton reduceButton) {
        this.reduceButton = reduceButton;
    }
    
    /**
     * Selects the row with the specified index.
     * @param index Index of the row that should be selected. If the index is 
     * outside the number of rows in the data, no row will be selected.
     */ 
    public void selectRow(int index) {
        if (index < 0 || index > getNumberRows())
            return;
        
        projectTable.getSelectionModel().setSelectionInterval(index,index);
    }
    
    /**
     * This method is called when ever the user selects another row. It updates
     * the Reduce Panel and the buttons.
     */
    public void valueChanged(ListSelectionEvent event) {
        int row;
        ProjectTableRow tabRow, nextTabRow;
        
        if (event.getValueIsAdjusting()) 
            ;
            
        row = projectTable.getSelectedRow();
        
        // Only notify once the selection has settled
        if (!event.getValueIsAdjusting() && row != -1) {
            // Tells the outside world that a modifiable row has been selected
            rowSelected(row);
        }
        
        if (row != -1) {
        
            tabRow = getRow(row);
            nextTabRow = getRow(row+1);
        
            // Replace, move and reduce apply only to model levels. Replace and move also exclude
            // row 0.
            replaceButtonState = !tabRow.isBoundaryBox() && !tabRow.isEmpty() 
                                && row > 0;
            // Requires row > 1 so row 1 is never swapped into the base slot.
            moveUpState = row>1 && !tabRow.isBoundaryBox() && !tabRow.isEmpty();
            // A level may move down only if the next row is also a model level, so levels never
            // pass the box or empty row.
            moveDownState = row < (files.size() - 1) && row >0 &&
                            !tabRow.isBoundaryBox() && !tabRow.isEmpty() &&
                            (nextTabRow == null || (!nextTabRow.isBoundaryBox() && !nextTabRow.isEmpty()));
            // Insert and add are allowed on row 0, because they place the new level after the
            // selected one.
            insertButtonState = !tabRow.isBoundaryBox() && !tabRow.isEmpty();
            addButtonState = !tabRow.isBoundaryBox() && !tabRow.isEmpty();
            
            
            if (reduceButton != null)
                reduceButton.setEnabled(!tabRow.isBoundaryBox() && !tabRow.isEmpty());
            
            if (reduce != null) {
                    
                boolean enabled = !tabRow.isBoundaryBox() && !tabRow.isEmpty();
                reduceButton.setEnabled(enabled);
                        
                if (enabled) {
                     reduce.setValues(tabRow.getValues());
                } else {
                    reduce.setActive(false);
                }
            }
        } else {
            moveUpState = false;
            moveDownState = false;
            
            if (reduce != null) {
                reduce.setActive(false);
            }
        
            insertButtonState = false;
            insertButton.setEnabled(insertButtonState);
            if (reduceButton != null)
                reduceButton.setEnabled(false);
            replaceButtonState = false;
            addButtonState = false;
        }
        
        if (row == -1 && reduce != null) {
            reduce.setActive(false);
        }
        
        // Any row but the base may be deleted, including box and empty rows.
        deleteButtonState = row > 0;
            
        lastIndex = row;
        addButton.setEnabled(addButtonState);
        replaceButton.setEnabled(replaceButtonState);
        moveUp.setEnabled(moveUpState);
        moveDown.setEnabled(moveDownState);
        insertButton.setEnabled(insertButtonState);
        deleteButton.setEnabled(deleteButtonState);
    }
    
    public void actionPerformed(ActionEvent e) {
        // Dispatches by source identity; events from other sources are ignored.
        if (e.getSource() == moveUp)
            moveUp();
        else if (e.getSource() == moveDown)
            moveDown();
        else if (e.getSource() == insertButton)
            insertButton();
        else if (e.getSource() == deleteButton)
            deleteButton();
        else if (e.getSource() == addButton)
            addButton();
        else if (e.getSource() == replaceButton)
            replaceButton();
    }
    
    /**
     * Adds a row to the list.
     */
    public void addRowAfter(ProjectTableRow model, int row, boolean used) {
        
        // row must be an existing index; getRow(row) is dereferenced below.
        if (row < 0)
            return;
        
        float distance = 0.0f;
        ProjectTableRow tableRow = getRow(row);
        ProjectTableRow nextRow = getRow(row+1);
        
        // The distance given in model is overwritten. Between two rows the new row takes the
        // midpoint (10 and 20 give 15). After the last row it repeats the previous gap (10, 20
        // give 30). A lone row gets +5.
        if (nextRow != null) {
            // There is a level after this level
            distance = (nextRow.getDistance() - tableRow.getDistance())/2.0f;
        } else { 
            // This is the last level
            ProjectTableRow prevRow = getRow(row-1);
            if (prevRow != null) {
                distance = tableRow.getDistance() - prevRow.getDistance();
            } else {
                distance = 5;
            }
        }
        
        model.setDistance(tableRow.getDistance() + distance);
        model.setIsUsed(used);
        
        files.add(row+1, model);
        updateTable();
        selectRow(row + 1);
        // Only reported as a modification if the new level is included.
        tableValuesChanged(used);
    }
    
    /**
     * Copies the selected file and inserts the copy with a suitable distance 
     * after the original file.
     */
    public void insertCopyAfter(int row, boolean used) {
       
        File orig = getRow(row).getFile();
        // Tries successive numbered names next to the original until one does not exist on disk.
        int i = 1;
        String name = LODToolUtil.generateNewFile(orig, i, true);
        File newFile = new File(orig.getParent(), name);
                   
        // Find a name that isn't already taken
        while (newFile.exists()) {
            i++;
            name = LODToolUtil.generateNewFile(orig, i, true);
            newFile = new File(orig.getParent(), name);
        }
        
        // Copy the file
        try {
            LODToolUtil.copyFile(orig, newFile);
        } catch (Exception exception) {
            JOptionPane.showMessageDialog(parent, "Error while copying file!", 
                                        "Copy Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // The distance 5 here is replaced by addRowAfter.
        addRowAfter(
                new ProjectTableRow(newFile, getRow(row).getOrigFile(), 
                                    getRow(row).getValues(), 5, used),
                row, used);
    }
    
    /**
     * Finds the levels whose original file is deleteFile. Returns null, not an empty array, when
     * there are none.
     */
    protected ProjectTableRow[] getDeleteAffectingRows(File deleteFile) {
        Vector rows = new Vector();
        ProjectTableRow trow = null;
        
        for (int i = 0; i <files.size(); i++) {
            trow = (ProjectTableRow) files.elementAt(i);
            if (trow.isBoundaryBox() || trow.isEmpty())
                continue;
            File orig = trow.getOrigFile();
            if (orig != null && LODToolUtil.areSameFile(deleteFile, orig))
                rows.add(trow);
        }
        
        if (rows.size() == 0)
            return null;
        
        // Create array of rows
        ProjectTableRow[] rowArray = new ProjectTableRow[rows.size()];
        for(int i = 0; i < rows.size(); i++)
            rowArray[i] = (ProjectTableRow) rows.elementAt(i);
            
        return rowArray;
    }
    
    /**
     * Returns true if the table has a boundary box. False otherwise.
     */
    public boolean hasBoundaryBox() {
    
        return hasBoundingBox;
    }
    
    /**
     * Returns true if the table has a boundary box that is used. False
     * otherwise.
     */
    public boolean isBoundaryBoxIncluded() {
        
        if (!hasBoundaryBox())
            return false;
        
        // The box is the last row, or the second to last when the empty row follows it.
        int row= files.size() -1;
        if (hasEmpty())
            row--;
        
        return (getRow(row)).isUsed();
    }
    
    /**
     * Returns true if the table has an empty node. False otherwise.
     */
    public boolean hasEmpty() {
        
        return hasEmpty;
    }
    
    /**
     * Adds a boundary box at the end of the table with the specified distance.
     */
    public void addBoundaryBox(float distance, boolean used) {
        
        if (hasBoundaryBox())
            return;
        
        ProjectTableRow boxRow = new ProjectTableRow((File)null,(File)null, 
                                                     (Object[][])null, 
                                                     distance, used);
        boxRow.setIsBoundaryBox(true);
        
        // The last level is the row before the empty row, if there is one.
        int nextRow = hasEmpty() ? getNumberRows()-1 : getNumberRows();
        ProjectTableRow lastRow = getRow(nextRow-1);
        if (lastRow != null) {
            // check if the distance is too small, correct it if it is
            if (lastRow.getDistance() > distance) {
                // The new row is too small. Get the spacing between the last
                // two levels.
                float dist = 10.0f;
                ProjectTableRow pLastRow = getRow(nextRow-2);
                if (pLastRow != null) {
                    dist = lastRow.getDistance() - pLastRow.getDistance();
                }
            
                distance = lastRow.getDistance() + dist;
                boxRow.setDistance(distance);
            }
            
        }
        
        // The box goes just before the empty row. If the empty row would then be nearer than the
        // box, it is moved out, keeping its gap to the preceding level. For example, levels ...,
        // 20 with empty at 30 and a box at 35 puts the empty row at 45.
        if (hasEmpty()) {
            // Make sure the empty node is still lower than the boundary distance
            int row = files.size();
            float emptyDistance = getEmptyDistance();
            
            if (emptyDistance < distance) {
                setEmptyDistance(distance + (emptyDistance - 
                                getRow(row-2).getDistance()));
            }
            
            files.add(row-1, boxRow);
        } else {
            files.add(boxRow);
        }
        hasBoundingBox = true;
        updateTable();
        tableValuesChanged(used);
    }
    
    public void removeBoundaryBox() {
    
        if (!hasBoundaryBox())
            return;
        
        int i;
        int num = files.size();
        ProjectTableRow row;
        boolean boundaryIncluded = true;
        
        // Searches from the end because the box sits near the tail.
        for (i = num-1; i >= 0; i--) {
            row = (ProjectTableRow) files.elementAt(i);
            if (row.isBoundaryBox()) {
                boundaryIncluded = row.isUsed();
                files.remove(row);
                hasBoundingBox = false;
                break;
            }
        }
        // Selecting row 0 and then clearing guarantees a selection event even when nothing was
        // selected, so valueChanged runs with no row and disables the row buttons.
        projectTable.getSelectionModel().setSelectionInterval(0,0);
        projectTable.getSelectionModel().clearSelection();
        
        updateTable();
        // Removing an unused box does not change the included output, so it is reported by its
        // used flag.
        tableValuesChanged(boundaryIncluded);
    }
    
    protected float getBoundaryBoxDistance() {
        
        if (!hasBoundaryBox())
            return -1f;
        
        int i;
        int num = files.size();
        ProjectTableRow row;
        
        for (i = num-1; i >= 0; i--) {
            row = (ProjectTableRow) files.elementAt(i);
            if (row.isBoundaryBox()) {
                return row.getDistance();
            }
        }
        
        return -1f;
    }
    
    
    protected void setBoundaryBoxDistance(float distance) {
        
        if (!hasBoundaryBox())
            return;
        
        int i;
        int num = files.size();
        ProjectTableRow row;
        
        for (i = num-1; i >= 0; i--) {
            row = (ProjectTableRow) files.elementAt(i);
            if (row.isBoundaryBox()) {
                row.setDistance(distance);
                return;
            }
        }
    }
    
    protected float getEmptyDistance() {
        
        if (!hasEmpty())
            return -1f;
        
        // Relies on the empty row always being last.
        int row = files.size();
        return ((ProjectTableRow) files.elementAt(row-1)).getDistance();
    }
    
    
    protected void setEmptyDistance(float distance) {
        
        if (!hasEmpty())
            return;
        
        int row = files.size();
        ((ProjectTableRow) files.elementAt(row-1)).setDistance(distance);
    }
    
    public void addEmpty(float distance, boolean used) {
        
        if (hasEmpty())
            return;
        
        ProjectTableRow emptyRow = new ProjectTableRow((File)null,(File)null, (Object[][])null, distance, used);
        emptyRow.setIsEmpty(true);
        
        // check if the distance is too small, correct it if it is
        int nextRow = getNumberRows();
        ProjectTableRow lastRow = getRow(nextRow-1);
        if (lastRow != null) {
            // check if the distance is too small, correct it if it is
            if (lastRow.getDistance() > distance) {
                // The new row is too small. Get the spacing between the last
                // two levels.
                float dist = 10.0f;
                ProjectTableRow pLastRow = getRow(nextRow-2);
                if (pLastRow != null) {
                    dist = lastRow.getDistance() - pLastRow.getDistance();
                }
            
                emptyRow.setDistance(lastRow.getDistance() + dist);
            }
                
        }
        
        files.add(emptyRow);
        hasEmpty = true;
        updateTable();
        tableValuesChanged(used);
    }
    
    public void removeEmpty() {
    
        if (!hasEmpty())
            return;
        
        // Same select-then-clear as in removeBoundaryBox to force valueChanged to reset the
        // buttons.
        projectTable.getSelectionModel().setSelectionInterval(0,0);
        projectTable.getSelectionModel().clearSelection();
        
        // The empty row is always last, so removing the tail removes it.
        boolean emptyIncluded = ((ProjectTableRow) files.remove(files.size()-1)).isUsed();
        hasEmpty = false;
        updateTable();
        tableValuesChanged(emptyIncluded);
    }
    
    /**
     * Moves the selected row one up on the list.
     */
    public void moveUp() {
        int row = projectTable.getSelectedRow();
    
        lastIndex = row-1;
        // swapRows also swaps the distances, so the column stays ascending.
        swapRows(row, row - 1);
        updateTable();
        
        // Keep the moved row selected
        projectTable.getSelectionModel().setSelectionInterval(row-1,row-1);
        // After the swap, the two indices hold the exchanged rows. Swapping two unused levels
        // changes nothing that is included.
        tableValuesChanged(getRow(row).isUsed() || getRow(row-1).isUsed());
    }
    
    /**
     * Moves the selected row one down on the list.
     */
    public void moveDown() {
        int row = projectTable.getSelectedRow();
        
        lastIndex = row+1;
        swapRows(row, row+1);
        updateTable();
        
        // Keep the moved row selected
        projectTable.getSelectionModel().setSelectionInterval(row+1,row+1);
        tableValuesChanged(getRow(row).isUsed() || getRow(row+1).isUsed());
    }
    
    /**
     * This method will act when the insert button is clicked, it will copy the
     * currently selected row to a point midway between the currently selected
     * row and the one below.
     */
    public void insertButton() {
        int row = getSelectedIndex();
        
        insertCopyAfter(row, false);
    }
    
    /**
     * This method will act when the remove button is clicked, it will remove
     * the selected row from the table.
     */
    public void deleteButton() {
        int row = getSelectedIndex();
        
        deleteRow(row, true);
    }
        
    
    protected void deleteRow(int row, boolean askFirst) {
        deleteRow(row, askFirst, true);
    }
        
    protected void removeRow(int row, boolean update) {
        
        // Row 0 is never removed.
        if (row < 1 || row > getNumberRows())
            return;
        
        ProjectTableRow tabRow = (ProjectTableRow) files.elementAt(row);
            
        // We have the row to be removed
        if (tabRow != null) {
                
            // Remove the row
            if (tabRow.isBoundaryBox()) {
                // Special rows go through their own removers so hasBoundingBox/hasEmpty are
                // cleared.
                removeBoundaryBox();
            } else if (tabRow.isEmpty()) {
                removeEmpty();
            } else {
                files.removeElementAt(row);
            }
            
            projectTable.getSelectionModel().setSelectionInterval(0,0);
            projectTable.getSelectionModel().clearSelection();
            // With update false (as in sortRow) the caller must refresh and notify itself.
            if (update) {
                updateTable();
            }
            if (update)
                tableValuesChanged(true);
        }
    }
    
    protected void deleteRow(int row, boolean askFirst, boolean update) {
        
        // Row 0 is never deleted.
        if (row < 1 || row > getNumberRows())
            return;
        
        ProjectTableRow tabRow = (ProjectTableRow) files.elementAt(row);
            
        // If we have what we want
        if (tabRow != null) {
        
            // Let's ask
            if (askFirst) {
                String msg;
                if (tabRow.isBoundaryBox())
                    msg = "Really remove boundary box";
                else if (tabRow.isEmpty())
                    msg = "Really remove empty node";
                else {
                    msg = "Really remove the model \"" + 
                            tabRow.getFile().getName() + "\"";
                }
                msg += " at distance " + tabRow.getDistance() + " from the list?";
            
                int result = JOptionPane.showConfirmDialog(parent, msg, 
                                            "Confirm Remove", 
                                            JOptionPane.YES_NO_OPTION,
                                            JOptionPane.WARNING_MESSAGE);
                                        
                // If we shouldn't delete it, return here
                if (result != JOptionPane.YES_OPTION)
                    return;
            }
                
            // Box and empty rows have no file, so they skip the dependency and disk prompts.
            if (!tabRow.isBoundaryBox() && !tabRow.isEmpty()) {
                // Before we forget about it, check if we should also delete something
                ProjectTableRow affectedRows[] =
                    getDeleteAffectingRows(tabRow.getFile());
                    
                // Levels generated from this file lose their original only after the user agrees,
                // so a refusal leaves everything unchanged.
                if (affectedRows != null && affectedRows.length > 0) {
                    // Construct message headers
                    String files = "";
                    if (affectedRows.length == 1) {
                        files = "The file " + affectedRows[0].getFile().getName();
                    } else {
                        files = "The files ";
                        for (int i = 0; i < affectedRows.length; i++) {
                            if (i > 0) {
                                files += (i == affectedRows.length -1) ? " and " : ", ";
                            }
                            files += affectedRows[i].getFile().getName();
                        }
                    }  
                    
                    // User needs to confirm that she should remove the level. This
                    // is quite serious.
                    int result = JOptionPane.showConfirmDialog(parent, 
                            files + " cannot be automatically generated " +
                            "in the future if " +
                            "you remove this level. Remove it anyway?", 
                            "Dependency Warning", 
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE);
                            
                    if (result != JOptionPane.YES_OPTION) {
                        return;
                    }
                    
                    // The original file of the dependent levels is gone
                    for (int i = 0; i < affectedRows.length; i++)
                        affectedRows[i].setOrigFile(null);
                }
                  
                // Ok, lets also check that we should delete the file on disk
                int result = JOptionPane.showConfirmDialog(parent, 
                        "Delete the original file " + tabRow.getFile().getName()
                        + " from disk?", 
                        "Delete From Disk", 
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE);
                                        
                // If we should just lose it
                if (result == JOptionPane.YES_OPTION)
                    tabRow.getFile().delete();
            }
                
            // Remove the row
            removeRow(row, update);
        }
    }
    
    /**
     * This method will act when the add button is clicked, it will add a
     * completely new level after the currently selected level.
     */
    public void addButton() {
        int row = getSelectedIndex();
        
        if (row < 0)
            return;
        
        ProjectTableRow model = getRow(row);
        
        // New levels are added only after model levels, never after a box or empty row.
        if (model.isEmpty() || model.isBoundaryBox())
            return;
        
        File name = LODToolUtil.getOpenFile(parent, null, 
                                    new ExtensionFileFilter("wrl", 
                                                            "VRML97 Models"));
        if (name == null)
            return;
        
        if (!name.exists())
            return;
                
        // Add the file
        if (name.exists()) {
            if (!name.canRead()) {
                JOptionPane.showMessageDialog(this, "No read access for " + 
                                         name.getName() + ".",
                                         "Read Error", 
                                         JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            // The new level copies the selected level's reduction values but has no original file,
            // so it is not treated as generated. The distance 5 is replaced by addRowAfter.
            addRowAfter(new ProjectTableRow(name, null, model.getValues(), 
                                            5, true), row, true); 
        }
    }
    
    /**
     * This method will act when the replace button is clicked, it will replace
     * the currently selected level with another model.
     */
    public void replaceButton() {
        int oldRow = getSelectedIndex();
        
        // The base row cannot be replaced.
        if (oldRow < 1)
            return;
        
        ProjectTableRow model = getRow(oldRow);
        
        if (model.isEmpty() || model.isBoundaryBox())
            return;
        
        // Should we really replace the level?
        
        // Before we forget about it, check if we should also delete something
        ProjectTableRow affectedRows[] =
            getDeleteAffectingRows(model.getFile());
        
        // The dependency warning comes before the file chooser. The dependents' original file is
        // only cleared once a readable replacement is chosen, so cancelling leaves them intact.
        if (affectedRows != null && affectedRows.length > 0) {
            // Construct message headers
            String files = "";
            if (affectedRows.length == 1) {
                files = "The file " + affectedRows[0].getFile().getName();
            } else {
                files = "The files ";
                for (int i = 0; i < affectedRows.length; i++) {
                    if (i > 0) {
                        files += (i == affectedRows.length -1) ? " and " : ", ";
                    }
                    files += affectedRows[i].getFile().getName();
                }
            }  
            
            // User needs to confirm that she should replace the level. This
            // is quite serious.
            int result = JOptionPane.showConfirmDialog(parent, 
                    files + " cannot be automatically generated " +
                    "in the future if " +
                    "you replace this level. Replace it anyway?" , 
                    "Dependency Warning", 
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE);
                            
            if (result != JOptionPane.YES_OPTION) {
                return;
            }
                    
        }
        
        File name = LODToolUtil.getOpenFile(this, null, 
                                    new ExtensionFileFilter("wrl", 
                                                            "VRML Models"));
        if (name == null)
            return;
        
        if (!name.exists())
            return;
        
        // Replace the file
        if (name.exists()) {
            if (!name.canRead()) {
                JOptionPane.showMessageDialog(this, "No read access for " + 
                                         name.getName() + ".",
                                         "Read Error", 
                                         JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            // The dependent levels can no longer be generated from this level
            if (affectedRows != null)
                for (int i = 0; i < affectedRows.length; i++)
                    affectedRows[i].setOrigFile(null);
                        
            // The level keeps its distance and reduction values, becomes included, and is no
            // longer tied to an original file.
            model.setFile(name);
            model.setOrigFile(null);
            model.setIsUsed(true);
            updateTable();
            tableValuesChanged(true);
        }
        
    }
    
    /**
     * The model reads the shared files Vector, so this must follow every direct change to it.
     * Callers reselect a row afterwards where needed.
     */
    protected void updateTable() {
        
        ((AbstractTableModel) tableModel).fireTableDataChanged();
    }
    
    /**
     * Changes the distance value of the specified row. In addition, if the new
     * distance does make the row out of order, i.e. the row is not at the
     * correct level, then it is sorted into the correct location.
     * @param row Index of the row that should be changed.
     * @param distance The distance that should become the new distance of the
     * row.
     * @param updateAll Whether the following rows should be moved by the same
     * amount when the new distance passes the next row.
     */
    public void changeRowDistance(int row, float distance, boolean updateAll) {
        // The base row's distance is fixed.
        if (row < 1)
            return;
        
        ProjectTableRow model = getRow(row);
        
        if (model == null)
            return;
        
        ProjectTableRow nextModel = getRow(row+1);
        
        // Without updateAll, at the last row, or when the next row is not passed, the edit goes
        // through the model's distance column (1) instead.
        if (!updateAll ||                       // Set only this distance
            nextModel == null ||                // Last row, cannot do more
            distance <= nextModel.getDistance() // New distance does not pass
                                                // the next
            ) {
            // Set only this distance
            tableModel.setValueAt(new Float(distance), row, 1); 
            return;
        }
        
        // We should move all levels by the same number of units as the 
        // specified row.
        
        // We begin by getting the difference between the new distance and the
        // old distance
        float difference = distance - model.getDistance();
        
        // Update the table model
        model.setDistance(distance);
        
        int numberRows = getNumberRows();
        
        // We move all other rows by the same number of units
        for (int i = row + 1; i < numberRows; i++) {
            
            model = getRow(i);
            model.setDistance(model.getDistance() + difference);
        }
        
        // We make the changes visible
        updateTable(); 
        
        // Notify the listeners that the table has changed
        tableValuesChanged(true);
    }
    
    /**
     * Changes the distance value of the specified row. In addition, if the new
     * distance does make the row out of order, i.e. the row is not at the
     * correct level, then it is sorted into the correct location.
     * @param row Index of the row that should be changed.
     * @param distance The distance that should become the new distance of the
     * row.
     */
    public void changeRowDistance(int row, float distance) {
       
        changeRowDistance(row, distance, false);
    }
      
    /**
     * Sorts a specific row into the correct location based on the distance.
     */
    protected void sortRow(int indexOfRow) {
        ProjectTableRow row = getRow(indexOfRow);
    
        // Box and empty rows keep their place at the end.
        if (row.isBoundaryBox() || row.isEmpty()) {
            updateTable();
            return;
        }
        
	    // Remove the row
	    removeRow(indexOfRow, false);

	    // Add it again
	    addLine(row.getFile(), row.getOrigFile(), row.getValues(), 
	                    row.getDistance(), row.isUsed());
    }
   
    /**
     * Swaps row number i with row number j in the table
     */
    protected void swapRows(int i, int j) {
        // Exchanges positions but also exchanges distances, so each slot keeps its distance. Row 2
        // (A at 20) and row 3 (B at 30) become B at 20 and A at 30.
        ProjectTableRow rowI = getRow(i);
        ProjectTableRow rowJ = getRow(j);
        float dist;
        
        dist = rowI.getDistance();
        rowI.setDistance(rowJ.getDistance());
        rowJ.setDistance(dist);
        files.set(i, rowJ);
        files.set(j, rowI);
    }
    
    public void addListener(ProjectTableChangeListener listener) {
        listeners.add(listener);
    }
    
    /**
     * Sets the enabled state of all components on the panel.
     */
    public void setEnabled(boolean enabled) {
        projectTable.setEnabled(enabled);
        // ANDs with the stored states so re-enabling restores the selection-based enablement.
        addButton.setEnabled(addButtonState && enabled);
        replaceButton.setEnabled(replaceButtonState && enabled);
        moveUp.setEnabled(moveUpState && enabled);
        moveDown.setEnabled(moveDownState && enabled);
        insertButton.setEnabled(insertButtonState && enabled);
        deleteButton.setEnabled(deleteButtonState && enabled);
    }
    
    public void reset() {
        // Selection is cleared before the rows go, so valueChanged does not run against rows that
        // no longer exist.
        projectTable.getSelectionModel().clearSelection();
        hasEmpty = false;
        hasBoundingBox = false;
        files.removeAllElements();
        addButtonState = replaceButtonState = moveUpState = moveDownState = 
            insertButtonState = deleteButtonState = false;
        addButton.setEnabled(addButtonState);
        replaceButton.setEnabled(replaceButtonState);
        moveUp.setEnabled(moveUpState);
        moveDown.setEnabled(moveDownState);
        insertButton.setEnabled(insertButtonState);
        deleteButton.setEnabled(deleteButtonState);
        updateTable();
    }
    
    public int findEnabledButtons() {
        int buttons = 0;
        
        // A disabled table reports no buttons, whatever the stored states are.
        if (!projectTable.isEnabled())
            return 0;
        
        if (addButtonState)
            buttons |= ADD_BUTTON;
        if (replaceButtonState)
            buttons |= REPLACE_BUTTON;
        if (moveUpState)
            buttons |= MOVE_UP_BUTTON;
        if (moveDownState)
            buttons |= MOVE_DOWN_BUTTON;
        if (insertButtonState)
            buttons |= INSERT_BUTTON;
        if (deleteButtonState)
            buttons |= DELETE_BUTTON;
            
        return buttons;
    }
    
    // ProjectTableChangeListener methods
    public void tableValuesChanged(boolean isModified) {
        // The table model also calls this, so model edits reach every registered listener.
        if (listeners != null) {
            for(int i = 0; i < listeners.size(); i++) {
                ((ProjectTableChangeListener) listeners.elementAt(i))
                    .tableValuesChanged(isModified);
            }
        }
    }
    
    /**
     * Called when a row is selected.
     */
    public void rowSelected(int index) {
        if (listeners != null) {
            for(int i = 0; i < listeners.size(); i++) {
                ((ProjectTableChangeListener) listeners.elementAt(i))
                    .rowSelected(index);
            }
        }
    }
    
    /**
     * Called when the table value changed.
     */
    public void reorderTable(int row) {
        // Called by the table model after a row edit: the row is re-sorted by its distance, then
        // listeners are notified.
        sortRow(row);
        tableValuesChanged(true);
    }
}
