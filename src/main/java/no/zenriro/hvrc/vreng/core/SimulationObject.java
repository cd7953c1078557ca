/*
 * A node in the simulation that holds an ordered list of components, including a Transform that
 * supplies its name and parent. Adding or removing a component sets or clears the component's
 * parent link. When the object belongs to a world, it also clears the world's component cache,
 * runs the component's lifecycle hooks and tells this object's structure listeners and then the
 * world. Property changes arrive from components through propertyChange and go to this object's
 * property listeners. The object's change time is the larger of its own structure stamp and its
 * components' stamps.
 */
package no.zenriro.hvrc.vreng.core;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import no.zenriro.hvrc.property.ChangeCounter;
import no.zenriro.hvrc.property.Pollable;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.property.PropertyOwnerUtils;
import no.zenriro.hvrc.utils.util.ListenerList;
import no.zenriro.hvrc.vreng.sg.Transform;

public final class SimulationObject extends SimulationBase implements Iterable<SimulationComponent>, Pollable {

	/**
	 * Null while the object is not part of a world; the world-only steps in addComponent and
	 * removeComponent check it.
	 */
	World world;

	/**
	 * A copy-on-write list iterates over a snapshot, so hooks and listeners can add or remove
	 * components during a loop without a ConcurrentModificationException.
	 */
	private final List<SimulationComponent> components = new CopyOnWriteArrayList<>();
	public String owner = "-1";

	private final ListenerList<PropertyChangeListener> propertyListeners = new ListenerList<>();
	private final ListenerList<StructureListener> structureListeners = new ListenerList<>();

	public String getName() {
		// Expects a Transform component to be present; create always adds one first.
		return getTransform().name.get();
	}

	// -- Clock --------------------------------------------------------------

	/** Timestamp of the last structural change of this simulation object. */
	private long lastStructureChange = -1;

	/** Returns the timestamp of the last change (either substructure or data)
	 *  of this simulation object.
	 *  */
	@Override
	public long getLastChange() {
	    // Starts at -1, so an object that was never stamped reports its largest component stamp.
	    // For a structure stamp of 5 and components at 3 and 9, the result is 9.
	    long maxChange = lastStructureChange;
		for (SimulationComponent component : this) {
		    maxChange = Math.max(maxChange, component.getLastChange());
		}
		return maxChange;
	}

	/** Increases global change counter and sets structure change flag in this object. */
	public long markAsChanged() {
		lastStructureChange = getChangeCounter().increase();
		return lastStructureChange;
	}

    public ChangeCounter getChangeCounter() {
        return world != null ? world.getChangeCounter() : ChangeCounter.broken;
    }

	// -- General ------------------------------------------------------------

	public World getWorld() { 
		return world; 
	}

	public boolean isAttachedToWorld() {
		return getWorld() != null;
	}

	public Transform getTransform() {
		return getComponent(Transform.class);
	}

	public SimulationObject getParent() {
		// Parentage is stored on the Transform; the parent object is the object that owns the
		// parent transform.
		Transform transform = getTransform().getParentTransform();
		return transform != null ? transform.getSimulationObject() : null;
	}

	// -- Tree structure -----------------------------------------------------

	@Override
	public SimulationObject getSimulationObject() {
		return this;
	}

	/** Returns a newly created component initialized to default values. 
	 *  The component is immediately attached to this simulation object. */
	public <T extends SimulationComponent> T addComponent(Class<T> type) {
		SimulationComponent component = (SimulationComponent)PropertyOwnerFactory.create(type);
		addComponent(component);
		return (T)component;
	}

	/** Add a component. The simulation object is set in the component. */
	public void addComponent(SimulationComponent component) {
		// A component can belong to only one object, so it must be removed from its current object
		// first.
		if (component.getSimulationObject() != null) 
			throw new IllegalArgumentException("Component already has a parent!");
		// The parent is set before any hook runs, so attachedToWorld can already reach getWorld
		// and getTransform.
		component.parentSimulationObject = this;
		components.add(component);
		if (world != null) {
			// Cleared because the component list has just changed.
			world.componentsCache.clear();	// clear the cache
			component.markAsChanged();
			component.attachedToWorld();
			// A component added while the simulation runs is started at once, so it does not miss
			// simulationStarted.
			if (world.running.get()) 
				component.simulationStarted();
			notifyComponentAttached(this, component);
			world.notifyComponentAttached(this, component);
		}
	}

	public void removeComponent(SimulationComponent component) {
		// Unknown components are ignored; indexOf compares with equals.
		if (components.indexOf(component) < 0) return;
		// Unlike addComponent, removal stamps the object itself, even when no world is attached.
		this.markAsChanged();
		if (world != null) {
			// Will-be-detached listeners and hooks run while the component is still linked, so
			// they can still reach its object and world.
			notifyComponentWillBeDetached(this, component);
			world.notifyComponentWillBeDetached(this, component);
			if (world.running.get()) 
				component.simulationStopped();
			component.willBeDetachedFromWorld();
		}
		component.parentSimulationObject = null;
		components.remove(component);

		if (world != null) {
			world.componentsCache.clear();
		}
		// Object listeners hear of the detach even without a world; the world-side steps follow
		// only when one is attached.
		notifyComponentDetached(this, component);
		if (world != null) {
			// The world is passed in because the component's own getWorld now returns null.
			component.detachedFromWorld(world);
			world.notifyComponentDetached(this, component);
		}
	}

	// -- Property API -------------------------------------------------------

	public <T> List<Property<T>> getProperties(Class<T> type) {
		// Collects, across all components in order, every property whose type can be assigned to
		// type.
		List<Property<T>> ps = new ArrayList<>();
		for (SimulationComponent comp : this) 
			for (Property<?> property : comp) 
				if (type.isAssignableFrom(property.getType())) 
					ps.add((Property<T>)property);
		return ps;
	}

	/** Returns the first property that can be assigned with objects of
	 *  type <code>type</code>.					*/

	public <T> Property<T> getProperty(Class<T> type) {
		for (SimulationComponent comp : this) 
			for (Property property : comp) 
				if (type.isAssignableFrom(property.getType())) 
					return property;
		return null;
	}

	@Override
	public Iterator<SimulationComponent> iterator() {
		return components.iterator();
	}

	// -- Component/Property API ---------------------------------------------

	public <T> T getPropertyValue(Class componentClass, String propertyName, Class<T> propertyClass) {
		for (Object component : getComponents(componentClass)) {
			Property property = ((SimulationComponent)component).getProperty(propertyName);
			// Unlike getProperty(Class), the property type must equal propertyClass exactly, so a
			// subtype does not match. The first component that matches wins.
			if (property != null && property.getType().equals(propertyClass))
				return (T)property.get();
		}
		return null;
	}

	public <T> T getComponentWithPropertyValue(Class<T> componentClass, String propertyName, Object value) {
		for (T component : getComponents(componentClass)) {
			Property property = ((SimulationComponent)component).getProperty(propertyName);
			if (property != null) {
				Object value2 = property.get();
				// Two nulls match; otherwise the property value's equals decides.
				if ((value2 == null && value == null)
					|| (value2 != null && value2.equals(value)))
					return component;
			}
		}
		return null;
	}

	// -- Search API ---------------------------------------------------------

	public Search search(Object compIdentifier, Object propIdentifier, Object value) {
		List<SimulationObject> source = new ArrayList<>();
		// Searches only this object by wrapping it in a one-element source list.
		source.add(this);
		return Search.search(source, compIdentifier, propIdentifier, value);
	}

	public Search search(Object compIdentifier, Object propIdentifier) {
		List<SimulationObject> source = new ArrayList<>();
		source.add(this);
		// Passing SEARCH_SKIP turns off the value filter.
		return Search.search(source, compIdentifier, propIdentifier, Search.SEARCH_SKIP);
	}

	// -- Listeners ----------------------------------------------------------

	public void addPropertyListener(PropertyChangeListener l) {
		propertyListeners.addListener(l);
	}

	public void addWeakPropertyListener(PropertyChangeListener l) {
		propertyListeners.addWeakListener(l);
	}

	public void removePropertyListener(PropertyChangeListener l) {
		propertyListeners.removeListener(l);
	}

	void propertyChange(PropertyChangeEvent event) {
		// Called from a component's notifyPropertyChanged after the world has been told.
		for (PropertyChangeListener l : propertyListeners) 
			l.propertyChange(event);
	}

	// ------------------------------------------------------------------------

	public void addStructureListener(StructureListener l) {
		structureListeners.addListener(l);
	}

	public void addWeakStructureListener(StructureListener l) {
		structureListeners.addWeakListener(l);
	}

	public void removeStructureListener(StructureListener l) {
		structureListeners.removeListener(l);
	}

	void notifyComponentAttached(SimulationObject simob, SimulationComponent component) {
		for (StructureListener l : structureListeners)
			l.componentAttached(simob, component);
	}
	void notifyComponentWillBeDetached(SimulationObject simob, SimulationComponent component) {
		for (StructureListener l : structureListeners)
			l.componentWillBeDetached(simob, component);
	}
	void notifyComponentDetached(SimulationObject simob, SimulationComponent component) {
		for (StructureListener l : structureListeners)
			l.componentDetached(simob, component);
	}
	void notifyPropertyListChanged(SimulationComponent component) {
		for (StructureListener l : structureListeners)
			l.propertyListChanged(component);
	}

	// -- Compare ------------------------------------------------------------

	public boolean equalsObject(SimulationObject other) {
		// Components are compared pairwise by position, so the same components in a different
		// order are not equal.
		if (components.size() != other.components.size()) return false;
		for (int i = 0; i < components.size(); i++) 
			if (!PropertyOwnerUtils.propertiesEquals(components.get(i), other.components.get(i))) return false;
		return true;
	}

	// ------------------------------------------------------------------------

	@Override
	public String toString() {
		return getTransform().name.get();
	}

	// -- API ----------------------------------------------------------------

	public static SimulationObject create(Class ... components) {
		SimulationObject simob = new SimulationObject();
		// The Transform is added first and any Transform.class in the arguments is skipped, so
		// Transform itself is not added twice. Other classes are added once for each time they
		// appear. The new object has no world yet, so no hooks or notifications run.
		simob.addComponent(Transform.class);
		for (Class component : components)
			if (!component.equals(Transform.class))
				simob.addComponent(component);
		return simob;
	}

}
