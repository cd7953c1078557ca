/*
 * Pairs a method signature with the argument values to pass, in the form that
 * EventSystem.queueCall queues.
 */
package no.zenriro.hvrc.vreng.event;

/**
 * This class stores a methodcall as a method and an array of arguments
 */
public class MethodCallData {

    public final MethodSignature signature;
    public final Object[] args;

    public MethodCallData(MethodSignature signature, Object[] args) {
        this.signature = signature;
        this.args = args;
    }

    public MethodCallData(String methodName) {
        this(methodName, new Object[0]);
    }

    public MethodCallData(String methodName, Object[] args) {

        // Parameter types come from the runtime classes of the arguments, so a null argument
        // throws and a boxed 0.5f gives Float.class rather than float.class.
        Class[] cls = new Class[args.length];

        for (int i = 0; i < args.length; i++) {
            cls[i] = args[i].getClass();
        }
        signature = new MethodSignature(methodName, cls);
        this.args = args;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + signature.getMethodName() + ")";
    }
}
