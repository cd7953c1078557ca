/*
 * Binds a property name to a getter and an optional setter found by reflection on an instance. The
 * constructor capitalises the name, walks the class chain for a get or is method, then looks for a
 * one-argument set method only in the class where the getter was found. Without a getter the
 * constructor throws; without a setter, set does nothing.
 */
package no.zenriro.hvrc.property;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MethodSetGet<T> implements SetGet<T> {

  private Method getter;
  private Method setter;
  private String name;
  private Object instance;

  public MethodSetGet(String name, Object instance) {
    // The name "count" becomes "Count", giving getCount, isCount and setCount; an empty name
    // throws from substring.
    name = name.substring(0, 1).toUpperCase() + name.substring(1);
    this.name = name;
    this.instance = instance;


    Class type = null;

    try {
      Class<?> cls = instance.getClass();

      // find the getter which has the return value - it must not be void
      outer:
      while (cls != null) {
        Method[] declaredMethods = cls.getDeclaredMethods();
        for (Method m : declaredMethods) {
          // A get method must return non-void, but an is method is accepted with any return type;
          // the first match in getDeclaredMethods order wins.
          if (m.getName().equals("get" + name) && !m.getReturnType().equals(void.class)) {
            getter = m;
            break outer; // this is super hacky!
          } else if (m.getName().equals("is" + name)) { // the is + VARIABLE case
            getter = m;
            // this is super hacky!
            break outer;
          }
        }
        cls = cls.getSuperclass();
      }
      // find the setter
      if (getter != null) {
        type = getter.getReturnType();

        Method[] declaredMethods = cls.getDeclaredMethods();
        for (Method m : declaredMethods) {
          if (m.getName().equals("set" + name)) {
            Class<?>[] parameterTypes = m.getParameterTypes();
            // The parameter must accept the getter's return type, so a getter returning Integer
            // pairs with set(Integer), set(Number) or set(Object).
            if (parameterTypes.length == 1 && parameterTypes[0].isAssignableFrom(type)) {
              setter = m;
              break;
            }
          }
        }
        getter.setAccessible(true);
        if (setter != null) {
          setter.setAccessible(true);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      getter = null;
      setter = null;
      type = null;
    }
    // type is null when no getter was found or reflection failed, so construction stops here
    // instead of leaving an accessor without a getter.
    if (type == null || getType() == null) {
      throw new RuntimeException("MethodProperty could not find type for " + name);
    }
  }

  @Override
  public Class getType() {
    return getter.getReturnType();
  }

  @Override
  public void set(T value) {
    if (setter == null) {
      return;
    }
    try {
      setter.invoke(instance, new Object[]{value});
    } catch (InvocationTargetException e) {
      System.err.println(getClass().getSimpleName() + " failed to set " + name + " to " + value);
      e.getCause().printStackTrace();
      throw new SetFailedException("failed to set " + name, e.getCause());
    } catch (Exception e) {
      System.err.println(getClass().getSimpleName() + " failed to set " + name + " to " + value);
        System.err.println("setter type : " + setter.getParameterTypes()[0]);
        if (value != null)
            System.err.println("value type : " + (value == null ? "?" : value.getClass()));
      e.printStackTrace();
      throw new SetFailedException("failed to set " + name, e);
    }
  }

  @Override
  public T get() {
    try {
      return (T) getter.invoke(instance);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }


}
