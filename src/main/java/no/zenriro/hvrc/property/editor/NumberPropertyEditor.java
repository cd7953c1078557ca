/*
 * Binds a numeric Property to a NumberEditor by implementing its User callbacks. User edits flow
 * out through set, which forwards them to the PropertyEditorListener as adjust or change requests.
 * Property change events flow back in on the Swing event thread to refresh the text and the
 * enabled state. Parsing and drag stepping dispatch on the property's declared type, covering
 * double, float, int, long, short and byte and their wrappers.
 */
package no.zenriro.hvrc.property.editor;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.util.ObjectUtils;

public class NumberPropertyEditor extends EditorPanel implements NumberEditor.User, PropertyEditor {

    private final PropertyEditorListener listener;
    private Property property;

    /**
     * Held in a field so the same instance can be removed later; each event is handed to the Swing
     * event thread before the components are touched.
     */
    private final PropertyChangeListener propertyListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    numberEditor.setEnabled(!property.isReadOnly());
                    numberEditor.setValue((Number) property.get());
                }
            });
        }
    };

    final NumberEditor numberEditor;

    public NumberPropertyEditor(PropertyEditorListener listener, Property<? extends Number> property) {
        this.listener = listener;
        this.property = property;
        property.addWeakListener(propertyListener);

        numberEditor = new NumberEditor(this);

        setLayout(new BorderLayout());
        add(numberEditor, BorderLayout.CENTER);
    }

    public void setProperty(Property<? extends Number> p) {
        // Moves the listener from the old property to the new one and shows the new value; passing
        // the current property does nothing.
        if (property != p) {
            property.removeListener(propertyListener);
            property = p;
            p.addWeakListener(propertyListener);
            numberEditor.setValue(p.get());
        }
    }

    public void removeListeners() {
        property.removeListener(propertyListener);
    }

    @Override
    public JComponent getEditorUI() {
        return this;
    }

    public JLabel createLabel() {
        return PropertyEditorUI.createLabel(property.getDisplayName(), property.getType());
    }

    public JTextField createInput() {
        return PropertyEditorUI.createInput();
    }

    public void set(Number oldValue, Number newValue, boolean adjust) {
        // Equal values send nothing, so a failed parse (which yields get() for both) or a drag
        // back to the start emits no request. adjust routes drag intermediates to
        // requestPropertyAdjust, and all other edits become requestPropertyChange.
        if (ObjectUtils.equals(oldValue, newValue)) {
            return;
        }
        if (adjust) {
            listener.requestPropertyAdjust(property, oldValue, newValue);
        } else {
            listener.requestPropertyChange(property, oldValue, newValue);
        }
    }

    public Number get() {
        return (Number) property.get();
    }

    public boolean isReadOnly() {
        return property.isReadOnly();
    }

    /**
     * Integral types move by one per pixel, while float and double scale proportionally through
     * pow. Unknown types return the value unchanged. Short and byte sums stop at their type's
     * bounds before clamping: byte 127 plus 1 stays 127.
     */
    public Number mutate(Number value, int moved) {
        Class type = property.getType();
        if ((Double.class == type) || (double.class == type)) {
            // Example: value 2.0 and moved 10 give 1.005^10 ≈ 1.0511, so the result is 2.0 +
            // 2.0·0.0511 ≈ 2.102; value 0.1 uses the floor of 1 and gives about 0.151.
            return clamp(pow(value.doubleValue(), moved));
        } else if (Float.class == type || float.class == type) {
            return clamp((float) pow(value.doubleValue(), moved));
        } else if (Integer.class == type || int.class == type) {
            return clamp(value.intValue() + moved);
        } else if (Long.class == type || long.class == type) {
            return clamp(value.longValue() + moved);
        } else if (Short.class == type || short.class == type) {
            // The sum is computed in int, limited to the short range, then cast, so the cast never
            // wraps.
            return clamp((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value.shortValue() + moved)));
        } else if (Byte.class == type || byte.class == type) {
            return clamp((byte) Math.max(Byte.MIN_VALUE, Math.min(Byte.MAX_VALUE, value.byteValue() + moved)));
        }
        return value;
    }

    private Number clamp(Number l) {
        if (property.isClampingEnabled()) {
            // Clamping delegates to the property type with the property's own min and max; it
            // applies to mutated values but not to parsed text.
            return (Number) property.getPropertyType().clamp(l, property.getMin(), property.getMax());
        }
        return l;
    }

    public static double pow(double v, int rot) {
        final double b = 1.005;
        // Growth compounds per step by half a percent of max(1, |v|). Negative rot uses the same
        // factor with the sign flipped, so -10 then +10 from 2.0 gives about 1.995, not 2.0.
        double p = Math.pow(b, Math.abs(rot));

        double sign = rot < 0 ? -1.0 : 1.0;
        return v + (Math.max(1, Math.abs(v)) * (p - 1) * sign);
    }

    @Override
    public Number parse(String text) throws NumberFormatException {
        // Each type uses its own parser, so "1.5" fails for an int property and "300" fails for a
        // byte; both end in NumberEditor's reset.
        Class type = property.getType();

        if ((Float.class == type) || (float.class == type)) {
            return Float.parseFloat(text);
        } else if ((Integer.class == type) || (int.class == type)) {
            return Integer.parseInt(text);
        } else if ((Double.class == type) || (double.class == type)) {
            return Double.parseDouble(text);
        } else if ((Long.class == type) || (long.class == type)) {
            return Long.parseLong(text);
        } else if ((Short.class == type) || (short.class == type)) {
            return Short.parseShort(text);
        } else if ((Byte.class == type) || (byte.class == type)) {
            return Byte.parseByte(text);
        }

        // Unsupported types throw the same exception as bad text, so NumberEditor handles both
        // alike.
        System.err.println("NumberPropertyEditor unsupported type: " + type);
        throw new NumberFormatException("Unsupported type: " + type);
    }

}
