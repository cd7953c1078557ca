/*
 * Text field whose text is bound to a String property of the given bean.
 */
package no.zenriro.hvrc.utils.bean;

import javax.swing.JTextField;

@SuppressWarnings("serial")
public class BoundStringTextField extends JTextField {
	public BoundStringTextField(Object bean, String propertyName) {
		new JTextFieldStringBinding(this, bean, propertyName);
	}
}
