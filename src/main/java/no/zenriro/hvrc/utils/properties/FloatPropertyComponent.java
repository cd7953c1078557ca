/*
 * Edits a float property through a spinner whose text field shows a fixed number of decimals and
 * is limited to a range. Each spinner change updates the text. When the property descriptor has a
 * write method, the change also writes the new Float straight into the owning object by
 * reflection, with a PROPERTY_IN_PROGRESS_CHANGE_WILL_BE_DONE event to listeners before the write
 * and a PROPERTY_IN_PROGRESS_CHANGE_FINISHED event after it. resetUnconfirmedChanges writes the
 * property editor's value back when the displayed text differs from it.
 */
package no.zenriro.hvrc.utils.properties;

import java.awt.BorderLayout;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.NumberFormat;

import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

public class FloatPropertyComponent extends EditorComponent implements ChangeListener {

    private final JSpinner spinner;
    private final PropertyDescriptor propertyDescriptor;
    private final Object propertyOwner;
    private SpinnerModel spinnerModel;
    private final PropertyTextField propertyTextField;
    private final NumberFormat numberFormat;

    public FloatPropertyComponent(PropertyEditor propertyEditor, PropertyDescriptor propertyDescriptor, Object propertyOwner,
            float min, float max, float step, int precision) {

        super(propertyEditor);
        this.propertyDescriptor = propertyDescriptor;
        this.propertyOwner = propertyOwner;
        numberFormat = NumberFormat.getNumberInstance();
        spinner = new JSpinner();
        propertyTextField = new PropertyTextField(propertyEditor);
        numberFormat.setMaximumFractionDigits(precision);
        numberFormat.setMinimumFractionDigits(precision);
        NumberFormatter formatter = new NumberFormatter(numberFormat);
        formatter.setValueClass(Float.class);
        formatter.setMinimum(min);
        formatter.setMaximum(max);
        // Disallowing invalid edits makes the field reject typing that the formatter, with its
        // precision and min and max, would not accept.
        formatter.setAllowsInvalid(false);
        propertyTextField.getTextField().setFormatterFactory(new DefaultFormatterFactory(formatter));
        propertyTextField.getTextField().setHorizontalAlignment(SwingConstants.TRAILING);
        spinner.setEditor(propertyTextField);

        // Set spinner model
        float value = 0;
        // A missing or non-Float editor value falls back to 0. The SpinnerNumberModel constructor
        // throws IllegalArgumentException unless min ≤ value ≤ max, so min and max must enclose
        // the starting value.
        if (propertyEditor != null && propertyEditor.getValue() != null && propertyEditor.getValue() instanceof Float) {
            value = (Float)propertyEditor.getValue();
        }
        spinnerModel = new SpinnerNumberModel(Float.valueOf(value), Float.valueOf(min), Float.valueOf(max), Float.valueOf(step));
        spinner.setModel(spinnerModel);

        // Committed text values flow into the model, which then fires stateChanged. Null or
        // non-Number values make the model throw, and they are dropped.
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

    @Override
    public void resetUnconfirmedChanges() {
        // Unsaved means the displayed text differs from the editor value formatted with the same
        // precision. For example, at precision 2 in a locale with a decimal point, an editor value
        // of 1.5 formats as "1.50": the text "1.50" counts as saved, while "1.75" triggers a
        // reset.
        if (propertyDescriptor != null && propertyDescriptor.getWriteMethod() != null) {
            // Are there unsaved changes?
            if (propertyEditor.getValue() != null && !getAsText().equals(numberFormat.format(propertyEditor.getValue()))) {
                // Set property to the property editor value
                notifyListeners(new EditorComponentEvent(this, EditorComponentEvent.PROPERTY_IN_PROGRESS_CHANGE_WILL_BE_DONE));
                Method writeMethod = propertyDescriptor.getWriteMethod();
                try {
                    Object[] parameters = new Object[1];
                    parameters[0] = propertyEditor.getValue();
                    writeMethod.invoke(propertyOwner, parameters);
                    propertyTextField.setValue(propertyEditor.getValue());
                    // The value goes through its string form so that the model receives a Float.
                    // If it differs from the model's current value, stateChanged runs and writes
                    // the property a second time, inside the outer pair of events.
                    spinnerModel.setValue(Float.parseFloat(""+propertyEditor.getValue()));
                } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
                    ex.printStackTrace();
                }
                // The FINISHED event is sent even when the write failed; the exception is only
                // printed.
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
        // Non-Float values are ignored. Setting the model first fires stateChanged when the value
        // changes, so the property is also written to the owner.
        if (value instanceof Float) {
            spinnerModel.setValue(value);
            propertyTextField.setValue(value);
        }
    }

    @Override
    public void stateChanged(ChangeEvent ce) {
        float value = (Float)((SpinnerNumberModel)spinnerModel).getValue();
        propertyTextField.setValue(value);
        // Without a write method only the text is refreshed, and no events are sent.
        if (propertyDescriptor != null && propertyDescriptor.getWriteMethod() != null) {
            // The spinner has changed, use reflection to update the value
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
