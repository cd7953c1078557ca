/*
 * Shows a modal dialog listing names in a two-column table, where the first column is a checkbox
 * that the user can tick row by row or for all rows at once. The dialog and its inner table model
 * share one Object[][] array: the model's constructor fills it and both read and write it
 * afterwards. After the dialog closes, getImportData turns each row into its name prefixed "PKG:"
 * if ticked or "SRV:" if not. It returns null if the dialog was cancelled.
 */
package no.zenriro.hvrc.create.layouttool.layout.io.modelloader.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import no.zenriro.hvrc.create.layouttool.LayoutToolI18N;

public class ImportDialog
        extends JDialog {

    /**
     * data must be non-null, because the model reads data.length; the table needs at least one row
     * for getColumnClass.
     */
    public ImportDialog(JFrame parent, String[] data) {

        // Must run first, since the table's scroll pane is added to centerPanel, which
        // initComponents creates.
        initComponents();

        // The model's constructor also fills this dialog's data array from the given names.
        tableModel = new ImportDataTableModel(data);
        JTable table = new JTable(tableModel);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        // Column 0 is the checkbox column, kept between 120 and 160 pixels wide while the name
        // column takes the rest.
        table.getTableHeader().getColumnModel().getColumn(0).setMaxWidth(PACKAGE_COLUMN_MAX_WIDTH);
        table.getTableHeader().getColumnModel().getColumn(0).setMinWidth(PACKAGE_COLUMN_MIN_WIDTH);
        JScrollPane scrollPane = new JScrollPane(table);
        centerPanel.add(scrollPane);

        // Packing after the scroll pane is added sizes the dialog to include the table.
        pack();
        setLocationRelativeTo(parent);
        // Being modal, showing the dialog blocks the caller until OK, Cancel or the close button
        // disposes it.
        setModal(true);
        setAlwaysOnTop(true);
    }

    /**
     * Call after the dialog closes, for example rows {true, "a"} and {false, "b"} give ["PKG:a",
     * "SRV:b"].
     */
    public String[] getImportData() {
        if (null != data) {
            ArrayList<String> importData = new ArrayList<String>();
            for (int i = 0; i < data.length; ++i) {
                // Rows whose first cell is not a Boolean are left out; the constructor and the
                // checkbox editor both store Booleans.
                if (data[i][0] instanceof Boolean) {
                    if ((Boolean) data[i][0]) {
                        importData.add("PKG:".concat(data[i][1].toString()));
                    } else {
                        importData.add("SRV:".concat(data[i][1].toString()));
                    }
                }
            }
            return importData.toArray(new String[importData.size()]);
        }
        // Null after a cancel, because the cancel handler clears data.
        return null;
    }

    private static final int PACKAGE_COLUMN_MAX_WIDTH = 160;
    private static final int PACKAGE_COLUMN_MIN_WIDTH = 120;
    private JPanel centerPanel;
    private JPanel southPanel;
    private JPanel jPanel1;
    private JCheckBox applyToAllButton;
    private JPanel jPanel2;
    private JButton cancelButton1;
    private JButton okButton1;
    /**
     * Filled by the table model's constructor and set back to null on cancel.
     */
    private Object[][] data = null;
    private ImportDataTableModel tableModel;

    /**
     * Places the table area in the centre, with the apply-to-all checkbox on the left and Cancel
     * and OK on the right below it.
     */
    private void initComponents() {
        centerPanel = new JPanel();
        southPanel = new JPanel();
        jPanel1 = new JPanel();
        applyToAllButton = new JCheckBox();
        jPanel2 = new JPanel();
        cancelButton1 = new JButton();
        okButton1 = new JButton();

        //======== this ========
        Container contentPane = getContentPane();
        // Closing the window is a cancel.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                cancelButton1ActionPerformed(null);
            }
        });

        //======== centerPanel ========
        {
            centerPanel.setLayout(new BorderLayout());
        }
        contentPane.add(centerPanel, BorderLayout.CENTER);

        //======== southPanel ========
        {
            southPanel.setLayout(new BorderLayout());

            //======== jPanel1 ========
            {
                jPanel1.setLayout(new FlowLayout(FlowLayout.LEFT));

                //---- applyToAllButton ----
                applyToAllButton.setSelected(false);
                applyToAllButton.setText(LayoutToolI18N.getString("Apply_To_All")); //$NON-NLS-1$
                applyToAllButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        applyToAllButtonActionPerformed(e);
                    }
                });
                jPanel1.add(applyToAllButton);
            }
            southPanel.add(jPanel1, BorderLayout.WEST);

            //---- cancelButton1 ----
            cancelButton1.setText(LayoutToolI18N.getString("Cancel")); //$NON-NLS-1$
            cancelButton1.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    cancelButton1ActionPerformed(e);
                }
            });
            jPanel2.add(cancelButton1);

            //---- okButton1 ----
            okButton1.setText(LayoutToolI18N.getString("OK")); //$NON-NLS-1$
            okButton1.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    okButton1ActionPerformed(e);
                }
            });
            jPanel2.add(okButton1);
        }
        southPanel.add(jPanel2, BorderLayout.EAST);
        contentPane.add(southPanel, BorderLayout.SOUTH);
    }

    private void cancelButton1ActionPerformed(ActionEvent e) {
        // Clearing data is what tells getImportData the user cancelled, with Cancel or the window's
        // close button.
        data = null;
        dispose();
    }

    /**
     * Keeps data, so getImportData returns the user's choices.
     */
    private void okButton1ActionPerformed(ActionEvent e) {
        dispose();
    }

    /**
     * Copies the checkbox's current state into every row, so unticking it clears all rows; each
     * write goes through setValueAt and refreshes that cell.
     */
    private void applyToAllButtonActionPerformed(ActionEvent e) {
        for (int i = 0; i < tableModel.getRowCount(); ++i) {
            tableModel.setValueAt(applyToAllButton.isSelected(), i, 0);
        }
    }

    /**
     * An inner non-static class, so it can read and replace the enclosing dialog's data array.
     */
    class ImportDataTableModel
            extends AbstractTableModel {

        /**
         * The parameter shadows the outer field, hence the qualified ImportDialog.this.data when
         * writing it.
         */
        public ImportDataTableModel(String[] data) {
            columnNames[0] = LayoutToolI18N.getString("Use_From_Package");
            columnNames[1] = LayoutToolI18N.getString("Name");
            ImportDialog.this.data = new Object[data.length][2];
            for (int i = 0; i < data.length; ++i) {
                // Every row starts unticked, so a name the user leaves alone is returned with
                // "SRV:".
                ImportDialog.this.data[i][0] = Boolean.valueOf(false);
                ImportDialog.this.data[i][1] = data[i];
            }
        }
        /**
         * Field initializers run before the constructor body, so this array already exists when
         * the constructor sets the names.
         */
        String[] columnNames = new String[2];

        public int getColumnCount() {
            return columnNames.length;
        }

        public int getRowCount() {
            return data.length;
        }

        @Override
        public String getColumnName(int col) {
            return columnNames[col];
        }

        public Object getValueAt(int row, int col) {
            return data[row][col];
        }

        @Override
        public Class getColumnClass(int c) {
            // Row 0's value type picks the renderer, so the Boolean column shows checkboxes; this
            // needs at least one row.
            return getValueAt(0, c).getClass();
        }

        /*
         * Only the "use from package" column is editable.
         */
        @Override
        public boolean isCellEditable(int row, int col) {
            if (col == 0) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void setValueAt(Object value, int row, int col) {
            // Writes into the shared array and then fires an update so the table repaints that
            // cell.
            data[row][col] = value;
            fireTableCellUpdated(row, col);
        }

    }

}
