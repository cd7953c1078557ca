package no.zenriro.hvrc.lodtool.gui;

import com.trapezium.chisel.ChiselSet;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * class to create and access the main options settings panel
 */
public class ReducePanel extends JPanel {

    // BACKEND
    protected ChiselSet set;
    /**
     * One row per chisel, at the same index as in the chisel set.
     */
    protected ReducePanelRow[] mainRows;

    // SETTINGS IN USE
    protected boolean isActive = true;
    protected Object[][] defaultValues = null;

    public ReducePanel(ChiselSet set) {
        this.set = set;
        makeGUI();
    }

    protected void makeGUI() {
        int numChisels = set.getNumberChisels();
        mainRows = new ReducePanelRow[numChisels];

        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        for (int i = 0; i < numChisels; i++) {
            mainRows[i] = new ReducePanelRow(set, i, true);
            this.add(mainRows[i]);
        }
    }

    public int getNumberRows() {
        return (mainRows.length);
    }

    public ReducePanelRow getRow(int i) {
        // An out-of-range index gives null rather than an exception.
        if (mainRows.length == 0 || i >= mainRows.length || i < 0)
            return null;
        return mainRows[i];
    }

    /**
     * @return the values given by the gui in a collection
     */
    public Object[][] getCurrentValues() {

        int rows = getNumberRows();
        Object[][] values = new Object[rows][];
        for (int i = 0; i < rows; i++) {
            ReducePanelRow row = getRow(i);
            int options = row.getNumberOptions();
            // Row layout: element 0 is the enabled Boolean, followed by the option values.
            // Example: 2 options give an array of length 3. setValues expects the same layout.
            values[i] = new Object[options + 1];

            // Enabled
            values[i][0] = new Boolean(row.isEnabled());

            for (int r = 0; r < options; r++) {
                values[i][r + 1] = row.getValue(r);
            }
        }
        return values;
    }

    /**
     * @param index row to check
     * @return enabled status of a particular row from the gui
     */
    public boolean isSelected(int index) {
        if (mainRows.length == 0 || index >= mainRows.length || index < 0)
            return false;
        return mainRows[index].isEnabled();
    }

    /**
     * @return total number of gui rows selected;
     */
    public int getNumberSelectedRows() {
        int count = 0;
        for (int i = 0; i < mainRows.length; i++) {
            if (isSelected(i))
                count++;
        }
        return count;
    }


    /**
     * Given the collection of values, sets the enabled flag
     * and the received option values for the relative row.
     * A null collection greys out the gui.
     *
     * @param values the collection of values for each row
     */
    public void setValues(Object[][] values) {

        // Null greys out the rows and leaves their values as they are.
        if (values == null) {
            setActive(false);
            return;
        }
        setActive(true);

        // set as given.
        for (int i = 0; i < values.length; i++) {
            // values must not have more entries than the panel has rows, because getRow returns
            // null beyond the last row.
            ReducePanelRow row = getRow(i);
            row.setEnabled(((Boolean) values[i][0]).booleanValue());

            for (int k = 1; k < values[i].length; k++) {
                row.setValue(k - 1, values[i][k]);
            }
        }
    }

    /**
     * Enables the current values to be altered by the user.
     *
     * @param status true for selectable, false for greyed out
     */
    public void setActive(boolean status) {
        // Does nothing when the state is unchanged, so the rows are not set again.
        if (isActive == status)
            return;

        isActive = status;
        for (int i = 0; i < mainRows.length; i++) {
            mainRows[i].setActive(status);
        }
    }


    public void reset() {
        // Does nothing until defaults are set. The defaults array is kept by reference.
        if (defaultValues != null)
            setValues(defaultValues);
    }

    public void setDefaultValues(Object[][] values) {
        this.defaultValues = values;
    }
}
