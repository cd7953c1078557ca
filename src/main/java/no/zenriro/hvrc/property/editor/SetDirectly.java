package no.zenriro.hvrc.property.editor;

import no.zenriro.hvrc.property.Property;

/** This PropertyEditorListener just sets new values directly onto the property. */
public class SetDirectly implements PropertyEditorListener {
	/**
	 * Shared instance; the class keeps no state, so one object serves every property.
	 */
	public static final SetDirectly INSTANCE = new SetDirectly();
	
	/**
	 * Both methods ignore values1 and set values2, so values sent while adjusting are applied at
	 * once too.
	 */
	public void requestPropertyAdjust(Property property, Object values1, Object values2) {
		property.set(values2);
	}

	public void requestPropertyChange(Property property, Object values1, Object values2) {
		property.set(values2);
	}

}
