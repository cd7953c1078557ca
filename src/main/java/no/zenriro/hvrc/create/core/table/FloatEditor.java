/*
 * Edits Float cells in a borderless text field. At the start of an edit, the value is formatted
 * with up to three fraction digits and remembered. At the end, the text is parsed with the same
 * format, and when parsing fails the remembered value is returned, which is null for a non-Float
 * cell.
 */
package no.zenriro.hvrc.create.core.table;

import java.awt.Component;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

/**
 * Custom table cell editor for floats, using a text field.
 * 
 * 
 */
public class FloatEditor extends AbstractCellEditor implements TableCellEditor {
	JTextField textField;

	NumberFormat numberFormat;

	/**
	 * This holds the fallback returned when the typed text cannot be parsed.
	 */
	Float currentValue = null;

	/**
	 * Constructor
	 */
	public FloatEditor() {
		textField = new JTextField();
		textField.setBorder(null);
		numberFormat = NumberFormat.getNumberInstance();
		// Because display rounds to three digits, committing an unchanged cell that held 0.12345
		// stores 0.123.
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
			textField.setText(numberFormat.format(Float
					.parseFloat(value.toString())));
			currentValue = (Float) value;
		} else {
			textField.setText(String.valueOf(value));
			currentValue = null;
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
			// NumberFormat.parse reads the longest leading number, so "12abc" yields 12. Empty
			// text or text without a leading number throws ParseException.
			value = Float.valueOf(numberFormat.parse(text).toString());
		} catch (ParseException e) {
			value = currentValue;
		}

		return value;
	}

}
