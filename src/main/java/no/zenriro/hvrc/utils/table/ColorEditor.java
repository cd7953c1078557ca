/*
 * Edits a java.awt.Color table cell through a borderless button that shows the cell's colour and
 * opens a modal colour chooser. getTableCellEditorComponent loads the value, the chooser's OK
 * handler replaces it, and closing the dialog stops editing so the table reads getCellEditorValue;
 * cancel keeps the old colour.
 */
package no.zenriro.hvrc.utils.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * An editor for Colours.
 */
public class ColorEditor extends AbstractCellEditor implements TableCellEditor,
		ActionListener {
	
	private Color currentColour;

	private JButton button = new JButton();

	private JColorChooser colourChooser;

	private JDialog colourChooserDialog;

	public ColorEditor() {
		
		button.setBorderPainted(false);
		colourChooser = new JColorChooser();
		// OK is handled by this editor's actionPerformed; cancel has no listener.
		colourChooserDialog = JColorChooser.createDialog(button, ResourceBundle
				.getBundle("no/zenriro/hvrc/utils/utils").getString("Colours"),
				true, colourChooser, this, null);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				button.setBackground(currentColour);
				colourChooser.setColor(currentColour);
				// This call blocks until the dialog closes; fireEditingStopped then commits
				// currentColour, which changed only if OK was pressed.
				colourChooserDialog.setVisible(true);
				fireEditingStopped();
			}
		});
	}

	/**
	 * Handles the ok button being pressed.
	 */
	public void actionPerformed(ActionEvent e) {
		currentColour = colourChooser.getColor();
	}

	public Object getCellEditorValue() {
		return currentColour;
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
			int row, int column) {
		currentColour = (Color) value;
		button.setBackground(currentColour);
		return button;
	}
}
