/*
 * Identifies a method by its name and exact parameter types, and serves as the key for matching
 * calls to handlers. Equality compares both parts, and the hash is cached after first use.
 */
package no.zenriro.hvrc.vreng.event;

import java.lang.reflect.Method;
import java.util.Arrays;

public class MethodSignature {

    private final String methodName;
    private final Class[] types;

    public MethodSignature(String methodName, Class... types) {
        this.methodName = methodName;
        // A null type array means no parameters, so a signature built with null types equals one
        // reflected from a zero-argument method of the same name.
        if (types == null) {
            this.types = new Class[0];
        } else {
            this.types = types;
        }
    }

    public MethodSignature(Method method) {
        methodName = method.getName();
        types = method.getParameterTypes();
    }

    public String getMethodName() {
        return methodName;
    }

    public Class[] getTypes() {
        // Returns a copy so callers cannot alter the stored types through it.
        return types.clone();
    }

    public int getArgumentCount() {
        return types.length;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final MethodSignature other = (MethodSignature) obj;
        if ((this.methodName == null) ? (other.methodName != null) : !this.methodName.equals(other.methodName)) {
            return false;
        }
        if (!Arrays.deepEquals(this.types, other.types)) {
            return false;
        }
        return true;
    }

    /**
     * Zero marks "not yet computed", so a computed value of zero is recomputed on each call. The
     * cache relies on the name and types not changing after the first hashCode.
     */
    private transient int hash = 0;

    @Override
    public int hashCode() {
        if (hash == 0) {
            int hash = 3;
            hash = 59 * hash + (this.methodName != null ? this.methodName.hashCode() : 0);
            hash = 59 * hash + Arrays.deepHashCode(this.types);
            this.hash = hash;
        }
        return hash;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + methodName + ":" + types.length + ")";
    }
}
