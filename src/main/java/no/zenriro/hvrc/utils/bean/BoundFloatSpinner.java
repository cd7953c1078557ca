/*
 * Spinner bound to a float property and shown through a decimal-pattern editor.
 */
package no.zenriro.hvrc.utils.bean;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

@SuppressWarnings("serial")
public class BoundFloatSpinner extends JSpinner {
	public BoundFloatSpinner(Object bean, String propertyName) {
		// The default model starts at 0.0, has a floor of 0.0, no ceiling and steps by 0.01, and
		// "0.00" shows two decimals.
		this(bean, propertyName, new SpinnerNumberModel(0.0d, 0.0d, null, 0.01d), "0.00");
	}

	public BoundFloatSpinner(Object bean, String propertyName, SpinnerNumberModel spinnerNumberModel, String format) {
		super(spinnerNumberModel);
		setEditor(new JSpinner.NumberEditor(this, format));
		new SpinnerFloatBinding((SpinnerNumberModel) getModel(), bean, propertyName);
	}
}
