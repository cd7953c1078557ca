/*
 * Abstract radiation source whose isotope and shielding-material lists each create one Float
 * property per entry: activity in GBq and thickness in cm. propertyChange keeps these dynamic
 * properties in step with the lists and sets dirty flags when a list, the energy spectrum or a
 * dynamic value changes. getActivities and getShielding rebuild their immutable snapshots only
 * when the matching flag is set, otherwise they return the cached one. Subclasses combine both
 * snapshots in createImmutableSource. DynamicPropertiesUser creates each dynamic property, clamped
 * non-negative, and gives the insert position next to its list property.
 */
package no.zenriro.hvrc.vreng.radiation;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import no.zenriro.hvrc.property.DynamicProperties;
import no.zenriro.hvrc.property.ObjectSetGet;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.property.SetGet;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.rad.calc.model.EnergySpectrumPeak;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableSource;
import no.zenriro.hvrc.rad.calc.model.impl.ImutableActivities;
import no.zenriro.hvrc.rad.calc.model.impl.ImutableShielding;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

@I18N
public abstract class IsotopeSource extends SimulationComponent {
	//----------------------------------------------------------
	//	Properties
	//----------------------------------------------------------
    public final Property<EnergySpectrum>		  energySpectrum	= addObjectProperty("EnergySpectrum", PropertyOwnerFactory.create(EnergySpectrum.class));
	public final Property<Isotopes>               isotopes              = addObjectProperty("Isotopes", new Isotopes("Co-60 Co-58 Ag-110m Cs-137"));
	public final Property<ShieldingMaterials>     shielding             = addObjectProperty("ShieldingMaterials", new ShieldingMaterials(""));

	//----------------------------------------------------------
	//	Attributes
	//----------------------------------------------------------
	private final DynamicProperties dynamicIsotopeProperties = new DynamicProperties(new DynamicPropertiesUser(isotopes, " (GBq)"));
    private final DynamicProperties dynamicShieldingProperties = new DynamicProperties(new DynamicPropertiesUser(shielding, " (cm)"));
    
	/**
	 * Cached snapshot returned by getActivities; replaced only after activitiesDirty is set by
	 * propertyChange.
	 */
	private ImutableActivities immutableActivities = new ImutableActivities();
	private boolean activitiesDirty = false;
    private ImutableShielding immutableShielding = new ImutableShielding();
    private boolean shieldingDirty = false;

	
	//----------------------------------------------------------
	//	Constructors
	//----------------------------------------------------------
	/**
	 *	Constructs the source.
	 */
	public IsotopeSource() {
		// Creates the activity properties for the default isotopes before any change event can
		// arrive.
		dynamicIsotopeProperties.update(isotopes.get().toSet(), true);
	}

	//----------------------------------------------------------
	//	Abstract methods
	//----------------------------------------------------------

	/**
	 *	Creates an immutable copy of the source object.
	 */
	public abstract ImmutableSource createImmutableSource();

	//----------------------------------------------------------
	//	Accessor/Mutator methods
	//----------------------------------------------------------
	public ImutableActivities getActivities() {
		if (activitiesDirty) {
			// The flag is cleared before rebuilding, so the next call reuses this snapshot until
			// another change arrives.
			activitiesDirty = false;
			immutableActivities = new ImutableActivities();

            EnergySpectrum spectrum = energySpectrum.get();
			if (!spectrum.peaks.isEmpty()) {
				List<EnergySpectrumPeak> peaks = new ArrayList<EnergySpectrumPeak>();
				// Converts the spectrum activity from GBq to Bq and scales each peak yield by it;
				// for example 2 GBq and yield 0.5 give 1e9.
				float activityMultiplier = spectrum.activity.get() * 1e9f;
				for (EnergySpectrumPeak peak : spectrum.peaks)
					peaks.add(new EnergySpectrumPeak(peak.energy, peak.yield * activityMultiplier));
				immutableActivities = immutableActivities.setEnergySpectrum(peaks);
			}
			
			for (Property<Float> isotope : dynamicIsotopeProperties.getProperties().values()) {
				// Negative values become 0 and zero entries are left out; for example 0.3 GBq is
				// stored as 3e8 under the isotope's name.
				float value = Math.max(0f, isotope.get() * 1e9f);
				if (value > 0)
					immutableActivities = immutableActivities.set(isotope.getName(), value);
			}
		}
		return immutableActivities;
	}

	public ImutableShielding getShielding() {
		if (shieldingDirty) {
			shieldingDirty = false;
			immutableShielding = new ImutableShielding();
			for (Property<Float> shield : dynamicShieldingProperties.getProperties().values()) {
				// Thickness is stored as entered with no unit scaling, and non-positive
				// thicknesses are left out.
				float value = Math.max(0f, shield.get());
				if (value > 0)
					immutableShielding = immutableShielding.set(shield.getName(), value);
			}
		}
		return immutableShielding;
	}

	public List<Property<Float>> getIsotopeProperties() {
		// Returns a new list, so callers can change it without touching the property map.
		return new ArrayList<Property<Float>>(dynamicIsotopeProperties.getProperties().values());
	}

	//----------------------------------------------------------
	//	Methods
	//----------------------------------------------------------
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if (event.getSource() == isotopes) {
			// update reports whether the property set changed; listeners are told and the cache
			// invalidated only then.
			if (dynamicIsotopeProperties.update(isotopes.get().toSet(), true)) {
				notifyPropertyListChanged();
				activitiesDirty = true;
			}
		}
		else if (event.getSource() == shielding) {
            if (dynamicShieldingProperties.update(shielding.get().toSet(), true)) {
                notifyPropertyListChanged();
                shieldingDirty = true;
            }
        }
		else if (event.getSource() == energySpectrum) {
		    activitiesDirty = true;
		}
		else {
			// Any other event is matched by property name against both dynamic maps. A flag that
			// is already set is never cleared here, so a pending rebuild is not lost.
			if (!activitiesDirty)
				activitiesDirty = dynamicIsotopeProperties.getProperties().get(event.getPropertyName()) != null;
			if (!shieldingDirty)
                shieldingDirty = dynamicShieldingProperties.getProperties().get(event.getPropertyName()) != null;
        }
	}

	//----------------------------------------------------------
	//	Inner classes
	//----------------------------------------------------------
	class DynamicPropertiesUser implements DynamicProperties.User {
		private final Property insertProperty;
		private String displayNamePostfix;
		
		DynamicPropertiesUser(Property<?> insertProperty, String displayNamePostfix) {
			this.insertProperty = insertProperty;
			this.displayNamePostfix = displayNamePostfix;
		}
		
		public List<Property> getPublicFields() {
			// Dynamic properties are placed among this component's public property list, so they
			// show up with the fixed properties.
			return ownerImpl.publicFields;
		}
	
		public Property createProperty(String name) {
			ObjectSetGet sg = new ObjectSetGet(Float.class, 0f);
			// Every value is clamped to zero or more, and the property reports to this component's
			// listener.
			Property property = new Property(IsotopeSource.this, propertyListener, name, (SetGet) sg).clamp(0f, Float.MAX_VALUE);
			// For example an isotope property shows its localised name followed by " (GBq)".
			property.setDisplayName(RadiationI18N.get(name) + displayNamePostfix);
			return property;
		}
		
		public int getInsertIndex() {
		    // Position of the list property among the public fields, or -1 if it is not there.
		    return getPublicFields().indexOf(insertProperty);
		}
	}
}
