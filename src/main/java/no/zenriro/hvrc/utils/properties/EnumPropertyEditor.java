/*
 * Edits an enum-valued property. The first non-null value given to setValue fixes the enum type
 * and fills a map from each constant's toString text to the constant. That map feeds getTags for
 * the offered choices and setAsText for lookups, in HashMap order rather than declaration order.
 * getCustomEditor hands a PropertyComboBox bound to this editor to the consumer.
 */
package no.zenriro.hvrc.utils.properties;

import java.awt.Component;
import java.beans.PropertyEditorSupport;
import java.util.HashMap;
import java.util.Map;

public class EnumPropertyEditor extends PropertyEditorSupport {
    
    private Map<String, Object> map;

    @Override
    public void setValue(Object value) {
        super.setValue(value);
        // The map is built only once, so a later value of another enum type keeps the first type's
        // tags. A non-enum value is still stored by super.setValue before the exception below is
        // thrown.
        if (value != null && map == null) {
            // Find list of enums
            map = new HashMap<>();
            Object[] enums = value instanceof Enum ? ((Enum) value).getDeclaringClass().getEnumConstants() : null;
            if (enums != null) {
                for (Object e : enums) {
                    map.put(((Enum)e).toString(), e);
                }
            } else {
                throw new IllegalArgumentException("Unsupported " + value.getClass());
            }
        }
    }

    @Override
    public Component getCustomEditor() {
        return new PropertyComboBox(this);
    }

    @Override
    public boolean supportsCustomEditor() {
        return true;
    }

    @Override
    public boolean isPaintable() {
        return true;
    }

    @Override
    public String[] getTags() {
        if (map == null) {
            return null;
        }
        String[] arr = new String[map.keySet().size()];
        return map.keySet().toArray(arr);
    }

    @Override
    public void setAsText(String text) throws IllegalArgumentException {
        // Text that matches no tag yields null, and null is stored as the value.
        setValue(map.get(text));
    }

    @Override
    public String getAsText() {
        Object value = getValue();
        return value == null ? null : value.toString();
    }
}
