/*
 * Keeps a Property and a JavaFX ObjectProperty in step in both directions. Changes to the Property
 * are copied to the object property through LogicUtils.runInFxThread. Changes on the FX side are
 * written straight into the Property on whatever thread fired them. The constructor registers both
 * listeners and pushes the starting value. Call destroy to detach them.
 */
package no.zenriro.hvrc.vreng.logic.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.vreng.logic.LogicUtils;

public class BiDirObjectBinding {

    private final Property property;

    private final ObjectProperty objectProperty;

    private final PropertyChangeListener propertyChangeListener;

    private final ChangeListener<Object> objectListener;

    public BiDirObjectBinding(final Property property, final ObjectProperty objectProperty) {
        this.property = property;
        this.objectProperty = objectProperty;
        propertyChangeListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent evt) {
                applyProperty(property, objectProperty);
            }
        };
        property.addListener(propertyChangeListener);

        // Every FX-side change is copied into the Property as is, with no type check or
        // conversion.
        objectListener = (value, oldValue, newValue) -> property.set(objectProperty.getValue());
        objectProperty.addListener(objectListener);

        // Push initial property value to the object property
        applyProperty(property, objectProperty);
    }

    private static void applyProperty(final Property property, final ObjectProperty objectProperty) {
        property.get();
        LogicUtils.runInFxThread(() -> {
            // The comparison is by reference, so the write is skipped only when the object
            // property already holds the very same object.
            if (objectProperty.getValue() != property.get()) {
                objectProperty.setValue(property.get());
            }
        });
    }

    /**
     * Until this is called, both listeners stay registered and the two sides remain linked.
     */
    public void destroy() {
        property.removeListener(propertyChangeListener);
        objectProperty.removeListener(objectListener);
    }

}
