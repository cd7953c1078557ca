/*
 * Renders table cells with one opaque label that shows the localized "Yes" or "No" for Boolean
 * values and toString text for anything else. When hasBorder is set, the label is padded with a
 * matte border in either the table's selection colour or its background colour. Each border is
 * built on first use and reused after that. The same label is returned for every cell, so its text
 * and border are set again on each call.
 */
package no.zenriro.hvrc.create.core.table;

import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

/**
 * Works with the boolean table model for rendering the
 * boolean value.
 * 
 */
public class BooleanRenderer extends JLabel implements TableCellRenderer {

    /**
     * These are built lazily and cached. The colour is taken from the table when each border is
     * first created and is not read again.
     */
    protected Border unselectedBorder = null;
    protected Border selectedBorder = null;
    protected boolean hasBorder = true;

    /**
     * Constructor
     * @param hasBorder
     */
    public BooleanRenderer(boolean hasBorder) {
        super();
        this.hasBorder = hasBorder;
        // A JLabel is transparent by default, and making it opaque lets it paint its own
        // background behind the text.
        setOpaque(true);

    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax
     * .swing.JTable, java.lang.Object, boolean, boolean, int, int)
     */
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {

        if (value instanceof Boolean) {
            Boolean boolVal = (Boolean) value;

            // When hasBorder is false, the border is never touched.
            if (hasBorder) {
                if (isSelected) {
                    if (selectedBorder == null) {
                        // The matte insets are 2 pixels top and bottom and 5 pixels left and
                        // right. The selection colour lets the padding blend with a highlighted
                        // row.
                        selectedBorder = BorderFactory.createMatteBorder(2, 5,
                                2, 5, table.getSelectionBackground());
                    }
                    setBorder(selectedBorder);
                } else {
                    if (unselectedBorder == null) {
                        unselectedBorder = BorderFactory.createMatteBorder(2, 5,
                                2, 5, table.getBackground());
                    }
                    setBorder(unselectedBorder);
                }
            }
            // The text is looked up from the bundle on every render rather than cached.
            if (boolVal) {
                setText(ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core")
                        .getString("Yes"));
            } else {
                setText(ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core")
                        .getString("No"));
            }
        } else {
            // For non-Boolean cells, the value must not be null here.
            setText(value.toString());
        }
        return this;
    }
}
