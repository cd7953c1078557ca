/*
 * Builds a new IDW calculator from the current property values on each request, then hands it the
 * measurement list. No calculator is kept between calls, so a property change applies from the
 * next build on. The defaults are the NORMAL distribution function, power 3, five neighbours and a
 * maximum distance of Double.MAX_VALUE.
 */
package no.zenriro.hvrc.vreng.radiation.interpolation;

import java.util.List;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.rad.calc.RadiationCalculator;
import no.zenriro.hvrc.rad.calc.interpolation.MeasuredRadData;
import no.zenriro.hvrc.rad.calc.interpolation.distribution.DistributionFunction;
import no.zenriro.hvrc.rad.calc.interpolation.idw.IDWInterpolationCalculator;

public class IDWFactory extends InterpolationFactory {
	public final Property<DistributionFunction> distributionFunction= addObjectProperty("DistributionFunction", DistributionFunction.NORMAL);
	public final Property<Double> power = addObjectProperty("Power", 3d);
	public final Property<Integer> numNeighbours = addObjectProperty("NumNeighbours", 5);	
	public final Property<Double> maxDistance = addObjectProperty("MaxDistance", Double.MAX_VALUE);	

	@Override
	public RadiationCalculator createCalculator(List<MeasuredRadData> measurements) {
		IDWInterpolationCalculator calculator = new IDWInterpolationCalculator();
		calculator.setDistributionFunction(distributionFunction.get());
		calculator.setPower(power.get());
		calculator.setNumNeighbours(numNeighbours.get());
		calculator.setMaxDistance(maxDistance.get());
		calculator.setMeasurements(measurements);
		return calculator;
	}
}
