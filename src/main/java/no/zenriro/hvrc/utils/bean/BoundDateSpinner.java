/*
 * Spinner bound to a date property of a bean; the model passed to the superclass is the same one
 * the binding drives.
 */
package no.zenriro.hvrc.utils.bean;

import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

@SuppressWarnings("serial")
public class BoundDateSpinner extends JSpinner {
	public BoundDateSpinner(Object bean, String propertyName) {
		this(bean, propertyName, new SpinnerDateModel());
	}

	public BoundDateSpinner(Object bean, String propertyName, SpinnerDateModel spinnerDateModel) {
		super(spinnerDateModel);
		new SpinnerDateBinding(spinnerDateModel, bean, propertyName);
	}
}
