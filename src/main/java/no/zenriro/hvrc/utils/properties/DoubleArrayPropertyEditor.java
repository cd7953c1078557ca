/*
 * Property editor for double[] values that returns a DoubleArrayPropertyComponent bound to itself
 * as its custom editor.
 */
package no.zenriro.hvrc.utils.properties;

import java.awt.Component;
import java.beans.PropertyEditorSupport;

public class DoubleArrayPropertyEditor extends PropertyEditorSupport {

	@Override
	public Component getCustomEditor() {
		return new DoubleArrayPropertyComponent(this);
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
