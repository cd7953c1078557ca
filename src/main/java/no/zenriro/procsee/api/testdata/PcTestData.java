/*
 * Fills variables with random test values by walking them through reflection. Each update call
 * pushes the variable on the name stack, then updateVariable sorts its class into a scalar, a
 * scalar array, an array reached through at(int), or a struct, and recurses until it reaches
 * one-argument setters of a scalar type. For each setter it picks a generator through
 * getRandomItem (per-name map, then per-type map, then the default under the boxed Java class) and
 * passes it one drawn value. Pushes and pops on the name stack must stay paired so the qualified
 * name matches the item being filled.
 */
package no.zenriro.procsee.api.testdata;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import no.zenriro.procsee.api.internal.testdata.IPcRandomGeneric;
import no.zenriro.procsee.api.internal.testdata.IPcTestDataGeneric;
import no.zenriro.procsee.api.internal.testdata.IPcTestDataNameStack;
import no.zenriro.procsee.api.internal.variables.IPcSimpleArrayVariable;
import no.zenriro.procsee.api.variables.PaField;
import no.zenriro.procsee.api.variables.PcArrayVariable;
import no.zenriro.procsee.api.variables.PcDouble;
import no.zenriro.procsee.api.variables.PcFloat;
import no.zenriro.procsee.api.variables.PcInt16;
import no.zenriro.procsee.api.variables.PcInt32;
import no.zenriro.procsee.api.variables.PcString;
import no.zenriro.procsee.api.variables.PcVariable;

public final class PcTestData
{
    /**
     * Value categories used for dispatch; a wrapper class and its boxed Java type share a
     * category, and every other class, Java primitives such as int.class included, falls into
     * IPeStruct.
     */
    private enum IPeType {
        IPeInt16,
        IPeInt32,
        IPeFloat,
        IPeDouble,
        IPeString,
        IPeStruct
    }
    /**
     * Path of the item being filled: the variable, then each array index pushed on top of it;
     * getRandomItem reads its qualified name and type.
     */
    private IPcTestDataNameStack mTestDataNameStack;
    /**
     * Generators keyed by variable name, consulted before any type match.
     */
    private HashMap<String, PiTestDataValue> mNameMap;
    /**
     * Generators keyed by type name; class registrations use Class.getName(), such as
     * java.lang.Short.
     */
    private HashMap<String, PiTestDataValue> mTypeMap;
    /**
     * One source for every drawn value, created unseeded, so values differ from run to run.
     */
    private Random                           mRandom;

    public PcTestData()
    {
        mTestDataNameStack  = new IPcTestDataNameStack();
        mNameMap            = new HashMap<String, PiTestDataValue>();
        mTypeMap            = new HashMap<String, PiTestDataValue>();
        mRandom             = new Random();

        // Defaults cover 16- and 32-bit integers, float and double, each under both the wrapper
        // class and the boxed Java class, all spanning -1000 to 1000. No String default is
        // registered, so string setters report failure unless a generator is added for them.
        addToType(PcInt16.class, new IPcTestDataGeneric(
                Short.valueOf((short)-1000), Short.valueOf((short)1000), new IPcRandomInt16()
        ));
        addToType(Short.class, new IPcTestDataGeneric(
                Short.valueOf((short)-1000), Short.valueOf((short)1000), new IPcRandomInt16()
        ));
        addToType(PcInt32.class, new IPcTestDataGeneric(
                Integer.valueOf(-1000), Integer.valueOf(1000), new IPcRandomInt32()
        ));
        addToType(Integer.class, new IPcTestDataGeneric(
                Integer.valueOf(-1000), Integer.valueOf(1000), new IPcRandomInt32()
        ));
        addToType(PcFloat.class, new IPcTestDataGeneric(
                Float.valueOf(-1000.0f), Float.valueOf(1000.0f), new IPcRandomFloat()
        ));
        addToType(Float.class, new IPcTestDataGeneric(
                Float.valueOf(-1000.0f), Float.valueOf(1000.0f), new IPcRandomFloat()
        ));
        addToType(PcDouble.class, new IPcTestDataGeneric(
                Double.valueOf(-1000.0), Double.valueOf(1000.0), new IPcRandomDouble()
        ));
        addToType(Double.class, new IPcTestDataGeneric(
                Double.valueOf(-1000.0), Double.valueOf(1000.0), new IPcRandomDouble()
        ));
    }

    /**
     * A second registration under the same name replaces the first; the name is stored exactly as
     * given, since eatWhitespace returns it unchanged.
     */
    public void addToVariable(String variableName, PiTestDataValue testDataValue) {
        String theName = eatWhitespace(variableName);
        if (mNameMap.containsKey(theName)) {
            mNameMap.remove(theName);
        }
        mNameMap.put(theName, testDataValue);
    }

    public void addToVariable(PcVariable variable, PiTestDataValue testDataValue) {
        addToVariable(variable.__name(), testDataValue);
    }

    /**
     * Same replace-on-duplicate rule as addToVariable, applied to the type map.
     */
    public final void addToType(String typeName, PiTestDataValue testDataValue) {
        String theName = eatWhitespace(typeName);
        if (mTypeMap.containsKey(theName)) {
            mTypeMap.remove(theName);
        }
        mTypeMap.put(theName, testDataValue);
    }

    /**
     * Keys by the fully qualified class name, the form that the last fallback in getRandomItem
     * looks up.
     */
    public final void addToType(Class type, PiTestDataValue testDataValue) {
        addToType(type.getName(), testDataValue);
    }

    public void update(PcVariable[] variables) {
        for (PcVariable v : variables) {
            update(v, v.getClass());
        }
    }

    public void update(List<PcVariable> variables) {
        for (PcVariable v : variables) {
            update(v, v.getClass());
        }
    }

    public void update(PcVariable variable) {
        update(variable, variable.getClass());
    }

    /**
     * The variable is both the owner and the object whose setter is called, with method name value
     * and its own class as the scalar type tested. The pop in finally keeps the stack balanced
     * even if reflection throws. The boolean outcome is discarded, so callers get no signal that a
     * setter was skipped.
     */
    private void update(PcVariable variable, Class theClass) {
        try {
            mTestDataNameStack.push(variable);
            updateVariable(variable, variable, theClass, "value", theClass);
        } finally {
            mTestDataNameStack.pop();
        }
    }

    /**
     * The scalar test uses primitiveClass while the other tests use theClass, and the scalar-array
     * test runs before the general array test, so a class matching both gets element setters
     * rather than at(int). Example: a top-level PcDouble maps to IPeDouble and goes straight to
     * updateSimpleVariable.
     */
    private boolean updateVariable(PcVariable variable, Object field, Class theClass, String methodName, Class primitiveClass)
    {
        if (isPrimitiveType(primitiveClass))
        {
            return updateSimpleVariable(field, theClass, methodName, primitiveClass);
        }
        else if (isPrimitiveArrayType(theClass))
        {
            return updateSimpleArrayVariable(variable, theClass);
        }
        else if (isArrayType(theClass))
        {
            return updateArrayVariable(variable, theClass);
        }
        return updateStructVariable(variable, field, theClass);
    }

    /**
     * Maps the category to the boxed parameter type of the setter, so a PcDouble is filled through
     * value(Double); struct-category types return false.
     */
    private boolean updateSimpleVariable(Object variable, Class theClass, String methodName, Class primitiveClass)
    {
        switch (getType(primitiveClass)) {
            case IPeInt16:   return invokeSimpleType(variable, theClass, methodName, Short.class);
            case IPeInt32:   return invokeSimpleType(variable, theClass, methodName, Integer.class);
            case IPeFloat:   return invokeSimpleType(variable, theClass, methodName, Float.class);
            case IPeDouble:  return invokeSimpleType(variable, theClass, methodName, Double.class);
            case IPeString:  return invokeSimpleType(variable, theClass, methodName, String.class);
            default:
                return false;
        }
    }

    /**
     * The element type comes from __base(), for example Double.class for a double array, which
     * selects the setter value(int, Double). Strings have no case here and return false.
     */
    private boolean updateSimpleArrayVariable(PcVariable variable, Class theClass)
    {
        IPcSimpleArrayVariable arrayVariable = (IPcSimpleArrayVariable)variable;
        Class primitiveClass = arrayVariable.__base();
        switch (getType(primitiveClass)) {
            case IPeInt16:   return invokeSimpleArrayType(variable, theClass, Short.class);
            case IPeInt32:   return invokeSimpleArrayType(variable, theClass, Integer.class);
            case IPeFloat:   return invokeSimpleArrayType(variable, theClass, Float.class);
            case IPeDouble:  return invokeSimpleArrayType(variable, theClass, Double.class);
            default:
                return false;
        }
    }

    private boolean updateArrayVariable(PcVariable variable, Class theClass)
    {
        try {
            Method m = theClass.getMethod("at", int.class);
            if (isField(m))
            {
                for (int ix = 0;; ++ix)
                {
                    Object field = m.invoke(variable, ix);
                    try {
                        mTestDataNameStack.push(ix);
                        updateVariable(variable, field, m.getReturnType(), "value", m.getReturnType());
                    } finally {
                        mTestDataNameStack.pop();
                    }
                }
            }
        } catch (Exception ex) {
            // The loop ends when an index is out of range
        }
        return true;
    }

    private boolean updateStructVariable(PcVariable variable, Object field, Class theClass)
    {
        Method[] methods = theClass.getMethods();
        boolean result = true;
        for (Method m :  methods)
        {
            if (m.getReturnType() == void.class && isField(m))
            {
                Class[] params = m.getParameterTypes();
                if (params.length == 1)
                {
                    if (!isPrimitiveType(params[0]) || !updateVariable(variable, field, theClass, m.getName(), params[0])) {
                        result = false;
                    }
                }
            }
        }
        return result;
    }

    /**
     * One generator is chosen before any index is pushed, so it comes from the array's own path;
     * each element still draws its own value. Indexes run from 0 until the setter throws; any
     * exception in the loop ends it and the method returns true. False comes only when no
     * generator matches or the setter value(int, type) is missing.
     */
    private boolean invokeSimpleArrayType(PcVariable variable, Class theClass, Class primitiveClass)
    {
        try {
            PiTestDataValue testDataV = getRandomItem(primitiveClass);
            if (testDataV == null) {
                return false;
            }
            Method method = theClass.getMethod("value", int.class, primitiveClass);
            try {
                for (int ix = 0;; ++ix)
                {
                    try {
                        mTestDataNameStack.push(ix);
                        method.invoke(variable, ix, testDataV.value(mRandom));
                    } finally {
                        mTestDataNameStack.pop();
                    }
                }
            } catch (Exception ex) {
                // The loop ends when an index is out of range
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Finds the one-argument setter by name and boxed type on theClass and calls it on field with
     * one drawn value. Any failure, including a missing setter or a write refused by PcData's
     * thread check, returns false.
     */
    private boolean invokeSimpleType(Object field, Class theClass, String methodName, Class primitiveClass)
    {
        try {
            PiTestDataValue testDataV = getRandomItem(primitiveClass);
            if (testDataV == null) {
                return false;
            }
            Method method = theClass.getMethod(methodName, primitiveClass);
            method.invoke(field,  testDataV.value(mRandom));
            return true;
        } catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * Lookup order: exact qualified name, then qualified type, then the boxed Java class name such
     * as java.lang.Double, where the constructor's defaults live. Returns null when none match, as
     * for String with no registration.
     */
    private PiTestDataValue getRandomItem(Class theClass)
    {
        String fqn = mTestDataNameStack.fullQualifiedName();
        String fqt = mTestDataNameStack.fullQualifiedType();

        PiTestDataValue testDataV = mNameMap.get(fqn);
        if (testDataV != null) return testDataV;

        testDataV = mTypeMap.get(fqt);
        if (testDataV != null) return testDataV;

        return mTypeMap.get(theClass.getName());
    }

    /**
     * Compares exact classes, so subclasses of the wrappers fall into IPeStruct.
     */
    private IPeType getType(Class theClass)
    {
        if (PcInt16.class == theClass || Short.class == theClass) {
            return IPeType.IPeInt16;
        }
        if (PcInt32.class == theClass || Integer.class == theClass) {
            return IPeType.IPeInt32;
        }
        if (PcFloat.class == theClass || Float.class == theClass) {
            return IPeType.IPeFloat;
        }
        if (PcDouble.class == theClass || Double.class == theClass) {
            return IPeType.IPeDouble;
        }
        if (PcString.class == theClass || String.class == theClass) {
            return IPeType.IPeString;
        }
        return IPeType.IPeStruct;
    }

    private boolean isPrimitiveType(Class theClass)
    {
        switch (getType(theClass)) {
            case IPeInt16:  // Fall through
            case IPeInt32:  // Fall through
            case IPeFloat:  // Fall through
            case IPeDouble: // Fall through
            case IPeString:
                return true;
            default:
                return false;
        }
    }

    /**
     * Walks the superclass chain starting above theClass and stops at PcArrayVariable or Object;
     * true only if PcArrayVariable was reached, so PcArrayVariable itself does not count.
     */
    private boolean isArrayType(Class theClass)
    {
        Class superC;
        for (superC = theClass.getSuperclass(); superC != Object.class && superC != PcArrayVariable.class; superC = superC.getSuperclass())
        {
            // Keep searching for PcArrayVariable super class
        }
        return superC != Object.class;
    }

    /**
     * Same walk as isArrayType, looking for IPcSimpleArrayVariable instead.
     */
    private boolean isPrimitiveArrayType(Class theClass)
    {
        Class superC;
        for (superC = theClass.getSuperclass(); superC != Object.class && superC != IPcSimpleArrayVariable.class; superC = superC.getSuperclass())
        {
            // Keep searching for IPcSimpleArrayVariable super class
        }
        return superC != Object.class;
    }

    /**
     * Relies on PaField being kept at run time, which its retention policy provides.
     */
    private boolean isField(Method m)
    {
        PaField field = m.getAnnotation(PaField.class);
        return field != null;
    }

    /**
     * Returns its argument unchanged, so keys are stored exactly as passed.
     */
    private String eatWhitespace(String src)
    {
        return src;
    }

    /**
     * Draws from minV inclusive to maxV exclusive: with -1000 and 1000, nextInt(2000) gives
     * 0..1999, shifted to -1000..999. The span is computed in int after unboxing, and maxV must
     * exceed minV or nextInt throws.
     */
    private class IPcRandomInt16 implements IPcRandomGeneric<Short> {
        @Override
        public Object value(Short minV, Short maxV, Random random) {
            return Integer.valueOf(random.nextInt(maxV-minV)+minV).shortValue();
        }
    }

    /**
     * Same half-open range as the 16-bit version, without narrowing the result.
     */
    private class  IPcRandomInt32 implements IPcRandomGeneric<Integer> {
        @Override
        public Object value(Integer minV, Integer maxV, Random random) {
            return random.nextInt(maxV - minV) + minV;
        }
    }

    /**
     * nextFloat lies in [0, 1), so -1000 and 1000 give values from -1000 up to just under 1000.
     */
    private class IPcRandomFloat implements IPcRandomGeneric<Float> {
        @Override
        public Object value(Float minV, Float maxV, Random random) {
            return random.nextFloat() * (maxV - minV) + minV;
        }
    }

    private class IPcRandomDouble implements IPcRandomGeneric<Double> {
        @Override
        public Object value(Double minV, Double maxV, Random random) {
            return random.nextDouble() * (maxV - minV) + minV;
        }
    }

}
