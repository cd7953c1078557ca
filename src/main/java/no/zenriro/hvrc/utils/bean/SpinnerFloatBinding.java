/*
 * Binds a number spinner model to a float property.
 */
package no.zenriro.hvrc.utils.bean;

import javax.swing.SpinnerNumberModel;

public class SpinnerFloatBinding {
	public SpinnerFloatBinding(final SpinnerNumberModel model, Object bean, String propertyName) throws IllegalArgumentException {
		new ComponentBinding(model, bean, propertyName, new ComponentBinding.Adapter() {
			public void set(Object value) {
				// Stored as a Double to match the Double values BoundFloatSpinner's default model
				// is built with, and read back as a float.
				model.setValue(((Number) value).doubleValue());
			}

			@Override
			public Object get(Class type) {
				return model.getNumber().floatValue();
			}
		});
	}
}
