/*
 * Binds a text field's text to a String property; the text is read on Enter or focus loss and
 * rewritten on any bean property change.
 */
package no.zenriro.hvrc.utils.bean;

import javax.swing.JTextField;

public class JTextFieldStringBinding {
	public JTextFieldStringBinding(final JTextField txt, Object bean, String propertyName) throws IllegalArgumentException {
		new ComponentBinding(txt, bean, propertyName, new ComponentBinding.Adapter() {
			public void set(Object value) {
				txt.setText((String) value);
			}

			@Override
			public Object get(Class type) {
				return txt.getText();
			}
		});
	}
}
