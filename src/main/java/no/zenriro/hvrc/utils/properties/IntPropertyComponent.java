/*
 * Edits an int property through a spinner with a step of 1, bounded by min and max in both its
 * model and its text formatter. Each spinner change refreshes the text. When the property
 * descriptor has a write method, the change also writes the Integer into the owning object by
 * reflection, between PROPERTY_IN_PROGRESS_CHANGE_WILL_BE_DONE and
 * PROPERTY_IN_PROGRESS_CHANGE_FINISHED events to listeners. resetUnconfirmedChanges pushes the
 * property editor's value back into the owner, the text and the spinner when the shown text
 * differs from the editor's text.
 */
package no.zenriro.hvrc.utils.properties;

import java.awt.BorderLayout;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * Property component.
 */
public class IntPropertyComponent extends EditorComponent implements ChangeListener {

    private final JSpinner spinner;
    private final PropertyDescriptor propertyDescriptor;
    private final Object propertyOwner;
    private SpinnerModel spinnerModel;
    private final PropertyTextField propertyTextField;

    public IntPropertyComponent(PropertyEditor propertyEditor, PropertyDescriptor propertyDescriptor, Object propertyOwner, int min, int max) {
        super(propertyEditor);
        this.propertyDescriptor = propertyDescriptor;
        this.propertyOwner = propertyOwner;
        spinner = new JSpinner();
        propertyTextField = new PropertyTextField(propertyEditor);
        // The default NumberFormatter is set to Integer values. Disallowing invalid edits rejects
        // typing that the formatter would not accept within min and max.
        NumberFormatter formatter = new NumberFormatter();
        formatter.setValueClass(Integer.class);
        formatter.setMinimum(min);
        formatter.setMaximum(max);
        formatter.setAllowsInvalid(false);
        propertyTextField.getTextField().setFormatterFactory(new DefaultFormatterFactory(formatter));
        propertyTextField.getTextField().setHorizontalAlignment(SwingConstants.TRAILING);
        spinner.setEditor(propertyTextField);

        // Set spinner model
        int value = 0;
        // A missing or non-Integer editor value starts the spinner at 0. That start value must lie
        // within min and max, or the SpinnerNumberModel constructor throws
        // IllegalArgumentException.
        if (propertyEditor != null && propertyEditor.getValue() != null && propertyEditor.getValue() instanceof Integer) {
            value = (Integer)propertyEditor.getValue();
        }
        spinnerModel = new SpinnerNumberModel(value, min, max, 1);
        spinner.setModel(spinnerModel);

        // Committed text reaches the model and, from there, stateChanged. Null or non-Number
        // values make the model throw, and they are dropped.
        propertyTextField.getTextField().addPropertyChangeListener("value", (pce) -> {
            try {
                spinnerModel.setValue(pce.getNewValue());
            } catch (IllegalArgumentException e) {
                // Values rejected by the spinner model are ignored
            }
        });

        spinner.addChangeListener(this);

        add(spinner, BorderLayout.CENTER);
    }

    @Override
    public String getAsText() {
        return propertyTextField.getAsText();
    }

    /**
     * Reset unconfirmed changes and revert to the property editor value.
     */
    @Override
    public void resetUnconfirmedChanges() {
        // The check compares against the editor's own getAsText rather than this component's
        // formatter, so any difference in formatting between the two also counts as unsaved and
        // causes a rewrite.
        if (propertyDescriptor != null && propertyDescriptor.getWriteMethod() != null) {
            // Are there unsaved changes?
            if (!getAsText().equals(propertyEditor.getAsText())) {
                // Set property to the property editor value
                notifyListeners(new EditorComponentEvent(this, EditorComponentEvent.PROPERTY_IN_PROGRESS_CHANGE_WILL_BE_DONE));
                Method writeMethod = propertyDescriptor.getWriteMethod();
                try {
                    Object[] parameters = new Object[1];
                    parameters[0] = propertyEditor.getValue();
                    writeMethod.invoke(propertyOwner, parameters);
                    propertyTextField.setValue(propertyEditor.getValue());
                    // If the restored value differs from the model's current value, the model
                    // fires stateChanged, which writes the same value again inside the outer pair
                    // of events.
                    spinnerModel.setValue((Integer)propertyEditor.getValue());
                } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
                    ex.printStackTrace();
                }
                // Sent even when the write failed; the exception is only printed.
                notifyListeners(new EditorComponentEvent(this, EditorComponentEvent.PROPERTY_IN_PROGRESS_CHANGE_FINISHED));
            }
        }
    }

    @Override
    public Object getValue() {
        return spinnerModel.getValue();
    }

    @Override
    public void setValue(Object value) {
        // Non-Integer values are ignored. A changed model value fires stateChanged, so the
        // property is also written.
        if (value instanceof Integer) {
            spinnerModel.setValue(value);
            propertyTextField.setValue(value);
        }
    }

    @Override
    public void stateChanged(ChangeEvent ce) {
        int value = (Integer)((SpinnerNumberModel)spinnerModel).getValue();
        propertyTextField.setValue(value);
        // With no write method only the text follows the spinner, and listeners receive no events.
        if (propertyDescriptor != null && propertyDescriptor.getWriteMethod() != null) {
            notifyListeners(new EditorComponentEvent(this, EditorComponentEvent.PROPERTY_IN_PROGRESS_CHANGE_WILL_BE_DONE));
            Method writeMethod = propertyDescriptor.getWriteMethod();
            try {
                Object[] parameters = new Object[1];
                parameters[0] = value;
                writeMethod.invoke(propertyOwner, parameters);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
                ex.printStackTrace();
            }
            notifyListeners(new EditorComponentEvent(this, EditorComponentEvent.PROPERTY_IN_PROGRESS_CHANGE_FINISHED));
        }
    }
}
