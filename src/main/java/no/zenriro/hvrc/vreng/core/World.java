/*
 * Holds one simulation: its objects, the systems that step it each frame, shared data objects, and
 * listener lists for property, structure and named events. The constructor first adopts the
 * caller's systems, then creates each registered system class by its no-arg constructor, and only
 * then calls init on all of them. update steps the systems in the order they entered the systems
 * map. Adding or removing objects sets or clears each object's world reference, clears the
 * per-class components cache, runs the component lifecycle callbacks and notifies structure
 * listeners. The running property starts or stops every system and then every component.
 */
package no.zenriro.hvrc.vreng.core;

import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.swing.tree.DefaultTreeModel;

import no.zenriro.hvrc.property.ChangeCounter;
import no.zenriro.hvrc.property.ObjectSetGet;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwner;
import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.property.SetGet;
import no.zenriro.hvrc.property.annotation.AnnotationUtils;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.util.ListenerList;
import no.zenriro.hvrc.utils.util.TextUtils;
import no.zenriro.hvrc.vreng.VREngineI18N;
import no.zenriro.hvrc.vreng.application.Application;
import no.zenriro.hvrc.vreng.event.EventSystem;
import no.zenriro.hvrc.vreng.hud.HUDSystem;
import no.zenriro.hvrc.vreng.hud.HUDTransform;
import no.zenriro.hvrc.vreng.project.FilePoller;
import no.zenriro.hvrc.vreng.project.Project;
import no.zenriro.hvrc.vreng.sg.SceneGraphSystem;
import no.zenriro.hvrc.vreng.sg.Transform;
import no.zenriro.hvrc.vreng.sg.TransformTreeModel;
import no.zenriro.hvrc.vreng.util.Profiler;

import org.jogamp.java3d.Node;

/**
 * Iteration walks a copy of the object list, so objects may be added or removed during a loop
 * without a ConcurrentModificationException.
 */
public class World implements Iterable<SimulationObject> {
	/**
	 * "Systems" listed in the order in which update is to be called on them.
	 */
	private static Set<Class> systemClasses = new LinkedHashSet<Class>(
			Arrays.asList(SceneGraphSystem.class, EventSystem.class, HUDSystem.class));
	
	/**
	 * The set is static and is read only by the constructor, so a class registered here reaches
	 * only worlds built afterwards. A class already present keeps its original position in the
	 * update order.
	 */
	public static void registerSystem(Class systemClass) {
		systemClasses.add(systemClass);
	}
	
	/**
	 * A system already created in an existing world stays in that world.
	 */
	public static void unregisterSystem(Class systemClass) {
		systemClasses.remove(systemClass);
	}
	
	/**
	 * Whether the simulation is running; changes start or stop all systems and components.
	 */
	public final Property<Boolean> running = new Property(null, new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Systems are notified before components, and both loops run over copies, so callbacks
			// may change systems or objects safely.
			if (running.get()) {
				for (SimulationSystem system : getSystems()) {
					system.simulationStarted();
				}
				for (SimulationComponent component : getComponents(SimulationComponent.class)) {
					component.simulationStarted();
				}
			} else {
				for (SimulationSystem system : getSystems()) {
					system.simulationStopped();
				}
				for (SimulationComponent component : getComponents(SimulationComponent.class)) {
					component.simulationStopped();
				}
			}
		}
	}, "Running", (SetGet) new ObjectSetGet(Boolean.class, false));
	
	/**
	 * Also serves as this world's toString.
	 */
	public String name = VREngineI18N.get("World");
	
	private List<SimulationObject> objects = new ArrayList<SimulationObject>();
	
	/**
	 * Keyed by the system's exact class; insertion order is the update order. Example: passing a
	 * custom EventSystem gives EventSystem, SceneGraphSystem, HUDSystem.
	 */
	private Map<Class, SimulationSystem> systems = new LinkedHashMap<Class, SimulationSystem>();
	
	private List<PropertyOwner> dataObjects = new ArrayList<PropertyOwner>();
	
	public final WorldTreeNode transformTreeNode = new WorldTreeNode(this, true);
	
	public final TransformTreeModel transformTreeModel = new TransformTreeModel(this);
	
	/**
	 * The process-wide global counter, shared by every world rather than owned by this one.
	 */
	private ChangeCounter changeCounter = ChangeCounter.global;
	
	private Project project;
	
	private final ListenerList<PropertyChangeListener> propertyListeners = new ListenerList<PropertyChangeListener>();
	
	private final ListenerList<StructureListener> structureListeners = new ListenerList<StructureListener>();
	
	private final Map<String, ListenerList<Consumer<Object>>> eventListeners = new HashMap<String, ListenerList<Consumer<Object>>>();
	
	/**
	 * Holds the argument of the latest update call; it is 0 before the first frame.
	 */
	private float frameDurationSec = 0f;
	
	private boolean isDestroyed = false;
	
	public Profiler systemProfiler = new Profiler();
	
	/**
	 * Maps a requested class to every matching component across all objects. It is
	 * package-private, and in this class it is cleared whenever objects are added or removed.
	 */
	final Map<Class, List> componentsCache = new HashMap<Class, List>();
	
	/**
	 * Incremented at the start of each update, so the first frame has index 1.
	 */
	public AtomicInteger frameIdx = new AtomicInteger();
	
	public WeakHashMap<Object, String> weakObjectIdMap;
	
	/**
	 * Creates and inits a world with default systems.
	 * 
	 * @param project
	 */
	public World(Project project) {
		this(project, new ArrayList<SimulationSystem>());
	}
	
	/**
	 * Creates and inits a world with default and specified systems.
	 * 
	 * @param project
	 * @param customSystems
	 */
	public World(final Project project, final List<SimulationSystem> customSystems) {
		this(project, customSystems, true);
	}
	
	/**
	 * Creates and inits a world with default and specified systems, optionally
	 * starting a file poller.
	 * 
	 * @param project
	 * @param customSystems
	 * @param pollFiles
	 */
	public World(Project project, final List<SimulationSystem> customSystems, boolean pollFiles) {
		this.project = project;
		
		for (SimulationSystem system : customSystems) {
			// When two custom systems share a class, the first wins; later ones are skipped and
			// never get setWorld.
			if (!systems.containsKey(system.getClass())) {
				system.setWorld(this);
				systems.put(system.getClass(), system);
			}
		}
		
		// addSystem skips any class already supplied as a custom system, so a custom instance
		// replaces the default.
		for (Class<? extends SimulationSystem> systemClass : systemClasses) {
			addSystem(systemClass);
		}
		
		// init runs only after every system is in the map, so one system's init can look up
		// another through getSystem.
		for (SimulationSystem system : getSystems()) {
			system.init();
		}
		
		transformTreeNode.setTreeModel(new DefaultTreeModel(transformTreeNode));
		
		if(pollFiles) {
			// The poller receives this world, and no reference to it is kept here.
			new FilePoller(this);
		}
		
		setSystemProfilingEnabled(false);
		
		running.setDisplayName(VREngineI18N.get("Run_Script"));
	}
	
	public <T extends SimulationSystem> void addSystem(Class<T> systemClass) {
		try {
			if (!systems.containsKey(systemClass)) {
				// Requires a public no-arg constructor. On any exception the message is printed
				// and construction goes on without that system, so getSystem returns null for it.
				SimulationSystem system = systemClass.getConstructor().newInstance();
				
				system.setWorld(this);
				
				// Only systems created here get this call; custom systems passed to the
				// constructor do not.
				AnnotationUtils.i18n(system);
				
				systems.put(systemClass, system);
			}
		} catch (Exception ex) {
			System.err.println("Failed to add system " + systemClass.getSimpleName() + " to world because: "
					+ ex.getMessage());
		}
	}
	
	/**
	 * Only destroys the systems and sets the flag; objects, listeners and the running state are
	 * left as they are.
	 */
	public void destroy() {
		for (SimulationSystem system : getSystems()) {
			system.destroy();
		}
		
		isDestroyed = true;
	}
	
	public boolean isDestroyed() {
		return isDestroyed;
	}
	
	public Frame getFrame() {
		// Unlike getApplication, this does no null checks, so it throws NullPointerException when
		// there is no SceneGraphSystem or viewer.
		return getSystem(SceneGraphSystem.class).getViewer().getApplication().getFrame();
	}
	
	public Application getApplication() {
		SceneGraphSystem sceneGraphSystem = getSystem(SceneGraphSystem.class);
		if (sceneGraphSystem != null) {
			if (sceneGraphSystem.getViewer() != null) {
				return sceneGraphSystem.getViewer().getApplication();
			}
		}
		
		return null;
	}
	
	/**
	 * Advances all systems by one frame.
	 * 
	 * @param frameDurationSec
	 */
	public void update(float frameDurationSec) {
		// The index is advanced before any system runs, so systems read the new frame's number.
		frameIdx.incrementAndGet();
		
		this.frameDurationSec = frameDurationSec;
		
		for (SimulationSystem system : getSystems()) {
			// Each system's update is bracketed by the profiler under that system as key.
			systemProfiler.start(system);
			system.update(frameDurationSec);
			systemProfiler.stop(system);
		}
		
		systemProfiler.print(System.out);
	}
	
	public float getFrameDurationSec() {
		return frameDurationSec;
	}
	
	public void setSystemProfilingEnabled(boolean enabled) {
		systemProfiler.setEnabled(enabled);
	}
	
	public ChangeCounter getChangeCounter() {
		return changeCounter;
	}
	
	public Project getProject() {
		return project;
	}
	
	public <T> T getSystem(Class<T> systemClass) {
		// Exact-class lookup: asking for a superclass or interface of a registered system returns
		// null.
		return (T) systems.get(systemClass);
	}
	
	public List<SimulationSystem> getSystems() {
		// Returns a copy in update order; changing it does not affect the world.
		return new ArrayList<SimulationSystem>(systems.values());
	}
	
	public List<PropertyOwner> getDataObjects() {
		return new ArrayList<PropertyOwner>(dataObjects);
	}
	
	public <T> T getDataObject(Class<T> dataObjectClass) {
		for (PropertyOwner dataObject : dataObjects) {
			// Returns the first data object, in the order added, that is an instance of the class
			// or a subclass of it.
			if (dataObjectClass.isAssignableFrom(dataObject.getClass())) {
				return (T) dataObject;
			}
		}
		
		return null;
	}
	
	public <T> T getOrCreateDataObject(Class<T> dataObjectClass) {
		T dataObject = getDataObject(dataObjectClass);
		if (dataObject == null) {
			// Created through the factory and registered, so later calls find this instance
			// instead of creating another.
			dataObject = (T) PropertyOwnerFactory.create((Class) dataObjectClass);
			addDataObjects((PropertyOwner) dataObject);
		}
		return dataObject;
	}
	
	public void addDataObjects(PropertyOwner... dataObjects) {
		// No duplicate check: the same owner can be added twice.
		this.dataObjects.addAll(Arrays.asList(dataObjects));
	}
	
	public <T> T getComponent(Class<T> componentClass) {
		// Scans objects in the order added, bypassing the cache, and returns the first component
		// of the first object that has one.
		for (SimulationObject object : getAllSimulationObjects()) {
			List<T> components = object.getComponents(componentClass);
			if (components.size() > 0) {
				return components.get(0);
			}
		}
		
		return null;
	}
	
	/**
	 * Cached per requested class until objects are added or removed. Every call returns a fresh
	 * copy. getComponent does not use this cache.
	 */
	public synchronized <T> List<T> getComponents(Class<T> componentClass) {
		// Keyed by the exact requested class, so asking for Transform and for SimulationComponent
		// builds separate entries.
		List components = componentsCache.get(componentClass);
		if (components != null) {
			return new ArrayList<T>(components);
		}
		
		components = new ArrayList<T>();
		
		for (SimulationObject object : getAllSimulationObjects()) {
			List<T> objectComponents = object.getComponents(componentClass);
			components.addAll(objectComponents);
		}
		
		componentsCache.put(componentClass, components);
		
		// The cached list is never handed out; callers get copies, so changing a result cannot
		// corrupt the cache.
		return new ArrayList<T>(components);
	}
	
	public <T> List<Property<T>> getProperties(Class<T> propertyType) {
		ArrayList<Property<T>> properties = new ArrayList<Property<T>>();
		
		// Component properties come first, then system properties; each owner's properties keep
		// their iteration order.
		for (SimulationComponent component : getComponents(SimulationComponent.class)) {
			addOwnerPropertiesOfType(component, propertyType, properties);
		}
		
		for (SimulationSystem system : getSystems()) {
			addOwnerPropertiesOfType(system, propertyType, properties);
		}
		
		return properties;
	}
	
	private <T> void addOwnerPropertiesOfType(PropertyOwner owner, Class<T> propertyType, ArrayList<Property<T>> properties) {
		for (Iterator<Property> i = owner.iterator(); i.hasNext();) {
			Property property = i.next();
			// Matches properties whose type is the requested type or a subtype of it; for example,
			// asking for Number includes Float properties.
			if (propertyType.isAssignableFrom(property.getType())) {
				properties.add(property);
			}
		}
	}
	
	public Search search(Object key, Object value) {
		// Defaults the operation to Search.SEARCH_SKIP.
		return search(key, value, Search.SEARCH_SKIP);
	}
	
	public Search search(Object key, Object value, Object operation) {
		return Search.search(getAllSimulationObjects(), key, value, operation);
	}
	
	public void addSimulationObjects(List<SimulationObject> objects) {
		SimulationObject[] objectsArray = objects.toArray(new SimulationObject[objects.size()]);
		addSimulationObjects(objectsArray);
	}
	
	public void addSimulationObject(SimulationObject object) {
		addSimulationObjects(object);
	}
	
	public void addSimulationObjects(SimulationObject... objects) {
		for (SimulationObject object : objects) {
			// The exception stops the loop midway: objects earlier in the array stay attached and
			// listed, but the cache clear, component callbacks and listener notification below do
			// not run.
			if (object.world != null) {
				throw new IllegalArgumentException(
						SimulationObject.class.getSimpleName() + " " + object + " has a parent world!");
			}
			
			object.world = this;
			
			this.objects.add(object);
		}
		
		// Cleared before the callbacks so that attachedToWorld handlers calling getComponents see
		// the new objects.
		componentsCache.clear();
		
		for (SimulationObject object : objects) {
			for (SimulationComponent component : object) {
				component.markAsChanged();
				component.attachedToWorld();
				
				// Components joining a running world get simulationStarted at once, catching up
				// with components that were already present.
				if (running.get()) {
					component.simulationStarted();
				}
			}
		}
		
		// Each listener gets the whole batch in one call.
		for (StructureListener listener : structureListeners) {
			listener.objectsAdded(objects);
		}
	}
	
	public void removeSimulationObjects(Collection<SimulationObject> objects) {
		removeSimulationObjects(objects.toArray(new SimulationObject[objects.size()]));
	}
	
	public void removeSimulationObjects(SimulationObject... objects) {
		for (SimulationObject object : objects) {
			// Objects not in this world are skipped, yet the full array, including them, is still
			// passed to the listeners below.
			if (this.objects.indexOf(object) >= 0) {
				for (SimulationComponent component : object) {
					// Order per object: stop if running, warn of detachment, unlink and remove,
					// clear the cache, then report detachment with this world passed in, since
					// object.world is already null.
					if (running.get()) {
						component.simulationStopped();
					}
					
					component.willBeDetachedFromWorld();
				}
				
				object.world = null;
				
				this.objects.remove(object);
				
				componentsCache.clear();
				
				for (SimulationComponent component : object) {
					component.detachedFromWorld(this);
				}
			}
		}
		
		for (StructureListener listener : structureListeners) {
			listener.objectsRemoved(objects);
		}
	}
	
	public void removeSimulationObject(SimulationObject object) {
		// A null argument returns without notifying listeners.
		if (object == null) {
			return;
		}
		
		removeSimulationObjects(object);
	}
	
	public List<SimulationObject> getAllSimulationObjects() {
		// A snapshot copy; later changes to the world do not show in it.
		return new ArrayList<SimulationObject>(objects);
	}
	
	@Override
	public Iterator<SimulationObject> iterator() {
		return getAllSimulationObjects().iterator();
	}
	
	public String getUniqueName(String namePrefix) {
		Set names = new HashSet();
		// Names are collected from every component, so the new name differs from all of them.
		for (SimulationComponent object : getComponents(SimulationComponent.class)) {
			names.add(object.name.get());
		}
		
		return TextUtils.getUniqueName(names, namePrefix);
	}
	
	public String getUniqueObjectName(String namePrefix) {
		Set names = new HashSet();
		// Only Transform names count here, so the result may match the name of some other kind of
		// component.
		for (SimulationComponent object : getComponents(Transform.class)) {
			names.add(object.name.get());
		}
		
		return TextUtils.getUniqueName(names, namePrefix);
	}
	
	/**
	 * Finds the simulation object whose transform content or HUD widget
	 * contains the given node.
	 */
	public SimulationObject getSimulationObject(Node node) {
		if (node == null) {
			return null;
		}
		
		// Transform content is checked before HUD widgets, and the first match in component order
		// wins.
		for (Transform transform : getComponents(Transform.class)) {
			if (transform.containsContentNode(node)) {
				return transform.getSimulationObject();
			}
		}
		
		for (HUDTransform hudTransform : getComponents(HUDTransform.class)) {
			if (SGUtils.isDescendant(hudTransform.widget, node)) {
				return hudTransform.getSimulationObject();
			}
		}
		
		return null;
	}
	
	public SimulationComponent getComponent(Node node) {
		if (node == null) {
			return null;
		}
		
		// Walks from the node itself up through its parents and returns the nearest component
		// represented on that path; representers whose component is null are passed over.
		for (Node n = node; n != null; n = n.getParent()) {
			if (n instanceof RepresentsSimulationComponent
					&& ((RepresentsSimulationComponent) n).getSimulationComponent() != null) {
				return ((RepresentsSimulationComponent) n).getSimulationComponent();
			}
		}
		
		return null;
	}
	
	public void addPropertyListener(PropertyChangeListener listener) {
		propertyListeners.addListener(listener);
	}
	
	public void addWeakPropertyListener(PropertyChangeListener listener) {
		propertyListeners.addWeakListener(listener);
	}
	
	public void removePropertyListener(PropertyChangeListener listener) {
		propertyListeners.removeListener(listener);
	}
	
	/**
	 * Forwards a property change to all property listeners.
	 * 
	 * @param event
	 */
	void propertyChange(PropertyChangeEvent event) {
		for (PropertyChangeListener listener : propertyListeners) {
			listener.propertyChange(event);
		}
	}
	
	public void addStructureListener(StructureListener listener) {
		structureListeners.addListener(listener);
	}
	
	public void addWeakStructureListener(StructureListener listener) {
		structureListeners.addWeakListener(listener);
	}
	
	public void removeStructureListener(StructureListener listener) {
		structureListeners.removeListener(listener);
	}
	
	public void addEventListener(String eventName, Consumer<Object> eventListener) {
		// A listener list is created on the first registration for a name; lists are never
		// removed, even when empty.
		ListenerList<Consumer<Object>> eventListeners = this.eventListeners.get(eventName);
		if (eventListeners == null) {
			eventListeners = new ListenerList<Consumer<Object>>();
			this.eventListeners.put(eventName, eventListeners);
		}
		
		eventListeners.addListener(eventListener);
	}
	
	public void addWeakEventListener(String eventName, Consumer<Object> eventListener) {
		ListenerList<Consumer<Object>> eventListeners = this.eventListeners.get(eventName);
		if (eventListeners == null) {
			eventListeners = new ListenerList<Consumer<Object>>();
			this.eventListeners.put(eventName, eventListeners);
		}
		
		eventListeners.addWeakListener(eventListener);
	}
	
	public void removeEventListener(String eventName, Consumer<Object> eventListener) {
		ListenerList<Consumer<Object>> eventListeners = this.eventListeners.get(eventName);
		if (eventListeners != null) {
			eventListeners.removeListener(eventListener);
		}
	}
	
	public void notifyEvent(String eventName, Object eventData) {
		ListenerList<Consumer<Object>> eventListeners = this.eventListeners.get(eventName);
		// An event name with no registered listeners is ignored.
		if (eventListeners != null) {
			for (Consumer<Object> eventListener : eventListeners) {
				eventListener.accept(eventData);
			}
		}
	}
	
	public String toString() {
		return name;
	}
	
	/**
	 * Package-private relay through which other classes in this package report component
	 * attachment to structure listeners.
	 */
	void notifyComponentAttached(SimulationObject object, SimulationComponent component) {
		for (StructureListener listener : structureListeners) {
			listener.componentAttached(object, component);
		}
	}
	
	void notifyComponentWillBeDetached(SimulationObject object, SimulationComponent component) {
		for (StructureListener listener : structureListeners) {
			listener.componentWillBeDetached(object, component);
		}
	}
	
	void notifyComponentDetached(SimulationObject object, SimulationComponent component) {
		for (StructureListener listener : structureListeners) {
			listener.componentDetached(object, component);
		}
	}
	
	void notifyPropertyListChanged(SimulationComponent component) {
		for (StructureListener listener : structureListeners) {
			listener.propertyListChanged(component);
		}
	}
	
}
