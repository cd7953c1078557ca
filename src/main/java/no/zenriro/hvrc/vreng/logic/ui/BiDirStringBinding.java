package no.zenriro.hvrc.vreng.logic.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.vreng.logic.LogicUtils;

/**
 * Two-way link between a Property and a StringProperty. The property's value is shown in its
 * string form.
 */
public class BiDirStringBinding {

    private final Property property;

    private final StringProperty objectProperty;

    private final PropertyChangeListener propertyChangeListener;

    private final ChangeListener<Object> objectListener;

    public BiDirStringBinding(final Property property, final StringProperty objectProperty) {
        this.property = property;
        this.objectProperty = objectProperty;
        propertyChangeListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent evt) {
                applyProperty(property, objectProperty);
            }
        };
        property.addListener(propertyChangeListener);

        // Text from the FX side is stored in the property as a String, whatever the property's
        // declared type.
        // Text equal to the rendered form of the current value is not written back.
        objectListener = (value, oldValue, newValue) -> {
            if (!String.valueOf(property.get()).equals(objectProperty.getValue())) {
                property.set(objectProperty.getValue());
            }
        };
        objectProperty.addListener(objectListener);

        // Push initial property value to the string property
        applyProperty(property, objectProperty);
    }

    private static void applyProperty(final Property property, final StringProperty objectProperty) {
        property.get();
        LogicUtils.runInFxThread(() -> {
            if (objectProperty.getValue() != property.get()) {
                // String concatenation renders a null value as the text "null".
                objectProperty.setValue(property.get() + "");
            }
        });
    }

    public void destroy() {
        property.removeListener(propertyChangeListener);
        objectProperty.removeListener(objectListener);
    }

}
