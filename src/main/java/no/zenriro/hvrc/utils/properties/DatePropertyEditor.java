package no.zenriro.hvrc.utils.properties;

import java.awt.Component;
import java.beans.PropertyEditorSupport;

/**
 * Each getCustomEditor call builds a new DatePropertyComponent bound to this editor.
 */
public class DatePropertyEditor extends PropertyEditorSupport {

	/**
	 * A method that returns the custom property editor for editing the date
	 * of the <code>DatePropertyComponent</code>.
	 * 
	 * @return A <code>JComponent</code> that enables to set the date for a date
	 *         property.
	 */
	@Override
	public Component getCustomEditor() {
		return new DatePropertyComponent(this);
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
