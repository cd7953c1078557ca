package no.zenriro.hvrc.property;

/**
 * Holds the value itself, with the type given at construction; the value may be null.
 */
public class ObjectSetGet<T> implements SetGet<T> {
    private final Class type;
    private T value;

    public ObjectSetGet(Class type, T value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public Class getType() {
        return type;
    }

    @Override
    public void set(T value) {
        this.value = value;
    }

    @Override
    public T get() {
        return value;
    }
}
