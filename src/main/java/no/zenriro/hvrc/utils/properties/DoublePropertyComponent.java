package no.zenriro.hvrc.utils.properties;

import java.awt.BorderLayout;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.NumberFormat;

import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * Numeric spinner that writes each change to the owner's setter by reflection. Each write is
 * wrapped in events with codes 10000 and 10010.
 */
public class DoublePropertyComponent extends EditorComponent implements ChangeListener {

	/** spinner for the numerical property. */
	private final JSpinner spinner;

	/** The property descriptor which stores the description of the numerical property. */
	private final PropertyDescriptor propertyDescriptor;

	/** The property owner for which the property has been chosen. */
	private final Object propertyOwner;

	/** The specialised text field used for selecting a number. */
	private final PropertyTextField propertyTextField;

	/** The spinner model used for changing the number of the property. */
	private SpinnerModel spinnerModel;

	/** The number format. */
	private final NumberFormat numberFormat = NumberFormat.getNumberInstance();

	/**
	 * Creates a new numerical property component with the specified property
	 * editor.
	 * 
	 * @param propertyEditor
	 *            The editor which is stored in the EditorComponent class.
	 * @param propertyDescriptor
	 *            The specified property descriptor of the property.
	 * @param propertyOwner
	 *            The property owner for which the property is displayed.
	 * @param minValue
	 *            The minimum value which can be set for this number property.
	 * @param maxValue
	 *            The maximum value which can be set for this number property.
	 * @param stepSize
	 *            The step size used by the spinner model.
	 * @param numFractionDigits
	 *            The number of digits after the decimal point.
	 */
	public DoublePropertyComponent(PropertyEditor propertyEditor, PropertyDescriptor propertyDescriptor, Object propertyOwner, double minValue, double maxValue, double stepSize, int numFractionDigits) {
		super(propertyEditor);
		this.propertyDescriptor = propertyDescriptor;
		this.propertyOwner = propertyOwner;
		spinner = new JSpinner();
		propertyTextField = new PropertyTextField(propertyEditor);
		// Equal minimum and maximum digits give a fixed count, so with 2 the value 3 shows as 3.00
		// in the locale's format.
		numberFormat.setMaximumFractionDigits(numFractionDigits);
		numberFormat.setMinimumFractionDigits(numFractionDigits);
		/* set up formatter for number format; disallow invalid */
		NumberFormatter formatter = new NumberFormatter(numberFormat);
		formatter.setValueClass(Double.class);
		formatter.setMinimum(minValue);
		formatter.setMaximum(maxValue);
		// Edits that would leave unparsable text or a number outside minValue..maxValue are
		// refused as they are typed.
		formatter.setAllowsInvalid(false);
		propertyTextField.getTextField().setFormatterFactory(new DefaultFormatterFactory(formatter));
		propertyTextField.getTextField().setHorizontalAlignment(JFormattedTextField.RIGHT);
		spinner.setEditor(propertyTextField);
		double defaultVal = 0;
		// A null or non-Double value starts at 0. The start value must lie within
		// minValue..maxValue, or the model constructor throws IllegalArgumentException.
		if ((propertyEditor != null) && (propertyEditor.getValue() != null) && (propertyEditor.getValue() instanceof Double)) {
			defaultVal = ((Double) propertyEditor.getValue());
		}
		spinnerModel = new SpinnerNumberModel(defaultVal, minValue, maxValue, stepSize);
		spinner.setModel(spinnerModel);
		propertyTextField.getTextField().addPropertyChangeListener("value", evt -> {
			try {
				// Committed text goes to the model, and rejected values are ignored.
				spinnerModel.setValue(evt.getNewValue());
			} catch (IllegalArgumentException e) {
				// nothing
			}
		});
		// Added after the model is set, so building the component never writes to the owner.
		spinner.addChangeListener(this);
		add(spinner, BorderLayout.CENTER);
	}

	/**
	 * Returns the text currently shown in the property component.
	 * 
	 * @return A <code>String</code> representing the text displayed in the
	 *         component.
	 */
	@Override
	public String getAsText() {
		return propertyTextField.getAsText();
	}

	/**
	 * Resets the values which are not stored in the property or were not confirmed
	 * yet.
	 */
	@Override
	public void resetUnconfirmedChanges() {
		// Nothing happens without a writable property. Otherwise it acts only when the shown text
		// differs from the editor's value in the same format.
		if ((propertyDescriptor == null) || (propertyDescriptor.getWriteMethod() == null) || (propertyEditor.getValue() == null)) {
			return;
		}
		if (!this.getAsText().equals(numberFormat.format(propertyEditor.getValue()))) {
			this.notifyListeners(new EditorComponentEvent(this, EditorComponentEvent.PROPERTY_IN_PROGRESS_CHANGE_WILL_BE_DONE));
			Method writeMethod = propertyDescriptor.getWriteMethod();
			try {
				Object[] arguments = new Object[] { propertyEditor.getValue() };
				writeMethod.invoke(propertyOwner, arguments);
				propertyTextField.setValue(propertyEditor.getValue());
				// The model needs a Double, so the value's string form is parsed. If this changes
				// the model, stateChanged writes to the owner again.
				spinnerModel.setValue(Double.parseDouble("" + propertyEditor.getValue()));
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				// Reflection failures are only printed, and the closing event still follows.
				e.printStackTrace();
			}
			this.notifyListeners(new EditorComponentEvent(this, EditorComponentEvent.PROPERTY_IN_PROGRESS_CHANGE_FINISHED));
		}
	}

	/**
	 * Returns the current value of the numerical value.
	 * 
	 * @return A <code>Double</code> value of the current value.
	 */
	@Override
	public Object getValue() {
		return spinnerModel.getValue();
	}

	/**
	 * Sets the new value for the property spinner component.
	 * 
	 * @param value
	 *            The new <code>Object</code> value to be set.
	 */
	@Override
	public void setValue(Object value) {
		// Only Double is accepted, and Float or Integer values are ignored. A changed model fires
		// stateChanged, which writes the value to the owner.
		if (value instanceof Double) {
			spinnerModel.setValue(value);
			propertyTextField.setValue(value);
		}
	}

	/**
	 * Invoked when there is a state change in the property spinner.
	 * 
	 * @param e
	 *            The <code>ChangeEvent</code> which caused this invocation.
	 */
	@Override
	public void stateChanged(ChangeEvent e) {
		// Runs on every model change, whether from arrows, typing or setValue. The field is
		// updated before the writability check, so read-only properties still display correctly.
		double value = ((Double) ((SpinnerNumberModel) spinnerModel).getValue()).doubleValue();
		propertyTextField.setValue(value);
		if ((propertyDescriptor == null) || (propertyDescriptor.getWriteMethod() == null)) {
			return;
		}
		this.notifyListeners(new EditorComponentEvent(this, EditorComponentEvent.PROPERTY_IN_PROGRESS_CHANGE_WILL_BE_DONE));
		Method writeMethod = propertyDescriptor.getWriteMethod();
		try {
			// The setter receives a boxed Double.
			Object[] arguments = new Object[] { value };
			writeMethod.invoke(propertyOwner, arguments);
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e1) {
			e1.printStackTrace();
		}
		this.notifyListeners(new EditorComponentEvent(this, EditorComponentEvent.PROPERTY_IN_PROGRESS_CHANGE_FINISHED));
	}

}
