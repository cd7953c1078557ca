/*
 * Adapts a reflected method on a target object to MethodCall. The EventMethod annotation on the
 * method, when present, supplies whether the call runs in the editor and its priority; without it
 * these are false and 0.
 */
package no.zenriro.hvrc.vreng.event;

import java.lang.reflect.Method;

public class ReflectionMethodCall implements MethodCall {

	private final Method method;
	private final Object object;
	private final boolean runInEditor;
	private final int priority;
	private final String displayName;
	
	public ReflectionMethodCall(Method method, Object object, String displayName)
	{
		this.method = method;
		this.object = object;
		EventMethod annotation = method.getAnnotation(EventMethod.class);
		this.runInEditor = annotation != null ? annotation.runInEditor() : false;
		this.priority = annotation != null ? annotation.priority() : 0;
		this.displayName = displayName;
	}
	
	@Override
	public void invoke(Object... args) {
        try
        {
            // Failures such as wrong arguments or an exception thrown by the method are printed
            // and swallowed here, so they do not reach the caller.
            method.invoke(object, args);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
	}
	
	@Override
	public boolean runInEditor() {
		return runInEditor;
	}
	
	@Override
	public int getPriority() {
		return priority;
	}
	
	@Override
	public String getName()
	{
		return method.getName();
	}

	@Override
	public String getDisplayName()
	{
		return displayName;
	}

	@Override
	public String toString()
	{
		return object + "." + getDisplayName() + "()";
	}
}
