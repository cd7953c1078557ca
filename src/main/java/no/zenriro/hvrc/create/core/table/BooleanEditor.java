/*
 * Edits a boolean table cell with a two-item combo box: getTableCellEditorComponent turns the
 * incoming Boolean into a selected index, picking an item ends the edit at once, and
 * getCellEditorValue turns the selected index back into a Boolean.
 */
package no.zenriro.hvrc.create.core.table;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Works with the boolean table model for
 * boolean editing.
 * 
 */
public class BooleanEditor extends AbstractCellEditor implements TableCellEditor {

    private JComboBox button;
    /**
     * The order is part of the mapping: index 0 is the localized "No" and index 1 is "Yes".
     * Swapping the entries would flip every value read and written.
     */
    private String[] options = new String[] { ResourceBundle.getBundle(
            "no/zenriro/hvrc/create/core/core").getString("No"), ResourceBundle
                    .getBundle("no/zenriro/hvrc/create/core/core").getString("Yes") };

    /**
     * Constructor
     */
    public BooleanEditor() {
        button = new JComboBox(options);
        button.putClientProperty("JComboBox.isSquare", Boolean.TRUE); //$NON-NLS-1$
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Ending the edit as soon as an item is chosen makes the table read
                // getCellEditorValue and store the result without a further click.
                fireEditingStopped();
            }
        });
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.CellEditor#getCellEditorValue()
     */
    public Object getCellEditorValue() {
        Boolean b;
        // Index 1 gives true. Index 0 and any other index, including -1 when nothing is selected,
        // give false.
        switch (button.getSelectedIndex()) {
        case 1:
            b = true;
            break;
        case 0:
        default:
            b = false;
        }
        return b;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * javax.swing.table.TableCellEditor#getTableCellEditorComponent(javax.
     * swing.JTable, java.lang.Object, boolean, int, int)
     */
    public Component getTableCellEditorComponent(JTable table, Object value,
            boolean isSelected, int row, int column) {
        // The value must be a non-null Boolean, because the cast or the unboxing throws otherwise.
        if ((Boolean) value) {
            button.setSelectedIndex(1);
        } else {
            button.setSelectedIndex(0);
        }
        return button;
    }
}
