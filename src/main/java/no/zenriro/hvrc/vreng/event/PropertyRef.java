/*
 * Wraps a reference to one property of some component so it can be stored as a value, shown in
 * choosers with a name and icon, and compared. A null property stands for no selection. Equality
 * is by identity of the wrapped property, and the shared PropertyRefType describes how such values
 * are saved and edited.
 */
package no.zenriro.hvrc.vreng.event;

import javax.swing.Icon;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.type.PropertyType;
import no.zenriro.hvrc.vred.ui.IconFactory;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

public class PropertyRef implements ComponentChildChooser.ComponentChild {
	
	private static PropertyRefType propertyRefType = new PropertyRefType();
	public final Property property;

    public PropertyRef() {
		this.property = null;
	}
    
	/**
	 * Looks the property up by name on the component; a null component gives an empty reference.
	 */
	public PropertyRef(SimulationComponent component, String propertyName) {
		if (component != null)
			this.property = component.getProperty(propertyName);
		else
			this.property = null;
	}

	public PropertyRef(Property property) {
		this.property = property;
	}
	
	public Object get() {
		if (property != null)
			return property.get();
		return null;
	}

	@Override
	public SimulationComponent getComponent() {
		if (property == null)
			return null;
		// The owner is resolved through a DefaultPropertyOwner's actual owner first, then the
		// direct owner; any other kind of owner yields null.
		if (property.owner instanceof DefaultPropertyOwner) {
			// the property may be owned through a wrapper; look at the actual owner
			DefaultPropertyOwner pwo = (DefaultPropertyOwner) property.owner;
			if (pwo.getActualOwner() instanceof SimulationComponent)
				return (SimulationComponent) pwo.getActualOwner();
		}
		if (property.owner instanceof SimulationComponent)
			return (SimulationComponent) property.owner;
		return null;
	}
	
	

	@Override
	public String getDisplayName() {
		if (property == null)
			return EventI18N.get("none");
		
		return property.getDisplayName();
	}

	@Override
	public Icon getIcon() {
	    return IconFactory.getIcon(property.getPropertyType().getType());
	}
	
	@Override
	public int hashCode() {
	    // Matches equals: two references to the same property give the same hash, and every empty
	    // reference hashes to 3 * 83 = 249.
	    return 3 * 83 + (property != null ? property.hashCode() : 0);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final PropertyRef other = (PropertyRef) obj;
		if (this.property != other.property) {
		    return false;
		}
		return true;
	}


	public static PropertyType getPropertyType() {
		return propertyRefType;
	}

	
}
