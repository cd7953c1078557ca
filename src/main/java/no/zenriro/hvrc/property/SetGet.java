package no.zenriro.hvrc.property;

/**
 * Reads and writes the value behind a Property, and names its declared type.
 */
public interface SetGet<T> {

    /**
     * The declared type of the value; never null for a usable SetGet.
     */
    Class getType();

    void set(T value);

    T get();

    /**
     * Thrown by set when the value could not be stored; the old value stays.
     */
    class SetFailedException extends RuntimeException {
        public SetFailedException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
