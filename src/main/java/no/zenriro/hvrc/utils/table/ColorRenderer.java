package no.zenriro.hvrc.utils.table;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Renders a Color cell as a swatch filled with the colour; the tooltip gives its RGB values. Any
 * other value (a row renderer also draws the row's name cell) is shown as text.
 * The renderer is its own component, so tables can tell colour cells by the component's class.
 */
public class ColorRenderer extends JLabel implements TableCellRenderer {

	private final boolean isBordered;

	/**
	 * @param isBordered true to frame the swatch in the cell's (selection) background colour
	 */
	public ColorRenderer(boolean isBordered) {
		this.isBordered = isBordered;
		setOpaque(true);
	}

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		Color colour = value instanceof Color ? (Color) value : null;
		setBackground(colour != null ? colour : table.getBackground());
		setText(colour == null && value != null ? value.toString() : "");
		setFont(table.getFont());
		if (isBordered) {
			Color frame = isSelected ? table.getSelectionBackground() : table.getBackground();
			setBorder(BorderFactory.createMatteBorder(2, 5, 2, 5, frame));
		}
		setToolTipText(colour == null ? null
				: "RGB " + colour.getRed() + ", " + colour.getGreen() + ", " + colour.getBlue());
		return this;
	}
}
