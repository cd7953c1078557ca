/*
 * Binds a button's selected state to a boolean bean property through ComponentBinding, which keeps
 * both sides in step.
 */
package no.zenriro.hvrc.utils.bean;

import javax.swing.AbstractButton;

public class AbstractButtonBooleanBinding {
	public AbstractButtonBooleanBinding(final AbstractButton button, Object bean, String propertyName) throws IllegalArgumentException {
		new ComponentBinding(button, bean, propertyName, new ComponentBinding.Adapter() {
			public void set(Object value) {
				// The bean value must be a Boolean for this cast.
				button.setSelected((Boolean) value);
			}

			@Override
			public Object get(Class type) {
				return button.isSelected();
			}
		});
	}
}
