/*
 * Binds a text field to a float property, formatting with a String.format pattern and parsing with
 * the default-locale NumberFormat.
 */
package no.zenriro.hvrc.utils.bean;

import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JTextField;

public class JTextFieldFloatBinding {
	public JTextFieldFloatBinding(final JTextField txt, Object bean, String propertyName, final String format) throws IllegalArgumentException {
		new ComponentBinding(txt, bean, propertyName, new ComponentBinding.Adapter() {
			public void set(Object value) {
				txt.setText(String.format(format, value));
			}

			@Override
			public Object get(Class type) {
				try {
					// In a locale using '.' for decimals, "2.5kg" parses as 2.5; text with no
					// leading number returns null.
					return NumberFormat.getNumberInstance().parse(txt.getText()).floatValue();
				} catch(ParseException e) {
					return null;
				}
			}
		});
	}
}
