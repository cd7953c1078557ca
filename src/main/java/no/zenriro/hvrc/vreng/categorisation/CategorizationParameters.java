/*
 * Holds the user-editable settings for radiological categorisation: two pairs of low and high
 * thresholds and a choice of which measurement to categorise by. CategorizationVisualisation
 * compares activity concentration against limit and surface activity concentration against
 * surfaceLimit.
 */
package no.zenriro.hvrc.vreng.categorisation;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyChoice;
import no.zenriro.hvrc.property.PropertyChoices;
import no.zenriro.hvrc.property.PropertyOwnerFactory;

public class CategorizationParameters extends DefaultPropertyOwner {

	/**
	 * A value below low counts as none, from low up to below high as low, and from high upward as
	 * high; the defaults are 1 and 10.
	 */
	public static class Limit extends DefaultPropertyOwner {
		public final Property<Double> low	= addObjectProperty("Low", 1.0);
		public final Property<Double> high	= addObjectProperty("High", 10.0);
	}

	public static final String ACTIVITY_CONCENTRATION	= "ActivityConcentration";
	public static final String SURFACE_ACTIVITY_CONCENTRATION	= "SurfaceActivityConcentration";
	public static final String RADIOLOGICAL_WASTE_CATEGORY	= "RadiologicalWasteCategory";
	public final Limit					limit		= PropertyOwnerFactory.create(Limit.class);
	public final Limit					surfaceLimit= PropertyOwnerFactory.create(Limit.class);
	/**
	 * Defaults to the waste-category mode, which combines both measurements; the constructor
	 * limits the choices to the three constants above.
	 */
	public final Property<String>		type		= addObjectProperty("Type", RADIOLOGICAL_WASTE_CATEGORY);

	public CategorizationParameters() {
		type.setChoices(new PropertyChoices() //
				.add(new PropertyChoice(ACTIVITY_CONCENTRATION)) //
				.add(new PropertyChoice(SURFACE_ACTIVITY_CONCENTRATION)) //
				.add(new PropertyChoice(RADIOLOGICAL_WASTE_CATEGORY)) //
		);
	}
}
