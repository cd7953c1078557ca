/*
 * Edits a double[] property with one spinner per element in a single row, sized from the array the
 * editor holds at construction. Each spinner change clones the editor's current array, replaces
 * that element and sets the copy back, so the editor gets a new array instead of a changed one.
 * setValue pushes values into the existing spinners without changing how many there are.
 */
package no.zenriro.hvrc.utils.properties;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.beans.PropertyEditor;
import java.text.NumberFormat;

import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import no.zenriro.hvrc.utils.swing.UIUtils;

public class DoubleArrayPropertyComponent extends EditorComponent {

	private DoubleSpinner[] spinners;
	private double[] val;

	public DoubleArrayPropertyComponent(PropertyEditor editor) {
		super(editor);
		JPanel panel = new JPanel();
		// When the editor holds no double[], the panel stays empty and spinners stays null, which
		// both setTooltips and setValue check for.
		if ((editor != null) && (editor.getValue() instanceof double[])) {
			final double[] value = (double[]) editor.getValue();
			int sz = value.length;
			spinners = new DoubleSpinner[sz];
			panel.setLayout(new GridLayout(1, sz));
			for (int i = 0; i < sz; i++) {
				final int j = i;
				// Unbounded range with a step of 0.01, matching the two decimals shown.
				spinners[j] = new DoubleSpinner(value[i], Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 0.01, editor);
				spinners[j].addChangeListener(e -> {
					// For example, an editor array of [1.0, 2.0] with spinner 1 set to 2.5 sends
					// [1.0, 2.5].
					val = ((double[]) editor.getValue()).clone();
					val[j] = ((Double) ((SpinnerNumberModel) spinners[j].getModel()).getValue());
					editor.setValue(val);
				});
				panel.add(spinners[j]);
			}
		}
		add(panel, BorderLayout.CENTER);
	}

	public void setTooltips(String[] tips) {
		if (spinners != null) {
			/* potential mismatch if tips does not correspond. consider this later */
			for (int i = 0; i < spinners.length; i++) {
				if (tips != null && tips.length > i) {
					UIUtils.setToolTipOnComponentAndSubComponents(spinners[i], tips[i]);
				}
			}
		}
	}

	@Override
	public Object getValue() {
		return val;
	}

	@Override
	public void setValue(Object value) {
		// Elements beyond the number of spinners are not shown.
		if (value instanceof double[]) {
			val = (double[]) value;
			// A model change fires the spinner's listeners, so the editor can also be updated from
			// here.
			for (int i = 0; spinners != null && i < Math.min(val.length, spinners.length); i++) {
				spinners[i].getModel().setValue(val[i]);
				((JFormattedTextField) spinners[i].getEditor()).setValue(val[i]);
			}
		}
	}

	private static class DoubleSpinner extends JSpinner {

		private final NumberFormat numberFormat = NumberFormat.getNumberInstance();

		public DoubleSpinner(double val, double min, double max, double inc, PropertyEditor editor) {
			SpinnerNumberModel snm = new SpinnerNumberModel(val, min, max, inc);
			this.setModel(snm);
			numberFormat.setMaximumFractionDigits(2);
			numberFormat.setMinimumFractionDigits(2);
			/* set up formatter for number format */
			NumberFormatter formatter = new NumberFormatter(numberFormat);
			formatter.setValueClass(Double.class);
			JFormattedTextField tf = new JFormattedTextField();
			tf.setFont(getFont().deriveFont(Font.PLAIN, tf.getFont().getSize() - 1));
			tf.setValue(val);
			tf.setFormatterFactory(new DefaultFormatterFactory(formatter));
			tf.setHorizontalAlignment(JFormattedTextField.RIGHT);
			this.setEditor(tf);
			// Text that the formatter accepts is copied into the model, and values the model
			// rejects are ignored.
			tf.addPropertyChangeListener("value", evt -> {
				try {
					snm.setValue(evt.getNewValue());
				} catch (IllegalArgumentException e) {
					// nothing
				}
			});
			// Model changes, including arrow clicks, are mirrored back into the field.
			addChangeListener(evt -> tf.setValue((Double) snm.getValue()));
		}
	}

}
