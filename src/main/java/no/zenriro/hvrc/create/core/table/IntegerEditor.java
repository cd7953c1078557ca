package no.zenriro.hvrc.create.core.table;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;
import javax.swing.text.JTextComponent;

/**
 * Editor to support integers in a table
 * 
 * 
 */
public class IntegerEditor extends AbstractCellEditor implements
		TableCellEditor {
	private JTextField textField = new JTextField("");

	Integer currentValue;
	int row;
	int col;

	/**
	 * Constructor
	 */
	public IntegerEditor() {
		textField.setBorder(null);
		textField.addActionListener(new InputActionListener());

		textField.addFocusListener(new FocusAdapter() {

			// Selecting all text on focus means typing replaces the whole number.
			public void focusGained(FocusEvent e) {
				Component component = e.getComponent();
				if (component != null && component instanceof JTextComponent) {

					JTextComponent textComp = (JTextComponent) component;
					textField.setText(textComp.getText());
					textField.selectAll();

				}
			}
		});
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.CellEditor#getCellEditorValue()
	 */
	public Object getCellEditorValue() {
		// The typed text is read here. If it cannot be parsed, the last value is returned.
		try {
			currentValue = Integer.parseInt(textField.getText());
		} catch (NumberFormatException e) {
			// keep the last value
		}
		return currentValue;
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
		// For null, the text and currentValue are cleared.
		if (value == null) {
			currentValue = null;
			textField.setText("");
			return textField;
		}
		// The value's text must be a plain integer, or this throws NumberFormatException.
		currentValue = Integer.parseInt(value.toString());
		textField.setText(currentValue.toString());

		return textField;
	}

	/**
	 * Action listener for the text field
	 */
	private class InputActionListener implements ActionListener {
		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent
		 * )
		 */
		public void actionPerformed(ActionEvent e) {
			// getCellEditorValue reads the typed text, keeping the previous value when it cannot
			// be parsed. Editing stops either way, so the table always receives a value.
			fireEditingStopped();
		}
	}
}
