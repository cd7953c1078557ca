/*
 * Label showing a property's display name, or the property name if the lookup fails.
 */
package no.zenriro.hvrc.utils.bean;

import javax.swing.JLabel;

@SuppressWarnings("serial")
public class DisplayNameLabel extends JLabel {
	public DisplayNameLabel(Object bean, String propertyName) {
		super(BeanUtils.getDisplayName(bean, propertyName));
	}
}
