package no.zenriro.hvrc.vreng.logic.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.vreng.logic.LogicUtils;

/**
 * Keeps a numeric Property and a JavaFX StringProperty in step in both directions until destroy()
 * removes both listeners.
 */
@SuppressWarnings("unchecked")
public class BiDirNumberBinding {

    private final Property<Number> property;

    private final StringProperty stringProperty;

    private final PropertyChangeListener propertyChangeListener;

    private final ChangeListener<String> stringListener;

    public BiDirNumberBinding(final Property<Number> property, final StringProperty stringProperty) {
        this.property = property;
        this.stringProperty = stringProperty;

        propertyChangeListener = (PropertyChangeEvent evt) -> {
            applyPropertyToString(property, stringProperty);
        };
        property.addListener(propertyChangeListener);

        stringListener = (ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
            try {
                // Parses the current string rather than newValue. Text that is not a double,
                // including an empty field, leaves the property unchanged and is only logged.
                property.set(Double.parseDouble(stringProperty.getValue()));
            } catch (NumberFormatException e) {
                System.err.println("Failed to parse double: " + e.getMessage());
            }
        };
        stringProperty.addListener(stringListener);

        // Push initial property value to the string
        applyPropertyToString(property, stringProperty);
    }

    private static void applyPropertyToString(final Property<Number> property, final StringProperty stringProperty) {
        // The value is read on the calling thread and written on the FX thread. The equality check
        // skips the write when the text already matches or parses to the same number, so the string
        // listener does not set the property again and the typed text is kept.
        final Number number = property.get();
        final String value = number + "";
        LogicUtils.runInFxThread(() -> {
            if (!value.equals(stringProperty.get()) && !matchesNumber(stringProperty.get(), number)) {
                stringProperty.setValue(value);
            }
        });
    }

    private static boolean matchesNumber(final String text, final Number number) {
        if (text == null || number == null) {
            return false;
        }
        try {
            return Double.parseDouble(text) == number.doubleValue();
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public void destroy() {
        property.removeListener(propertyChangeListener);
        stringProperty.removeListener(stringListener);
    }

}
