/*
 * Displays Float distances, which are held in metres, as text with at most three fraction digits.
 * The value is first converted to feet when UnitConverter reports the imperial unit, and non-Float
 * values are shown through toString. One borderless text field is reused for every cell.
 */
package no.zenriro.hvrc.create.core.table;

import java.awt.Component;
import java.text.NumberFormat;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellRenderer;

import no.zenriro.hvrc.utils.text.UnitConverter;

/**
 * Custom table cell renderer for distances
 * 
 * 
 */
public class DistanceRenderer implements TableCellRenderer {

	NumberFormat numberFormat;
	JTextField label = new JTextField();

	/**
	 * Constructor
	 */
	public DistanceRenderer() {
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
			
			// Convert metres to feet if imperial
			if(UnitConverter.getUnit() == UnitConverter.IMPERIAL) {
				// The conversion affects only the displayed text, and the cell value stays in
				// metres.
				value = (float) UnitConverter.toFeet((Float) value);
			}
			
			// Formatting rounds to three digits, so 1.23456 shows as "1.235" in an English locale.
			label.setText(numberFormat.format(Float
					.parseFloat(value.toString())));

		} else {
			label.setText(value.toString());
		}

		return label;
	}

}
