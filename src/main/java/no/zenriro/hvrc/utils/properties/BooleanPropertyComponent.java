package no.zenriro.hvrc.utils.properties;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyEditor;

import javax.swing.JCheckBox;

/**
 * Check box editor for Boolean properties, where every toggle is written straight to the property
 * editor.
 */
public class BooleanPropertyComponent extends EditorComponent {

	private JCheckBox checkBox = new JCheckBox();

	public BooleanPropertyComponent(PropertyEditor propertyEditor) {
		super(propertyEditor);
		// The listener is added before the initial selection, so a starting true value is also
		// written back to the editor.
		checkBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				propertyEditor.setValue(checkBox.isSelected());
			}
		});
		// A null editor, a null value or a non-Boolean value leaves the box unchecked.
		if ((propertyEditor != null) && (propertyEditor.getValue() != null) && (propertyEditor.getValue() instanceof Boolean)) {
			checkBox.setSelected((Boolean) propertyEditor.getValue());
		}
		this.add(checkBox, BorderLayout.CENTER);
	}

	/**
	 * Returns the current value of the boolean value.
	 * 
	 * @return A <code>Boolean</code> object.
	 */
	@Override
	public Object getValue() {
		return (Boolean) checkBox.isSelected();
	}

	/**
	 * Sets the new boolean value for this editor component.
	 * 
	 * @param value
	 *            The new <code>Boolean</code> value to be set.
	 */
	@Override
	public void setValue(Object value) {
		// Non-Boolean values, null included, are ignored. A changed selection also reaches the
		// property editor through the item listener.
		if (value instanceof Boolean) {
			checkBox.setSelected((Boolean) value);
		}
	}

}
