package no.zenriro.hvrc.vreng.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.vreng.script.Script;
import no.zenriro.hvrc.vreng.sg.SceneGraphSystem;
import no.zenriro.hvrc.vreng.sg.Transform;

/**
 * Save application state to enable restoring it later.
 * All SimulationComponents in the world are saved, with their current property values,
 * together with the view parent of the scene graph.
 *
 */
public class StateSaver 
{
	private World world;
	private ArrayList<ComponentState> componentState = new ArrayList<ComponentState>();
	private Transform viewParent = null;
	
	/**
	 * Save state of world components, with current properties and values
	 * @param world the world to save
	 */
	public void saveState(World world)
	{
		this.world = world;
		
		// The view parent is a scene graph system setting rather than a component property, so it
		// is kept separately.
		viewParent = world.getSystem(SceneGraphSystem.class).viewParent.get();
		
		componentState.clear();
		
		for (SimulationComponent comp : world.getComponents(SimulationComponent.class)) {
			componentState.add(new ComponentState(comp));
		}
	}
	
	/**
	 * Only components captured by the last saveState are restored. Components added since then are
	 * left as they are.
	 */
	public void restoreState()
	{
		for (ComponentState state : componentState) {
			state.restore();
		}
		
		world.getSystem(SceneGraphSystem.class).viewParent.set(viewParent);
	}
	
	static class ComponentState
	{
		SimulationComponent component;
		HashMap<String, Object> values = new HashMap<String, Object>();

		ComponentState(SimulationComponent component)
		{
			this.component = component;
			
			ArrayList<Property<?>> properties = new ArrayList<Property<?>>((List) component.getProperties());
			// A Script's "Script" property is left out, so a restore never sets it. Only the first
			// property with that name is removed.
			if (component instanceof Script) {
				for (int i = 0; i < properties.size(); i++) {
					if ("Script".equals(properties.get(i).getName())) {
						properties.remove(i);
						break;
					}
				}
			}
			
			for (Property<?> property : properties) {
				// Only serialized properties are captured.
				if (property.serialize) 
					values.put(property.getName(), property.get());
			}
		}

		void restore()
		{
			for (String name : values.keySet()) {
				Object value = values.get(name);
				// Sets a property only when its value differs, so unchanged values are not set
				// again.
				if (!equals(component.getProperty(name).get(), value)) {
					component.getProperty(name).set(value);
				}
			}
		}
		
		/**
		 * Null-safe equality: two nulls are equal.
		 */
		boolean equals(Object o1, Object o2) {
			if (o1 == null) {
				return o2 == null;
				
			}
			else return o1.equals(o2);
		}
	}
}
