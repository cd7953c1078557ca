/*
 * Finds simulation components, their properties and their owning objects across a list of
 * simulation objects. The static search methods pick candidate components by type or by instance.
 * populateComponentsAndProperties then filters their properties by type or name, and optionally by
 * value. populateObjectsUsingComponents derives the owning objects from the components that were
 * kept. The accessors return copies of the result lists, or the first entry of each.
 */
package no.zenriro.hvrc.vreng.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import no.zenriro.hvrc.property.Property;

public class Search {

	/**
	 * Sentinel value that turns the value filter off. It is compared by identity, so a null value
	 * still filters for properties whose value is null.
	 */
	static final Object SEARCH_SKIP = new Object();

	List<SimulationObject> objects = new ArrayList<>();
	List<SimulationComponent> comps = new ArrayList<>();
	List<Property> props = new ArrayList<>();

	public SimulationObject object() {
		return objects.size() > 0 ? objects.get(0) : null;
	}

	public List<SimulationObject> objects() {
		// Changes to the returned list do not affect this result.
		return new ArrayList<>(objects);
	}

	public SimulationComponent component() {
		return comps.size() > 0 ? comps.get(0) : null;
	}

	public List<SimulationComponent> components() {
		return new ArrayList<>(comps);
	}

	public Property property() {
		return props.size() > 0 ? props.get(0) : null;
	}

	public List<Property> properties() {
		return new ArrayList<>(props);
	}

	/**
	 * propIdentifier is a Class (match by assignable property type), a String (match by exact name), or
	 * anything else (no filter). A component is kept only if at least one of its properties
	 * matched.
	 */
	void populateComponentsAndProperties(List<SimulationComponent> source, Object propIdentifier, Object value) {
		comps.clear();
		props.clear();

		final Class<?> type;
		final String name;
		if (propIdentifier instanceof Class<?>) {
			type = (Class<?>)propIdentifier;
			name = null;
		} else if (propIdentifier instanceof String) {
			type = null;
			name = (String)propIdentifier;
		} else {
			type = null;
			name = null;
		}

		for (SimulationComponent comp : source) {
			boolean found = false;
			for (Property p : comp) {
				// without a type or name filter every property matches
				if ((type != null ? type.isAssignableFrom(p.getType()) : name == null || p.getName().equals(name))
					&& (value == SEARCH_SKIP || Objects.equals(value, p.get()))) 
				{
					props.add(p);
					found = true;
				}
			}
			// A component with no matching property is dropped, so a component without properties
			// never appears, even when no filter is given.
			if (found) comps.add(comp);
		}
	}

	void populateObjectsUsingComponents() {
		// The hash set removes duplicates when several kept components share one object, but the
		// resulting order does not follow the component order.
		Set<SimulationObject> simobs = new HashSet<SimulationObject>();
		for (SimulationComponent comp : comps) simobs.add(comp.getSimulationObject());
		objects.clear();
		objects.addAll(simobs);
	}

	// ------------------------------------------------------------------------

	public static Search search(List<SimulationObject> source, Object compIdentifier) {
		// With no property identifier and no value filter every property matches, so only
		// components without properties are dropped.
		return search(source, compIdentifier, null);
	}

	public static Search search(List<SimulationObject> source, Object compIdentifier, Object propIdentifier) {
		return search(source, compIdentifier, propIdentifier, SEARCH_SKIP);
	}

	public static Search search(List<SimulationObject> source, Object compIdentifier, Object propIdentifier, Object value) {
		final Search result = new Search();
		final List<SimulationComponent> comps = searchComponents(source, compIdentifier);
		// An identifier that is neither null, a Class nor a component gives an empty result.
		if (comps == null) return result;
		result.populateComponentsAndProperties(comps, propIdentifier, value);
		result.populateObjectsUsingComponents();
		return result;
	}

	private static List<SimulationComponent> searchComponents(List<SimulationObject> source, Object compIdentifier) {
		final List<SimulationComponent> comps;
		// Null selects every component of every object in source.
		if (compIdentifier == null)
			comps = getComponents(source, SimulationComponent.class);
		else if (compIdentifier instanceof Class)
			comps = getComponents(source, (Class<SimulationComponent>)compIdentifier);
		else if (compIdentifier instanceof SimulationComponent) {
			// A component instance is used as it is, without checking that it belongs to any
			// object in source.
			comps = new ArrayList<>();
			comps.add((SimulationComponent)compIdentifier);
		} else 
			comps = null;
		return comps;
	}

	public static <T extends SimulationComponent> List<T> getComponents(List<SimulationObject> source, Class<T> type) {
		ArrayList<T> result = new ArrayList<>();
		for (SimulationObject obj : source) result.addAll(obj.getComponents(type));
		return result;
	}

}
