/*
 * Edits a float array property with one spinner per element, laid out in a single row. Each
 * spinner change copies the editor's current array, replaces that one element and hands the copy
 * back to the editor. The same copy is kept as the value returned by getValue. setValue pushes an
 * array the other way into the spinners, and setTooltips labels the spinners by position.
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
import javax.swing.SwingConstants;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import no.zenriro.hvrc.utils.swing.UIUtils;

/**
 * Float array property component.
 */
public class FloatArrayPropertyComponent extends EditorComponent {

    /** Spinner controls */
    private FloatSpinner[] spinners;
    /** Values */
    private float[] val;

    /**
     * Constructor.
     *
     * @param  propertyEditor  Property editor.
     */
    public FloatArrayPropertyComponent(PropertyEditor propertyEditor) {
        super(propertyEditor);
        JPanel panel = new JPanel();
        // Spinners are created only when the editor holds a float[] at construction, so the number
        // of spinners is fixed from then on. Otherwise the panel stays empty and spinners stays
        // null.
        if (propertyEditor != null && propertyEditor.getValue() instanceof float[]) {
            float[] v = (float[])propertyEditor.getValue();
            int length = v.length;
            spinners = new FloatSpinner[length];
            panel.setLayout(new GridLayout(1, length));
            for (int i = 0; i < length; i++) {
                final int index = i;
                spinners[index] = new FloatSpinner(v[i], Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY, .01f, propertyEditor);
                spinners[index].addChangeListener((ce) -> {
                    // Cloning leaves the array the editor held before unchanged. For example, with
                    // {1.0, 2.0} and the second spinner moved to 2.5, the editor receives a new
                    // array {1.0, 2.5}.
                    val = ((float[])propertyEditor.getValue()).clone();
                    val[index] = (Float)((SpinnerNumberModel)spinners[index].getModel()).getValue();
                    propertyEditor.setValue(val);
                });
                panel.add(spinners[index]);
            }
        }
        add(panel, BorderLayout.CENTER);
    }

    /**
     * Set tooltip for each input field.
     *
     * @param  tooltips  Tooltips (order matters)
     */
    public void setTooltips(String[] tooltips) {
        if (spinners != null) {
            for (int i = 0; i < spinners.length; i++) {
                // A null tooltip array does nothing, and a shorter one leaves the remaining
                // spinners without a new tooltip.
                if (tooltips != null && tooltips.length > i) {
                    UIUtils.setToolTipOnComponentAndSubComponents(spinners[i], tooltips[i]);
                }
            }
        }
    }
    
    @Override
    public Object getValue() {
        // Null until a spinner changes or setValue receives a float[].
        return val;
    }

    @Override
    public void setValue(Object value) {
        if (value instanceof float[]) {
            // The array is stored without copying. Each element that has a spinner is pushed to
            // both the spinner model and its text field.
            val = (float[])value;
            // Only the overlap of the two lengths is pushed. For example, a 4-element array on 3
            // spinners updates 3 of them, and the fourth value stays only in val.
            for (int i = 0; spinners != null && i < Math.min(val.length, spinners.length); i++) {
                // A model value that differs fires the spinner's change listener, which writes a
                // clone back to the editor and replaces val with that clone.
                spinners[i].getModel().setValue(val[i]);
                ((JFormattedTextField)spinners[i].getEditor()).setValue(val[i]);
            }
        }
    }

    /**
     * Spinner for float values, edited through a text field with two decimals.
     */
    private static class FloatSpinner extends JSpinner {

        private final NumberFormat numberFormat;

        /**
         * Constructor.
         *
         * @param  value       Initial value.
         * @param  min         Minimum value
         * @param  max         Maximum value
         * @param  step        Step
         * @param  editor      Editor
         */
        public FloatSpinner(float value, float min, float max, float step, PropertyEditor editor) {
            // The model range is unbounded, from negative to positive infinity, with a step of
            // 0.01. The text field always shows exactly two decimals.
            numberFormat = NumberFormat.getNumberInstance();
            final SpinnerNumberModel model = new SpinnerNumberModel(Float.valueOf(value), Float.valueOf(min), Float.valueOf(max),
                    Float.valueOf(step));
            setModel(model);

            numberFormat.setMaximumFractionDigits(2);
            numberFormat.setMinimumFractionDigits(2);
            NumberFormatter formatter = new NumberFormatter(numberFormat);
            formatter.setValueClass(Float.class);

            JFormattedTextField textField = new JFormattedTextField();
            textField.setFont(getFont().deriveFont(Font.PLAIN , textField.getFont().getSize() - 1));
            textField.setValue(value);
            textField.setFormatterFactory(new DefaultFormatterFactory(formatter));
            textField.setHorizontalAlignment(SwingConstants.TRAILING);
            setEditor(textField);

            // Text and model mirror each other: a committed text value goes to the model, and a
            // model change goes back to the text. The round trip stops because setting an equal
            // value fires no further event. Values the model refuses are dropped.
            textField.addPropertyChangeListener("value", (pce) -> {
                try {
                    model.setValue(pce.getNewValue());
                } catch (IllegalArgumentException e) {
                }
            });
            addChangeListener((ce) -> {
                textField.setValue(((Float)model.getValue()).floatValue());
            });
        }
    }
}
