/*
 * Holds the criteria of one filter as four bound properties: component type, property name,
 * comparator and value text. The constructor fills the type choices with "All" plus the six types
 * from getDecomTypes, and the comparator choices with four operators. When type changes,
 * ownerPropertyChange rebuilds the property-name choices from fresh instances of the chosen types.
 * When property changes, it offers the distinct values found in the editor's world as value
 * choices, which needs setEditor to have been called first. getSelectedTypes turns the type choice
 * into the array of classes a search runs over.
 */
package no.zenriro.hvrc.vreng.categorisation;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyChoice;
import no.zenriro.hvrc.property.PropertyChoices;
import no.zenriro.hvrc.property.PropertyOwner;
import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.core.Search;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.World;

public class FilterParameters extends DefaultPropertyOwner {

	public final Property<Class<? extends SimulationComponent>> type =
			addObjectProperty("Type", Class.class);
	
	public final Property<String> property = addObjectProperty("Property", "Activity");
	
	public final Property<String> comparator = addObjectProperty("Comparator", ">");

	public final Property<String> value = addObjectProperty("Value", "0");

	private Editor editor;

	public FilterParameters() {
		List<PropertyChoice> typeChoices = new ArrayList<PropertyChoice>();
		// SimulationComponent.class stands for "All"; ownerPropertyChange and getSelectedTypes
		// both test for it and expand it to every decom type.
		typeChoices.add(new PropertyChoice("All", SimulationComponent.class));;
		for (Class<? extends SimulationComponent> type : getDecomTypes()) {
			typeChoices.add(new PropertyChoice(type.getSimpleName(), type));
		}
		type.setChoices(new PropertyChoices(typeChoices));
		type.set(SimulationComponent.class);

		PropertyChoices groth = new PropertyChoices().add(new PropertyChoice(">")).add(new PropertyChoice("<")).
				add(new PropertyChoice("=")).add(new PropertyChoice("!="));
		comparator.setChoices(groth);
		
		// Value starts with no choices; they are filled only once a property is picked while an
		// editor is set.
		value.setChoices(new PropertyChoices());
	}

	@Override
	protected void ownerPropertyChange(PropertyChangeEvent event) {
		super.ownerPropertyChange(event);

		if (event.getSource() == type) {
			// Collect the property names of the selected type, or of all decom types for "All"
			Set<String> props = new HashSet<>();
			Class<? extends SimulationComponent> selectedType = type.get();
			if (selectedType != null) {
				if (selectedType.equals(SimulationComponent.class)) {
					for (Class<? extends SimulationComponent> decomType : getDecomTypes()) {
						PropertyOwner propertyOwner = PropertyOwnerFactory.create(decomType);
						populatePropertyNames(propertyOwner, props);
					}
				} else {
					PropertyOwner propertyOwner = PropertyOwnerFactory.create(selectedType);
					populatePropertyNames(propertyOwner, props);
				}
			}
			// Name is dropped so it is never offered, even when a type defines it.
			props.remove("Name");
			List<String> propsList = new ArrayList<>(props);
			// A HashSet has no order, so the names are sorted to give an alphabetical list.
			Collections.sort(propsList);
			PropertyChoices choices = new PropertyChoices();
			for (String p : propsList) {
				choices = choices.add(new PropertyChoice(p));
			}
			property.setChoices(choices);
		} else if (event.getSource() == property && editor != null) {
			// Offer the distinct values found in the world as value choices
			Set<Object> unikeVerdiar = new HashSet<>();
			
			World world = editor.getWorld();
			// Values repeat across objects; the HashSet keeps one of each by equals, and the
			// choice order follows the set's unspecified iteration.
			for (Property<?> property2 : Search.search(world.getAllSimulationObjects(), type.get(), property.get()).properties()) {
				unikeVerdiar.add(property2.get());
			}
			
			System.out.println("unique values: " + unikeVerdiar);
			
			PropertyChoices choices = new PropertyChoices();
			for (Object obj : unikeVerdiar) {
				// String concatenation turns a null value into the text "null".
				choices = choices.add(new PropertyChoice("" + obj));
			}

			value.setChoices(choices);
		}
	}

	static Class<? extends SimulationComponent>[] getDecomTypes() {
		return new Class[] {
				PitData.class, PhysicalProperties.class, RadMeasurement.class, SurfaceContamination.class,
				CoreSample.class, VolumeSample.class, };
	}

	void populatePropertyNames(PropertyOwner propertyOwner, Set<String> props) {
		for (Property<?> prop : propertyOwner) {
			props.add(prop.getName());
		}
	}

	public Class<? extends SimulationComponent>[] getSelectedTypes() {
		if (SimulationComponent.class.equals(type.get())) {
			return getDecomTypes();
		} else {
			return new Class[] { type.get() };
		}
	}

	public void setEditor(Editor editor) {
		this.editor = editor;
	}
}
