/*
 * Spinner editor for a Date property that writes every spinner change straight back to the
 * property editor. The initial value comes from the editor only when the editor holds a Date.
 */
package no.zenriro.hvrc.utils.properties;

import java.awt.BorderLayout;
import java.beans.PropertyEditor;
import java.util.Date;

import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

public class DatePropertyComponent extends EditorComponent {

	private JSpinner dateSpinner = new JSpinner(new SpinnerDateModel());

	public DatePropertyComponent(PropertyEditor editor) {
		super(editor);
		dateSpinner.addChangeListener(e -> getPropertyEditor().setValue(dateSpinner.getValue()));
		// Any other value leaves the spinner at the model's default, the current time.
		if (editor != null && editor.getValue() instanceof Date) {
			dateSpinner.setValue((Date) editor.getValue());
		}
		this.add(dateSpinner, BorderLayout.CENTER);
	}

	@Override
	public Object getValue() {
		return dateSpinner.getValue();
	}

	@Override
	public void setValue(Object value) {
		if (value instanceof Date) {
			dateSpinner.setValue((Date) value);
		}
	}
}
