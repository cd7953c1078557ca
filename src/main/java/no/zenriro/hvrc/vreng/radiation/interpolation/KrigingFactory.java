/*
 * Builds a new kriging calculator from the current property values on each request, then hands it
 * the measurements. The defaults are ordinary kriging, the NORMAL distribution function, eight
 * neighbours and the RESULT output. outputType is assigned straight to the calculator's field,
 * while the other settings go through setters.
 */
package no.zenriro.hvrc.vreng.radiation.interpolation;

import java.util.List;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.rad.calc.RadiationCalculator;
import no.zenriro.hvrc.rad.calc.interpolation.MeasuredRadData;
import no.zenriro.hvrc.rad.calc.interpolation.distribution.DistributionFunction;
import no.zenriro.hvrc.rad.calc.interpolation.kriging.InterpolationResult;
import no.zenriro.hvrc.rad.calc.interpolation.kriging.KrigingInterpolationCalculator;
import no.zenriro.hvrc.rad.calc.interpolation.kriging.KrigingType;

public class KrigingFactory extends InterpolationFactory {	
	public final Property<KrigingType> krigingType = addObjectProperty("KrigingType", KrigingType.ORDINARY_KRIGING);
	public final Property<DistributionFunction> distributionFunction= addObjectProperty("DistributionFunction", DistributionFunction.NORMAL);
	public final Property<Integer> numberOfNeighbours = addObjectProperty("NumberOfNeighbours", 8);	
	public final Property<InterpolationResult.Type> outputType = addObjectProperty("OutputType", InterpolationResult.Type.RESULT);

	@Override
	public RadiationCalculator createCalculator(List<MeasuredRadData> measurements) {
		// The kriging type is fixed at construction, so a change to it applies only to calculators
		// built afterwards.
		KrigingInterpolationCalculator h = new KrigingInterpolationCalculator(krigingType.get());
		h.outputType = outputType.get();
		h.setDistributionFunction(distributionFunction.get());
		h.setNumNeighbours(numberOfNeighbours.get());		
		h.setMeasurements(measurements);
		return h;
	}
}
