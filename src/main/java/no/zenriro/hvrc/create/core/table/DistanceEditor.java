package no.zenriro.hvrc.create.core.table;

import java.awt.Component;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

import no.zenriro.hvrc.utils.text.UnitConverter;

/**
 * Table cell editor for distances stored in metres, shown in feet when the
 * imperial unit is selected.
 */
public class DistanceEditor extends AbstractCellEditor implements
		TableCellEditor {
	JTextField textField;

	NumberFormat numberFormat;

	Float currentValue = null;

	/**
	 * Constructor
	 */
	public DistanceEditor() {
		textField = new JTextField();
		textField.setBorder(null);
		numberFormat = NumberFormat.getNumberInstance();
		numberFormat.setMaximumFractionDigits(3);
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
		if (value instanceof Float) {
			// keep the stored value in metres so a failed parse restores it unchanged
			currentValue = (Float) value;

			// When getUnit() returns 1, the text shows feet. The model value itself stays in
			// metres.
			if(UnitConverter.getUnit() == UnitConverter.IMPERIAL) {
				value = (float) UnitConverter.toFeet((Float) value);
			}			
			// At most three fraction digits are shown, so 1.23456 displays as "1.235" with the
			// locale's decimal separator.
			textField.setText(numberFormat.format(Float
					.parseFloat(value.toString())));
		} else {
			currentValue = null;
			textField.setText(String.valueOf(value));

		}

		return textField;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.CellEditor#getCellEditorValue()
	 */
	public Object getCellEditorValue() {
		Float value;
		String text = textField.getText();
		try {
			// Parsing reads a leading number and ignores trailing text, so "12 ft" yields 12. With
			// unit 1 it is converted back, so the result is always in metres.
			value = Float.valueOf(numberFormat.parse(text).toString());
			if(UnitConverter.getUnit() == UnitConverter.IMPERIAL) {
	 			value = (float) UnitConverter.toMetres(value);
	 		} 
		} catch (ParseException e) {
			// If the cell did not hold a Float when editing began, this fallback is null.
			value = currentValue;
		}

		return value;
	}

}
