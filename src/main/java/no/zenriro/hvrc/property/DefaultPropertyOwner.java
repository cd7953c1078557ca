package no.zenriro.hvrc.property;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import no.zenriro.hvrc.utils.util.ListenerList;

/**
 * This class will provide standard methods for accessing its properties
 */
public class DefaultPropertyOwner implements PropertyOwner {

  /**
   * the fields with GetterSetters
   */
  public final List<Property> publicFields = Collections.synchronizedList(new ArrayList<>());

  /**
   * The default listener forwards each field event to this owner's listeners and then marks the
   * owner changed, so every property edit advances lastChange.
   */
  public DefaultPropertyOwner() {
    this.actualOwner = this;
    this.propertyListener = e -> {
      notifyPropertyChangeListeners(e);
      ownerPropertyChange(e);
    };
  }

  /**
   * With a caller's listener, neither the listener list nor markAsChanged is invoked unless that
   * listener does it.
   */
  public DefaultPropertyOwner(PropertyChangeListener l) {
    this.actualOwner = this;
    this.propertyListener = l;
  }

  /**
   * Properties created here report actualOwner as their owner, and addMethod(String) looks its
   * accessors up on actualOwner instead of this.
   */
  public DefaultPropertyOwner(PropertyOwner actualOwner, PropertyChangeListener l) {
    this.actualOwner = actualOwner;
    this.propertyListener = l;
  }

  /**
   * PropertyChangeListener handling - notify listeners
   */
  private final ListenerList<PropertyChangeListener> listeners = new ListenerList<>();

  public void addPropertyChangeListener(PropertyChangeListener l) {
    // Null is rejected at registration so notifyPropertyChangeListeners never meets a null entry.
    if (l == null) {
      throw new NullPointerException();
    }
    listeners.addListener(l);
  }

  public void addWeakPropertyChangeListener(PropertyChangeListener l) {
    if (l == null) {
      throw new NullPointerException();
    }
    listeners.addWeakListener(l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l) {
    listeners.removeListener(l);
  }

  protected void notifyPropertyChangeListeners(PropertyChangeEvent event) {
    for (PropertyChangeListener listener : listeners) {
      listener.propertyChange(event);
    }
  }

  ///////////////////////////////////////////////////////////////////////////////////

  /**
   * default implementation
   */
  protected void ownerPropertyChange(PropertyChangeEvent event) {
    markAsChanged();
  }

  private final PropertyChangeListener propertyListener; // listens for property change events of the fields
  private final PropertyOwner actualOwner;

  public PropertyOwner getActualOwner() {
    return actualOwner; // needed when this class is called via delegation
  }

  /**
   * returns the propertyListener registered to the super defaultproperty list - this is special, it
   * is not weaklistened so the user must ensure it will be removed
   */
  public PropertyChangeListener getPropertyListener() {
    return propertyListener;
  }

  //////////////////////////////////////////////////////////////////////////////////////////////////
  // ActualPropertyOwner

  @Override
  public List<Property> getProperties() {
    return publicFields;
  }


  @Override
  public Property getProperty(String name) {
    // Linear scan where the first property with a matching name wins if names repeat.
    for (Property p : publicFields) {
      if (p.getName().equals(name)) {
        return p;
      }
    }
    return null;
  }

  // used to poll the owner for modifications
  private long lastChange = -1;


  /**
   * the reference for the change index - default is the static global index
   */
  @Override
  public ChangeCounter getChangeCounter() {
    return ChangeCounter.global;
  }

  @Override
  public long markAsChanged() {
    // Taken from the shared counter, so values are comparable across every owner that uses the
    // same counter.
    lastChange = getChangeCounter().increase();
    return lastChange;
  }

  @Override
  public long getLastChange() {
    return lastChange;
  }

  public void addProperty(Property prop) {
    publicFields.add(prop);
  }


  public Property addField(Field field, Object instance) {
    return this.addField(field, instance, field.getName());
  }

  public Property addField(Field field, Object instance, String prop_name) {
    // Lets reflection read and write the field even when it is not public.
    field.setAccessible(true);
    FieldSetGet fsg = new FieldSetGet(field, instance);
    Property prop = new Property(actualOwner, propertyListener, prop_name, fsg);
    publicFields.add(prop);
    return prop;
  }

  /**
   * getField finds only public fields, inherited ones included; on any failure the trace is
   * printed and null returned.
   */
  public Property addField(String field_name, Object instance) {
    try {
      Field f = instance.getClass().getField(field_name);
      return addField(f, instance);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }


  public Property addField(String field_name, Object instance, String prop_name) {
    try {
      Field f = instance.getClass().getField(field_name);
      return addField(f, instance, prop_name);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }


  /**
   * add a property calling a method 'this.METHOD_NAME()' which internally handles the set/get
   */
  public Property addMethod(String method_name) {
    // Passing the current size appends at the end.
    return addMethod(publicFields.size(), method_name);
  }

  /**
   * add a property calling a method 'this.METHOD_NAME()' which internally handles the set/get
   */
  public Property addMethod(int index, String method_name) {
    // The accessors are resolved on actualOwner, which need not be this object.
    MethodSetGet mpoj = new MethodSetGet(method_name, actualOwner);
    Property prop = new Property(actualOwner, propertyListener, method_name, mpoj);
    // index must be in 0..size, or List.add throws IndexOutOfBoundsException.
    publicFields.add(index, prop);
    return prop;
  }

  /**
   * add a property calling a method one object e.g. obj.doSomething
   */
  public Property addMethod(String method_name, Object obj) {
    return addMethod(publicFields.size(), method_name, obj);
  }

  /**
   * add a property calling a method one object e.g. obj.doSomething
   */
  public Property addMethod(String method_name, Object obj, String prop_name) {
    return addMethod(publicFields.size(), method_name, obj, prop_name);
  }

  /**
   * add a property calling a method one object e.g. obj.doSomething
   */
  public Property addMethod(int index, String method_name, Object obj) {
    return addMethod(index, method_name, obj, method_name);
  }

  public Property addMethod(int index, String method_name, Object obj, String prop_name) {
    MethodSetGet mpoj = new MethodSetGet(method_name, obj);
    Property prop = new Property(actualOwner, propertyListener, prop_name, mpoj);
    publicFields.add(index, prop);
    return prop;
  }


  /**
   * adds a property which can be used simply to hold some values - this does not reflect the values
   * in instance but displays the state of this property object
   */
  public Property addObjectProperty(String name, Object instance) {
    // The type comes from the runtime class of instance, so instance must not be null.
    Class<?> cls = instance.getClass();
    ObjectSetGet or = new ObjectSetGet(cls, instance);
    Property prop = new Property(actualOwner, propertyListener, name, or);
    publicFields.add(prop);
    return prop;
  }

  /**
   * adds a property which can be used simply to hold some values - this does not reflect the values
   * in instance but displays the state of this property object
   */
  public Property addObjectProperty(String name, Class cls) {
    // Starts with a null value.
    return addObjectProperty(name, cls, null);
  }

  /**
   * adds a property which can be used simply to hold some values - this does not reflect the values
   * in instance but displays the state of this property object
   */
  public Property addObjectProperty(String name, Class cls, Object value) {
    ObjectSetGet or = new ObjectSetGet(cls, value);
    Property prop = new Property(actualOwner, propertyListener, name, or);
    publicFields.add(prop);
    return prop;
  }

  public Property addPropertyBinding(Property<?> p) {
    // Shares p's SetGet, so both read and write the same value, but events go to this owner's
    // listener, not p's.
    Property prop = new Property(actualOwner, propertyListener, p.getName(), p.getSetGet());
    publicFields.add(prop);
    return prop;
  }

  public String toString() {
    return "DefaultPropertyOwner{" +
        "publicFields=" + publicFields +
        '}';
  }

  @Override
  public Iterator<Property> iterator() {
    return new PropertyIterator();
  }

  /**
   * Reads publicFields by index on each call, so adding or removing entries while iterating shifts
   * what it returns instead of throwing.
   */
  class PropertyIterator implements Iterator<Property> {
    int idx = 0;

    @Override
    public boolean hasNext() {
      return idx < publicFields.size();
    }

    @Override
    public Property next() {
      return publicFields.get(idx++);
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException("remove not supported");
    }

  }


}
