/*
 * Shows Float cell values as text with at most three fraction digits in the default locale format,
 * and other values through toString. One borderless text field is reused for every cell.
 */
package no.zenriro.hvrc.create.core.table;

import java.awt.Component;
import java.text.NumberFormat;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellRenderer;

/**
 * Custom table cell renderer for floats
 * 
 * 
 */
public class FloatRenderer implements TableCellRenderer {

	NumberFormat numberFormat;
	JTextField label = new JTextField();

	/**
	 * Constructor
	 */
	public FloatRenderer() {
		numberFormat = NumberFormat.getNumberInstance();
		numberFormat.setMaximumFractionDigits(3);

		label.setBorder(null);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax
	 * .swing.JTable, java.lang.Object, boolean, boolean, int, int)
	 */
	public Component getTableCellRendererComponent(JTable mainTable,
			Object value, boolean isSelected, boolean hasFocus, int row,
			int column) {
		if (value instanceof Float) {

			// For example, 2.0f shows as "2" and 1.23456f shows as "1.235".
			label.setText(numberFormat.format(Float
					.parseFloat(value.toString())));

		} else {
			// The value must not be null here.
			label.setText(value.toString());
		}

		return label;
	}

}
