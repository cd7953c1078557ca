/*
 * Binds a combo box selection directly to a property holding the selected item itself, such as an
 * enum constant.
 */
package no.zenriro.hvrc.utils.bean;

import javax.swing.JComboBox;

public class JComboBoxEnumBinding {
	public JComboBoxEnumBinding(final JComboBox cmb, Object bean, String propertyName) throws IllegalArgumentException {
		new ComponentBinding(cmb, bean, propertyName, new ComponentBinding.Adapter() {
			public void set(Object value) {
				cmb.setSelectedItem(value);
			}

			@Override
			public Object get(Class type) {
				return cmb.getSelectedItem();
			}
		});
	}
}
