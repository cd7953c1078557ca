/*
 * Reads and writes one reflected field on a fixed instance; failed writes are rethrown as
 * SetFailedException, while failed reads print the trace and return null.
 */
package no.zenriro.hvrc.property;

import java.lang.reflect.Field;

public class FieldSetGet<T> implements SetGet<T> {
    private Field field;
    private Object instance;

    public FieldSetGet(Field field, Object instance) {
        this.field = field;
        this.instance = instance;
    }

    @Override
    public Class getType() {
        // This is the declared field type, not the runtime class of the current value.
        return field.getType();
    }

    /**
     * Failures are rethrown unchecked, so the field keeps its old value and the caller is told.
     */
    @Override
    public void set(T value) {
        try {
            field.set(instance, value);
        } catch (Exception e) {
            throw new SetFailedException("failed to set " + field.getName(), e);
        }
    }

    @Override
    public T get() {
        try {
            return (T) field.get(instance);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
