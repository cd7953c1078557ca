package no.zenriro.hvrc.property;

@Deprecated
public class ObjectRef {
    public Object value;

    // this flag defines if the value should be used in the first step of settings
    public final boolean applyInFirstStep;

    /**
     * applyInFirstStep is final and defaults to false; only the three-argument constructor or
     * createApplyInFirstStep can set it true.
     */
    public ObjectRef() {
        applyInFirstStep = false;
    }

    public ObjectRef(Object value) {
        this.value = value;
        this.applyInFirstStep = false;
    }

    public ObjectRef(Object value, boolean applyInFirstStep) {
        this.value = value;
        this.applyInFirstStep = applyInFirstStep;
    }

    public static ObjectRef createApplyInFirstStep(Object Value) {
        return new ObjectRef(Value, true);
    }

}
