/*
 * Binds a number spinner model to an int property.
 */
package no.zenriro.hvrc.utils.bean;

import javax.swing.SpinnerNumberModel;

public class SpinnerIntegerBinding {
	public SpinnerIntegerBinding(final SpinnerNumberModel model, Object bean, String propertyName) throws IllegalArgumentException {
		new ComponentBinding(model, bean, propertyName, new ComponentBinding.Adapter() {
			public void set(Object value) {
				// Any Number is accepted and truncated to an int, so 3.9 becomes 3.
				model.setValue(((Number) value).intValue());
			}

			@Override
			public Object get(Class type) {
				return model.getNumber().intValue();
			}
		});
	}
}
