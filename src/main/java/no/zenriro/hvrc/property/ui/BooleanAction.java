package no.zenriro.hvrc.property.ui;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;

import no.zenriro.hvrc.property.Property;

/**
 * Swing action whose selected state mirrors a boolean property, for use by toggle buttons and
 * check box menu items. Property changes update its name, selection and enabled state, and
 * performing the action writes the selection back into the property.
 */
public class BooleanAction extends AbstractAction {

    private Property<Boolean> property;

    /**
     * With no property the action starts deselected.
     */
    public BooleanAction() {
        putValue(SELECTED_KEY, false);
    }

    public BooleanAction(Property<Boolean> property) {
        bindTo(property);
    }

    /**
     * Detaches from the previous property first, so a rebound action follows only one property;
     * passing null clears the name and selection.
     */
    public BooleanAction bindTo(Property<Boolean> property) {
        if (this.property != null) {
            this.property.removeListener(listener);
        }
        this.property = property;
        if (property != null) {
            putValue(NAME, property.getDisplayName());
            putValue(SELECTED_KEY, property.get());
            // The property holds this listener weakly, so it lives only as long as this action
            // keeps it in the field.
            property.addWeakListener(listener);
            setEnabled(!property.isReadOnly());
        } else {
            putValue(NAME, "");
            putValue(SELECTED_KEY, false);
        }
        return this;
    }

    /**
     * Field initializers run before any constructor body, so bindTo in the constructor already
     * sees this listener.
     */
    private final PropertyChangeListener listener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            putValue(SELECTED_KEY, property.get());
            setEnabled(!property.isReadOnly());
        }
    };

    @Override
    public void actionPerformed(ActionEvent e) {
        // The selection stored under SELECTED_KEY is written to the property; an unbound action
        // does nothing.
        if (property != null) property.set((Boolean) getValue(SELECTED_KEY));
    }

    public Property<Boolean> getProperty() {
        return property;
    }
}
