/*
 * Binds a date spinner model to a property holding either a Date or epoch milliseconds.
 */
package no.zenriro.hvrc.utils.bean;

import java.util.Date;

import javax.swing.SpinnerDateModel;

public class SpinnerDateBinding {
	public SpinnerDateBinding(final SpinnerDateModel model, Object bean, String propertyName) throws IllegalArgumentException {
		new ComponentBinding(model, bean, propertyName, new ComponentBinding.Adapter() {
			public void set(Object value) {
				if(value instanceof Long)
					value = new Date((Long) value);
				model.setValue(value);
			}

			@Override
			public Object get(Class type) {
				// Returns the Date when the getter's type is Date, and otherwise its time in
				// milliseconds as a Long for a long property.
				return type.equals(Date.class) ? model.getValue() : model.getDate().getTime();
			}
		});
	}
}
