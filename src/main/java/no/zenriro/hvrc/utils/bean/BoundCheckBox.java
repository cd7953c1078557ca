/*
 * Check box whose selected state is bound to a boolean property of the given bean.
 */
package no.zenriro.hvrc.utils.bean;

import javax.swing.JCheckBox;

@SuppressWarnings("serial")
public class BoundCheckBox extends JCheckBox {
	public BoundCheckBox(Object bean, String propertyName) {
		new AbstractButtonBooleanBinding(this, bean, propertyName);
	}
}
