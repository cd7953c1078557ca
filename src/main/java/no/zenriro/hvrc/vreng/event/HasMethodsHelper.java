/*
 * Builds a SortedMethods from an object's public methods that carry @EventMethod, pairing each
 * with a reflection-based call bound to that object.
 */
package no.zenriro.hvrc.vreng.event;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.property.annotation.AnnotationUtils;

/**
 * A Helper class to use, in getMethods() when implementing the HasMethods interface
 */
public class HasMethodsHelper {

    /**
     * getMethods() includes inherited public methods, so annotated handlers declared in
     * superclasses are collected too. If reflection throws, the stack trace is printed and the
     * methods collected so far are still returned.
     */
    public static SortedMethods createMethods(Object object) {
        List<SortedMethods.PriorityMethod> list = new ArrayList<>();
        try {
            Method[] methods = object.getClass().getMethods();
            for (Method method : methods) {
                addMethod(method, list, object);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        SortedMethods sortedMethods = new SortedMethods();
        sortedMethods.add(list);
        return sortedMethods;
    }

    private static void addMethod(Method method, List<SortedMethods.PriorityMethod> callList, Object object) {
        EventMethod eventMethod = method.getAnnotation(EventMethod.class);
        if (eventMethod != null) {
            String methodName = AnnotationUtils.getDisplayName(method);
            MethodSignature sig = new MethodSignature(method);
            // An empty name keeps the Java method name for matching. Otherwise the signature is
            // renamed to the annotation's name with the same parameter types, while the call still
            // invokes the real method; e.g. name "go" on fire(float) is matched as go(float).
            if (eventMethod.name().isEmpty()) {
                callList.add(new SortedMethods.PriorityMethod(sig, new ReflectionMethodCall(method, object, methodName)));
            } else {
                sig = new MethodSignature(eventMethod.name(), sig.getTypes());
                callList.add(new SortedMethods.PriorityMethod(sig, new ReflectionMethodCall(method, object, methodName)));
            }
        }
    }
}
