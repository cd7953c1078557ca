/*
 * Receives edit requests from editors, adjust for in-progress values and change for committed
 * ones, with old and new values.
 */
package no.zenriro.hvrc.property.editor;

import no.zenriro.hvrc.property.Property;

public interface PropertyEditorListener {
    void requestPropertyAdjust(Property property, Object oldValue, Object newValue);

    void requestPropertyChange(Property property, Object oldValue, Object newValue);
}
