/*
 * Colours the objects of a World by radiological category. visualise computes each object's
 * radiological properties, classifies them against the thresholds in CategorizationParameters, and
 * drives one Highlight component per object, creating it when missing. clearVisualise only
 * switches those highlights off, so a later visualise reuses them. Classification maps a value to
 * NONE, LOW or HIGH, and in the waste-category mode it keeps the worse of the two measurements.
 */
package no.zenriro.hvrc.vreng.categorisation;

import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.sg.Highlight;

public class CategorizationVisualisation {
	
	public static void clearVisualise(World world) {
		for (SimulationObject so : world) {
			Highlight h = so.getComponent(Highlight.class);
			if (h != null) {
				h.enabled.set(Boolean.FALSE);
			}
		}
	}
	
	public static void visualise(World world, CategorizationParameters categorizationParameters) {
		for (SimulationObject so : world) {
			Highlight h = so.getComponent(Highlight.class);
			RadiologicalProperties radiologicalProperties = ShowDecomInfo.calculateRadiologicalProperties(so);
			Category category = categorize(categorizationParameters, radiologicalProperties);

			if (h == null) {
				h = PropertyOwnerFactory.create(Highlight.class);
				h.setShowInEditor(false);
				h.outTargets.clear();
				so.addComponent(h);
			}

			// Colour and transparency come from the Category constants; for example, HIGH gives
			// red at 0.3.
			h.transparency.set(category.transparency);
			h.blendMode.set(Highlight.Mode.BLEND);
			h.color.set(category.color);
			h.enabled.set(Boolean.TRUE);
		}
	}
	
	public static Category categorize(CategorizationParameters categorizationParameters, RadiologicalProperties rp) {
		// Matched against the constant strings, so a Type value outside the three choices falls to
		// default and yields null.
		switch (categorizationParameters.type.get()) {
		case CategorizationParameters.ACTIVITY_CONCENTRATION:
			return categorize(categorizationParameters.limit, rp.activityConcentration.get());
		case CategorizationParameters.SURFACE_ACTIVITY_CONCENTRATION:
			return categorize(categorizationParameters.surfaceLimit, rp.surfaceActivityConcentration.get());
		case CategorizationParameters.RADIOLOGICAL_WASTE_CATEGORY:
			Category activityConcentrationCategory = categorize(categorizationParameters.limit, rp.activityConcentration.get());
			Category surfaceActivityConcentrationCategory = categorize(categorizationParameters.surfaceLimit, rp.surfaceActivityConcentration.get());
			// Keeps the higher-valued category, and ties go to the activity result. With both
			// limits at 1 and 10, activity 5 gives LOW (1.0) and surface 12 gives HIGH (2.0), so
			// HIGH is returned.
			return surfaceActivityConcentrationCategory.value > activityConcentrationCategory.value ? surfaceActivityConcentrationCategory : activityConcentrationCategory;
		default:
			return null;
		}
	}
	
	public static Category categorize(CategorizationParameters.Limit limit, double value) {
		// Thresholds are half-open: with low 1 and high 10, 0.5 is none, exactly 1 is low, 9.99 is
		// low and exactly 10 is high.
		if (value < limit.low.get()) {
			return Category.fromString("none");
		}
		if (value < limit.high.get()) {
			return Category.fromString("low");
		}
		return Category.fromString("high");
	}

	private static String getCategory(CategorizationParameters categorizationParameters, double value) {
		if (value >= categorizationParameters.surfaceLimit.high.get()) {
			return "High";
		}
		if (value >= categorizationParameters.surfaceLimit.low.get()) {
			return "Low";
		}
		return "None";
	}
}
