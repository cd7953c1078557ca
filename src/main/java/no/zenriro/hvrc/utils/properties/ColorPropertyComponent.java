package no.zenriro.hvrc.utils.properties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyEditor;

import javax.swing.JColorChooser;
import javax.swing.JLabel;

/**
 * Shows the colour as the label background, and a click opens a colour chooser.
 */
public class ColorPropertyComponent extends EditorComponent {

	private JLabel colorLbl = new JLabel();
	private Color color;

	public ColorPropertyComponent(PropertyEditor propertyEditor) {
		colorLbl.setOpaque(true);
		colorLbl.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				Color c = ColorPropertyComponent.this.color;
				// Returns null when the chooser is cancelled, and then nothing changes.
				c = JColorChooser.showDialog(ColorPropertyComponent.this, "Choose_Color", c);
				if (c != null) {
					color = c;
					propertyEditor.setValue(c);
					colorLbl.setBackground(c);
				}
			}
		});
		add(colorLbl, BorderLayout.CENTER);
		// Without a Color value the label keeps its default background and getValue returns null.
		if (propertyEditor != null && propertyEditor.getValue() instanceof Color) {
			color = (Color) propertyEditor.getValue();
			colorLbl.setBackground(color);
		}
	}

	/**
	 * Returns the current value of the color setting.
	 * 
	 * @return A <code>Color</code> object value.
	 */
	@Override
	public Object getValue() {
		return color;
	}

	/**
	 * Sets the value of the color setting.
	 * 
	 * @param value
	 *            The new value of the color setting.
	 */
	@Override
	public void setValue(Object value) {
		// Non-Color values are ignored, and this never writes to the property editor.
		if (value instanceof Color) {
			color = (Color) value;
			colorLbl.setBackground(color);
		}
	}

}
