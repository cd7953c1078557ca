/*
 * Holds one named, typed value whose storage is delegated to a SetGet, and announces each change
 * as a PropertyChangeEvent. Every notification bumps the owner's change counter, then goes to the
 * owner's listener, then to this property's own listeners. set filters out read-only and equal
 * values before forceSet, which clamps, stores and notifies. The property type is inferred lazily
 * and drives clamping, XML output, editor creation and interpolation.
 */
package no.zenriro.hvrc.property;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import no.zenriro.hvrc.property.editor.ChoiceEditor;
import no.zenriro.hvrc.property.editor.PropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.property.type.PropertyType;
import no.zenriro.hvrc.utils.text.HtmlEntity;
import no.zenriro.hvrc.utils.util.ListenerList;
import no.zenriro.hvrc.utils.xml.XMLAttribute;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;

public class Property<T> {

  public final ListenerList<PropertyChangeListener> listeners = new ListenerList<>();

  public final PropertyOwner owner;

  private final PropertyChangeListener ownerListener;

  // indicates if this Property should be serialized
  public boolean serialize = true;

  public boolean showInEditor = true;
  
  public boolean pollable = true;
  
  private boolean isReadOnly = false;
  
  private PropertyChoices choices;
  
  /**
   * Stays 0 until a notification with a non-null owner; after that it holds the owner counter's
   * value for the last change.
   */
  private long lastChange = 0;

  private final String name;
  private String displayName;
  private SetGet<T> setterAndGetter;
  private PropertyType propertyType;

  private boolean clamp = false;
  private T min = null;
  private T max = null;

  private Map<Object, Object> userData = null;
  
  /////////////////////////////////////////////////////////////////////////////////////////////

  public Property(PropertyOwner owner, PropertyChangeListener ownerListener, String name, SetGet<T> setterAndGetter) {
    if (name == null) {
      throw new IllegalArgumentException("name is null");
    }

    if (setterAndGetter == null) {
      throw new IllegalArgumentException("Setter and Getter is null");
    }
    // Checked up front because getType, getPropertyType and editor creation all read the SetGet
    // type.
    if (setterAndGetter.getType() == null) {
      throw new IllegalArgumentException("Setter and Getter type is null");
    }

    this.owner = owner;
    this.ownerListener = ownerListener;
    this.setterAndGetter = setterAndGetter;
    this.name = name;
  }

  public void setSetGet(SetGet<T> setterAndGetter) {
    this.setterAndGetter = setterAndGetter;
  }

  public SetGet<T> getSetGet() {
    return setterAndGetter;
  }

  public final String getName() {
    return name;
  }

  /**
   * the display name
   */
  public  void setDisplayName(String displayName) {
    this.displayName = displayName;
  }
  
  /**
   * the user facing name optinonal
   */
  public String getDisplayName() {
    return displayName == null ? name : displayName;
  }

  /**
   * sets choices in editor
   */
  public void setChoices(PropertyChoices choices) {
    PropertyChoices old = getChoices();
    if (!Objects.equals(old, choices)) {
      this.choices = choices;
      notifyListeners(new PropertyChangeEvent(this, "Property.Choices", old, getChoices()));
    }
  }

  public PropertyChoices getChoices() {
    return choices;
  }

  public boolean hasChoices(){
    return choices != null;
  }
  
  /////////////////////////////////////////////////////////////////////////////////////////////

  public final Class getType() {
    return setterAndGetter.getType();
  }

  /**
   * 
   * As with {@link #set} but works up when read only is true
   */
  public final void forceSet(T value) {
    if (clamp) {
      // Clamping happens before the old value is read, so the event carries the clamped value;
      // after clamp(0, 10), a set of 15 stores and reports 10.
      value = (T) getPropertyType().clamp(value, min, max);
    }
    Object oldValue = get();
    try {
      setterAndGetter.set(value);
    } catch (SetGet.SetFailedException e) {
      // A value the SetGet could not store is reported and not announced to the listeners.
      e.printStackTrace();
      // A failed store leaves the counter and the listeners untouched.
      return;
    }
    notifyListeners(new PropertyChangeEvent(this, getName(), oldValue, value));
  }

  /**
   * Sets the value unless the property is read only or the value is unchanged
   */
  public final void set(T value) {
    if (isReadOnly()) {
      return;
    }
    // The comparison uses the unclamped value, so with 10 stored and range 0..10, setting 15 still
    // reaches forceSet and fires an event whose old and new values are both 10.
    if (valueEquals(value)) {
      return;
    }
    forceSet(value);
  }
  
  public final T get() {
    return setterAndGetter.get();
  }

  /**
   * ReadOnly / Shaded property
   */
  public void setReadOnly(boolean shaded) {
    if (isReadOnly != shaded) {
      isReadOnly = shaded;
      // The event name marks a flag change rather than a value change, and its old value is the
      // previous flag.
      notifyListeners(new PropertyChangeEvent(this, "Property.ReadOnly", !shaded, shaded));
    }
  }

  public boolean isReadOnly() {
    return isReadOnly;
  }

  /**
   * gets the property type
   */
  public PropertyType getPropertyType() {
    if (propertyType == null) {
      // The type is inferred once from the declared type and the current value and then cached, so
      // later value changes do not re-infer it; setPropertyType replaces the cache.
      propertyType = PropertyType.get(getType(), get());
    }
    return propertyType;
  }

  /**
   * sets an property type inferred object
   */
  public void setPropertyType(PropertyType propertyType) {
    this.propertyType = propertyType;
  }

  public Object getFromText(String richContent, XMLIn in) throws Exception {
    return PropertyType.readObject(getPropertyType(), XMLElement.createFromContent(richContent), in);
  }

  /**
   * this function is used in serialisation
   */
  public XMLElement getAsElement(XMLOut out) {
    XMLElement el = getPropertyType().writeObject(get(), out);
    el.addAttribute(new XMLAttribute("name", HtmlEntity.escapeString(getName())));
    return el;
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // listeners

  public void addWeakListener(PropertyChangeListener l) {
    listeners.addWeakListener(l);
  }

  public void addListener(PropertyChangeListener l) {
    listeners.addListener(l);
  }

  public void removeListener(PropertyChangeListener l) {
    listeners.removeListener(l);
  }

  /**
   * notify listeners of the super default property list listener
   */
  protected void notifyListeners(PropertyChangeEvent event) {
    if (owner != null) {
      // For a DefaultPropertyOwner this is the shared global counter, so its values order changes
      // across all such properties.
      lastChange = owner.getChangeCounter().increase();
    }
    if (ownerListener != null) {
      // The owner listener runs before the property's own listeners; the no-argument
      // DefaultPropertyOwner uses this hook to forward the event and mark itself changed.
      ownerListener.propertyChange(event);
    }
    for (PropertyChangeListener l : listeners) {
      l.propertyChange(event);
    }
  }

  public long getLastChange() {
    return lastChange;
  }

  /**
   * whenever the property is modified outside of the add properties this must be called
   */
  public void propertyChanged(Object oldValue) {
    // Use this when the backing field or object changed directly; the caller passes the value it
    // saw before, and the current value is read as the new one.
    notifyListeners(new PropertyChangeEvent(this, getName(), oldValue, get()));
  }

  public Property clamp(T min, T max) {
    // Either bound being null turns clamping off and clears both bounds, so clamping is on only
    // when both bounds are present.
    if (min == null || max == null) {
      clamp = false;
      this.min = null;
      this.max = null;
    }
    else {
      clamp = true;
      this.min = min;
      this.max = max;
    }
    return this;
  }

  public boolean isClampingEnabled() {
    return clamp;
  }

  public T getMin() {
    return min;
  }

  public T getMax() {
    return max;
  }

  public boolean valueEquals(Object value){
    return Objects.equals(value, get());
  }

  public PropertyEditor createEditor(PropertyEditorListener listener) {
    if (choices != null) {
      return new ChoiceEditor(listener, this);
    }
    // Choices take precedence over the type's own editor; with no inferred type, no editor is
    // created.
    return getPropertyType() != null ? getPropertyType().createEditor(listener, listener, this) : null;

  }
  public Object interpolate(Property other, float val){
    // The factor val selects the result: 0 or less gives this value, and 1 or more gives the
    // other's. In between, for example at 0.25, the type blends linearly when both values are
    // non-null and the declared types match; otherwise the other's value is returned.
    if (val <= 0){
      return get();
    }
    
    if (val >= 1){
      return other.get();
    }
    
    Object valA = get();
    Object valB = other.get();
    
    if(valA != null && valB != null && getType().equals(other.getType())){
      return getPropertyType().interpolateLinear(valA, valB,  val, false);
    }
    
    return valB;
  }
  
  public void setUserData(Object key, Object value){
    // The map is created on the first put, and getUserData returns null until then.
    if (userData == null) {
      userData = new HashMap<>();
    }
    userData.put(key, value);
  }
  public Object getUserData(Object key){
    if (userData == null) {
      return null;
    }
    return userData.get(key);
  }

  @Override
  public String toString() {
    return getName()+" = "+get();
  }


}
