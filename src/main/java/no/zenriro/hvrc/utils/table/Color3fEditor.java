/*
 * Edits a Color3f table cell through a borderless button painted in the cell's colour; clicking
 * the button opens a modal colour chooser seeded with that colour. The table first calls
 * getTableCellEditorComponent, which stores the cell value in currentColour. The chooser's OK
 * handler replaces that value with the chosen colour and notifies any registered ColorListener.
 * Closing the dialog then stops editing, so the table reads getCellEditorValue; cancel leaves
 * currentColour unchanged and the old value is written back.
 */
package no.zenriro.hvrc.utils.table;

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

import org.jogamp.vecmath.Color3f;

/**
 * An editor for org.jogamp.vecmath.Color3f objects ie colours stored as 3 floating
 * point numbers (red, green and blue intensities) in the range 0 to 1.
 */
public class Color3fEditor extends AbstractCellEditor implements TableCellEditor,
		ActionListener {
	
	private Color3f currentColour;

	private JButton button = new JButton();

	private JColorChooser colourChooser;

	private JDialog colourChooserDialog;
	
	private ColorListener colorListener;

	public Color3fEditor() {
		button.setBorderPainted(false);
		colourChooser = new JColorChooser();
		// The dialog is modal; OK calls this editor's actionPerformed, and cancel has no listener.
		colourChooserDialog = JColorChooser.createDialog(button, ResourceBundle
				.getBundle("no/zenriro/hvrc/utils/utils").getString("Colours"),
				true, colourChooser, this, null);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				button.setBackground(new java.awt.Color(currentColour.x, currentColour.y, currentColour.z));
				colourChooser.setColor(new java.awt.Color(currentColour.x, currentColour.y, currentColour.z));
				// setVisible blocks until the modal dialog closes, so editing stops only after the
				// user has chosen or cancelled.
				colourChooserDialog.setVisible(true);
				fireEditingStopped();
			}
		});
	}

	/**
	 * Handles the ok button being pressed.
	 */
	public void actionPerformed(ActionEvent e) {
		// For an sRGB colour, getColorComponents yields red, green and blue as floats from 0 to 1,
		// the range Color3f holds.
		currentColour = new Color3f(colourChooser.getColor().getColorComponents(null));
		if (colorListener != null) {
			colorListener.colorSelected(currentColour);
		}
	}

	public Object getCellEditorValue() {
		return currentColour;
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
			int row, int column) {
		currentColour = (Color3f) value;
		button.setBackground(new java.awt.Color(currentColour.x, currentColour.y, currentColour.z));
		return button;
	}
	
	/**
	 * Register with the editor to receive notifications when the colour is selected.
	 * @param colorListener
	 */
	public void setColorListener(ColorListener colorListener) {
		this.colorListener = colorListener;
	}
	
	public void setLocationRelativeTo(Component comp) {
		colourChooserDialog.setLocationRelativeTo(comp);
	}
}
