/*
 * Lets the user pick one of the world's simulation systems by class name and shows that system's
 * editor-visible properties as extra properties of this component. When the System value changes,
 * the old extra properties are removed, new ones are added from the chosen system, and each one is
 * two-way bound to the same-named property of the system instance registered in the world. The
 * choices are filled and bindings made on attach, and bindings are destroyed before detach.
 * Properties must be rebuilt before bindings, because bindings only cover the current dynamic
 * properties.
 */
package no.zenriro.hvrc.vreng.core;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyChoice;
import no.zenriro.hvrc.property.PropertyChoices;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.property.ui.TwoWayBinding;

@I18N(bundle = "no/zenriro/hvrc/vreng/vreng")
public class SimulationSystemView extends SimulationComponent
{
	public final Property<String> system = addObjectProperty("System", String.class);

	private final List<TwoWayBinding> bindings = new ArrayList<TwoWayBinding>();
	/**
	 * Tracked so the next system change can remove exactly these from the public fields.
	 */
	private final Set<Property> dynamicProperties = new HashSet<Property>();

	@Override
	protected void propertyChange(PropertyChangeEvent e){
		if(e.getSource() == system)
		{
			recreateProperties();
			recreateBindings();
		}
	}

	private void recreateProperties()
	{
		// first remove previous dynamic properties
		ownerImpl.publicFields.removeAll(dynamicProperties);
		dynamicProperties.clear();

		SimulationSystem simSys = getSystemClassInstance();

		if(simSys != null)
		{
			for(Property<?> property : simSys.getProperties())
			{
				Property<?> existingProperty = getProperty(property.getName());

				// Names already present are skipped, so a system property called System or a base
				// property name is not added twice.
				if(property.showInEditor && existingProperty == null && property.getPropertyType() != null)
				{
					@SuppressWarnings("unchecked")
					Property<Object> newProperty = (Property<Object>)addObjectProperty(property.getName(), property.getPropertyType().getType());
					// Kept out of serialization; StateSaver also skips them because it saves only
					// serialized properties.
					newProperty.serialize = false;

					dynamicProperties.add(newProperty);
				}
			}
		}

		notifyPropertyListChanged();
	}

	@Override
	protected void attachedToWorld()
	{
		// fill chooser with available SimulationSystems
		List<PropertyChoice> classes = new ArrayList<PropertyChoice>();

		for(SimulationSystem system : getWorld().getSystems()) {
			classes.add(new PropertyChoice(system.getClass().getSimpleName(), system.getClass().getCanonicalName()));
		}

		PropertyChoice.sort(classes);
		// Added after sorting so the empty choice, meaning no system, stays first.
		classes.add(0, PropertyChoice.createEmpty());

		this.system.setChoices(new PropertyChoices(classes));

		recreateBindings();
	}

	@Override
	protected void willBeDetachedFromWorld()
	{
		destroyBindings();
	}

	private void recreateBindings()
	{
		destroyBindings();

		// Only an instance already registered in the world is bound; a null or unfound class binds
		// nothing.
		Object system = getSystem(getSystemClass());

		if(system instanceof SimulationSystem)
		{
			SimulationSystem simSys = (SimulationSystem)system;

			for(Property<?> thisProp : dynamicProperties)
			{
				@SuppressWarnings("unchecked")
				Property<Object> systemProp = (Property<Object>)simSys.getProperty(thisProp.getName());

				if(systemProp != null)
				{
					bindings.add(new TwoWayBinding(systemProp, thisProp));
				}
			}
		}
	}

	private Class getSystemClass()
	{
		String system = this.system.get();

		Class c = null;

		if(system != null && !system.isEmpty()) {
			try {
				c = Class.forName(system);
			} catch(Throwable t) {
				System.err.println(getClass().getSimpleName() + " could not find system class " + system);
			}
		}

		return c;
	}

	private SimulationSystem getSystemClassInstance()
	{
		Class c = getSystemClass();
		SimulationSystem result = null;

		try {
			if(c != null) {
				SimulationSystem simSys = (SimulationSystem)getSystem(c);

				if(simSys == null) {
					// A fresh instance is made only to read its property list when the world has
					// none registered.
					simSys = (SimulationSystem)c.newInstance();
				}

				result = simSys;
			}
		} catch(Throwable t) {
			t.printStackTrace();
		}

		return result;
	}

	private void destroyBindings()
	{
		for(TwoWayBinding b : bindings) b.destroy();
		bindings.clear();
	}
}
