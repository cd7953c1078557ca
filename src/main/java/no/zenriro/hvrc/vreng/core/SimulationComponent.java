/*
 * Base class for a component attached to one simulation object. It owns its properties through a
 * DefaultPropertyOwner and turns every property change into a change stamp plus notifications to
 * its world, its object, its own hook and its listeners. World, project and transform are reached
 * through the parent object, so they are null until SimulationObject.addComponent sets that
 * parent. Subclasses declare properties through the protected add methods and override the
 * lifecycle and simulation hooks.
 */
package no.zenriro.hvrc.vreng.core;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;

import no.zenriro.hvrc.property.ChangeCounter;
import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwner;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.util.ListenerList;
import no.zenriro.hvrc.vreng.event.HasMethods;
import no.zenriro.hvrc.vreng.event.HasMethodsHelper;
import no.zenriro.hvrc.vreng.event.SortedMethods;
import no.zenriro.hvrc.vreng.project.RelativePath;
import no.zenriro.hvrc.vreng.property.RelativePathSetGet;
import no.zenriro.hvrc.vreng.sg.Transform;

@I18N(bundle = "no/zenriro/hvrc/vreng/vreng")
public class SimulationComponent extends SimulationBase implements PropertyOwner, HasMethods {

	public int id = -1;

	public final Property<String> name;
	private String nameStr = "";		 // companion to name
	
	/**
	 * Set by SimulationObject.addComponent and cleared by removeComponent; it is null while the
	 * component is detached.
	 */
	protected SimulationObject parentSimulationObject;

	protected final DefaultPropertyOwner ownerImpl;
	private final ListenerList<PropertyChangeListener> listeners = new ListenerList<>();
    private long lastChange = 0;

	private final SortedMethods methods = HasMethodsHelper.createMethods(this);

	public SimulationComponent() {
		// propertyListener is set by a field initializer, so it is already assigned when this
		// constructor body runs and can be handed to the owner.
		ownerImpl = new DefaultPropertyOwner(this, propertyListener);
		nameStr = getClass().getSimpleName();
		name = ownerImpl.addMethod("Name");
	}

	protected String getName() {
		return this.nameStr;
	}
	
	protected void setName(String name) {
		this.nameStr = name;
	}

	// -- HasMethods ---------------------------------------------------------
	
	@Override
	public SortedMethods getMethods() {
		return methods;
	}
	
	// -- Clock --------------------------------------------------------------

	/** Increases global change counter and sets the change flag in this component. */
	public long markAsChanged() {
		// When the component has no world, the stamp comes from ChangeCounter.broken instead of
		// the world's counter.
		lastChange = getChangeCounter().increase();
		return lastChange;
	}

	public long getLastChange() {
	    return lastChange;
	}

	public ChangeCounter getChangeCounter() {
	    final World world = getWorld(); 
	    return world != null ? world.getChangeCounter() : ChangeCounter.broken;
	}

	// -- General methods ----------------------------------------------------

	public void set(SimulationComponent component) {
		// Copies the name first. It then copies each public field whose same-named property in the
		// source has exactly the same type; properties missing from the source, or of another
		// type, are left unchanged.
		name.set(component.name.get());
		for (Property p1 : ownerImpl.publicFields) {
			Property p2 = component.getProperty(p1.getName());
			if (p2 != null && p1.getType().equals(p2.getType()))
				p1.set(p2.get());
		}
	}

	protected void attachedToWorld() { }
	protected void willBeDetachedFromWorld() { }
	protected void detachedFromWorld(World world) { }

	// -- Properties ---------------------------------------------------------

 	public List<Property> getProperties() {
		return ownerImpl.getProperties();
	}

	public Property getProperty(String identifier) {
		return ownerImpl.getProperty(identifier);
	}

	public <T> Property<T> getProperty(String name, Class<T> type) {
		Property<?> property = getProperty(name);
		if (property == null) return null;
		// The check allows supertypes: asking for Number returns an Integer property, while asking
		// for Integer on a Number property gives null.
		return (type.isAssignableFrom(property.getType())) ? (Property<T>)property : null;
	}

	public <T> T getValue(String name, Class<T> type) {
		Property<T> prop = getProperty(name, type);
		return prop != null ? prop.get() : null;
	}

	// ------------------------------------------------------------------------

	protected void propertyChange(PropertyChangeEvent event) { }

	// -- Iterator<Property> --------------------------------------------------

	@Override
	public Iterator<Property> iterator() {
		return ownerImpl.iterator();
	}

	// -- Tree structure -----------------------------------------------------

	public SimulationObject getSimulationObject() {
		return parentSimulationObject;
	}

	public World getWorld() {
		return (parentSimulationObject != null ? parentSimulationObject.getWorld() : null);
	}

	public Transform getTransform() {
		final SimulationObject simob = getSimulationObject();
		return simob != null ? simob.getTransform() : null;
	}

	@Override
	public <T> T getComponent(Class<T> type) {
		// While detached there is no object to search, so the component can only match itself.
		return parentSimulationObject != null ? super.getComponent(type)
			: (type.isAssignableFrom(getClass()) ? (T)this : null);
	}

	// -- Notifications ------------------------------------------------------

	public void simulationStarted() { }

	public void simulationStopped() { }

    protected void notifyPropertyListChanged() {
		SimulationObject simob = getSimulationObject();
		// The object's structure listeners are told before the world.
		if (simob != null) simob.notifyPropertyListChanged(this);
		World world = getWorld();
		if (world != null) world.notifyPropertyListChanged(this);
    }

	protected void notifyPropertyChanged(PropertyChangeEvent event) {
		// The stamp is taken before anyone is notified, so listeners that read getLastChange see
		// the new value. After that the world, the object, the propertyChange hook and finally
		// this component's own listeners hear of the change, in that order.
		markAsChanged();
		notifyWorldOfPropertyChanged(event);
		notifySimulationObjectAboutPropertyChanged(event);
		propertyChange(event);
		for (PropertyChangeListener listener : listeners)
			listener.propertyChange(event);
	}

	private void notifySimulationObjectAboutPropertyChanged(PropertyChangeEvent event) {
		SimulationObject simob = getSimulationObject();
		if (simob != null) simob.propertyChange(event);
	}

	private void notifyWorldOfPropertyChanged(PropertyChangeEvent event) {
		World world = getWorld();
		if (world != null) world.propertyChange(event);
	}

	// -- Listeners ----------------------------------------------------------

	public void addPropertyListener(PropertyChangeListener l) {
		listeners.addListener(l);
	}

	public void addWeakPropertyListener(PropertyChangeListener l) {
		listeners.addWeakListener(l);
	}

	public void removePropertyListener(PropertyChangeListener l) {
		listeners.removeListener(l);
	}

	public void interpolateComponent(SimulationComponent s1, SimulationComponent s2, float a) {
		// Properties are taken from s1. Those not marked serialize are skipped, and a name that is
		// missing from s2 or from this component is ignored.
		if (s1 == null || s2 == null) return;
		for (Property p0 : s1) {
			if (!p0.serialize) continue;
			String name = p0.getName();
			Property p1 = s2.getProperty(name);
			Property p2 = getProperty(name);
			if (p1 != null && p2 != null)
				p2.set(p0.interpolate(p1, a));
		}
	}

	// -- PropertyOwner ------------------------------------------------------

	protected Property addField(Field field, Object def) {
		return ownerImpl.addField(field, def);
	}

	protected Property addField(String name, Object def) {
		return ownerImpl.addField(name, def);
	}
	protected Property addField(String name, Object def, String order) {
		return ownerImpl.addField(name, def, order);
	}

	protected Property addMethod(String name) {
		return ownerImpl.addMethod(name);
	}

	protected Property addMethod(int id, String name) {
		return ownerImpl.addMethod(id, name);
	}

	protected Property addMethod(String name, Object def) {
		return ownerImpl.addMethod(name, def);
	}
	protected Property addMethod(String name, Object def, String order) {
		// The current count of public fields is passed as the id; with three fields already
		// present the id is 3.
		return ownerImpl.addMethod(ownerImpl.publicFields.size(), name, def, order);
	}
	protected Property addMethod(int id, String name, Object def) {
		return ownerImpl.addMethod(id, name, def);
	}

	protected Property addRelativePathProperty(String name, RelativePath def) {
		RelativePathSetGet setget = new RelativePathSetGet(def);
		// Built directly with a RelativePathSetGet that holds the default, wired to
		// propertyListener and appended to publicFields by hand.
		Property result = new Property(ownerImpl, propertyListener, name, setget);
		ownerImpl.publicFields.add(result);
		return result;
	}

	protected Property addObjectProperty(String name, Object obj) {
		return ownerImpl.addObjectProperty(name, obj);
	}

	protected Property addObjectProperty(String name, Class clazz) {
		return ownerImpl.addObjectProperty(name, clazz);
	}

	protected Property addPropertyBinding(Property<?> pb) {
		return ownerImpl.addPropertyBinding(pb);
	}

	/**
	 * The constructor hands this listener to ownerImpl; it sends each property change to
	 * notifyPropertyChanged, which subclasses may override.
	 */
	protected final PropertyChangeListener propertyListener = pce -> notifyPropertyChanged(pce);

	@Override
	public String toString() {
		return name.get();
	}

}
