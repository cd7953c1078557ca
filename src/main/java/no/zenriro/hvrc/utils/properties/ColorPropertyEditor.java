package no.zenriro.hvrc.utils.properties;

import java.awt.Component;
import java.beans.PropertyEditorSupport;

/**
 * Each getCustomEditor call builds a new ColorPropertyComponent bound to this editor.
 */
public class ColorPropertyEditor extends PropertyEditorSupport {

	/**
	 * A method that returns the custom property editor for editing the colors of
	 * the <code>ColorPropertyComponent</code>.
	 * 
	 * @return A <code>JComponent</code> that enables to set the color for a color
	 *         property.
	 */
	@Override
	public Component getCustomEditor() {
		return new ColorPropertyComponent(this);
	}

	@Override
	public boolean supportsCustomEditor() {
		return true;
	}

	@Override
	public boolean isPaintable() {
		return true;
	}

}
