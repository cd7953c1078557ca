/*
 * Binds a combo box of enum constants to a String property that stores the constant's name.
 */
package no.zenriro.hvrc.utils.bean;

import javax.swing.JComboBox;

public class JComboBoxEnumNameBinding {
	public JComboBoxEnumNameBinding(final JComboBox cmb, Object bean, String propertyName, final Class enumClass) throws IllegalArgumentException {
		new ComponentBinding(cmb, bean, propertyName, new ComponentBinding.Adapter() {
			public void set(Object value) {
				// For example, a property value of "RED" selects enumClass's RED constant.
				cmb.setSelectedItem(Enum.valueOf(enumClass, (String) value));
			}

			@Override
			public Object get(Class type) {
				return ((Enum) cmb.getSelectedItem()).name();
			}
		});
	}
}
