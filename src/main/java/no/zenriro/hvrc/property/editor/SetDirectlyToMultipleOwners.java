/*
 * Forwards every edit request to the same-named property on each owner in a list and sets the new
 * value there, ignoring the property the editor passed in, so one editor can drive many owners at
 * once.
 */
package no.zenriro.hvrc.property.editor;

import java.util.List;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwner;

/**
 * This PropertyEditorListener just sets new values directly onto properties of multiple owners, using
 * a given property name.
 */
public class SetDirectlyToMultipleOwners implements PropertyEditorListener {
	private final List<? extends PropertyOwner> owners;
	private final String propertyName;
	
	public SetDirectlyToMultipleOwners(List<? extends PropertyOwner> owners, String propertyName) {
		this.owners = owners;
		this.propertyName = propertyName;
	}
	
	public void requestPropertyAdjust(Property property, Object values1, Object values2) {
		applyNeyValue(values2);
	}
	
	public void requestPropertyChange(Property property, Object values1, Object values2) {
		applyNeyValue(values2);
	}
	
	/**
	 * Owners that return null for the name are skipped, so the list may mix owners with and
	 * without the property.
	 */
	private void applyNeyValue(Object newValue) {
		Property p2;
		for (PropertyOwner owner: owners) {
			p2 = owner.getProperty(propertyName);
			if (p2 != null) {
				p2.set(newValue);
			}
		}
	}
	
}
