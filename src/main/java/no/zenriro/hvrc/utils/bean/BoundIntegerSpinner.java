/*
 * Spinner bound to an integer bean property through the model it wraps.
 */
package no.zenriro.hvrc.utils.bean;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

@SuppressWarnings("serial")
public class BoundIntegerSpinner extends JSpinner {
	public BoundIntegerSpinner(Object bean, String propertyName) {
		// The default model starts at 0, with minimum 0, no maximum and step 1.
		this(bean, propertyName, new SpinnerNumberModel(0, 0, null, 1));
	}

	public BoundIntegerSpinner(Object bean, String propertyName, SpinnerNumberModel spinnerNumberModel) {
		super(spinnerNumberModel);
		new SpinnerIntegerBinding((SpinnerNumberModel) getModel(), bean, propertyName);
	}
}
