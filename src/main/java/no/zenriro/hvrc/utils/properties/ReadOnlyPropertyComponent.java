/*
 * Displays a value in a disabled, slightly smaller label that the user cannot edit, and keeps the
 * value for getValue.
 */
package no.zenriro.hvrc.utils.properties;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.Arrays;

import javax.swing.JLabel;

/**
 * This is a JLabel based component that cant be edited by the user. It is used for
 * non-editable properties
 */
public class ReadOnlyPropertyComponent extends EditorComponent
{
    
    private Object value;
    private final JLabel label;
    
    public ReadOnlyPropertyComponent(Object value)
    {
        label = new JLabel();
        label.setEnabled(false);
        label.setFont(getFont().deriveFont(Font.PLAIN, label.getFont().getSize() - 1));
        add(label, BorderLayout.CENTER);
        setValue(value);
    }
    
    @Override
    public Object getValue()
    {
        return value;
    }
    
    @Override
    public void setValue(Object value)
    {
        this.value = value;
        String ttText = String.valueOf(value);
        if (value != null && value.getClass().isArray())
        {
            // Wrapping the array lets deepToString list its elements: a float array {1, 2} gives
            // "[[1.0, 2.0]]", and trimming the outer brackets leaves "[1.0, 2.0]" for the tooltip.
            String wrapped = Arrays.deepToString(new Object[] { value });
            ttText = wrapped.substring(1, wrapped.length() - 1);
        }
        label.setText("" + value);
        label.setToolTipText(ttText);
    }
}
