/*
 * Interpolation factory that exposes the RBF calculator's settings as editable properties.
 * Defaults are a normal distribution, 8 neighbours, a radius scale of 1, optimisation on and no
 * means-bias modifier.
 */
package no.zenriro.hvrc.vreng.radiation.interpolation;

import java.util.List;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.rad.calc.RadiationCalculator;
import no.zenriro.hvrc.rad.calc.interpolation.MeasuredRadData;
import no.zenriro.hvrc.rad.calc.interpolation.distribution.DistributionFunction;
import no.zenriro.hvrc.rad.calc.interpolation.rbf.RBFInterpolationCalculator;

public class RadialBasisFunctionFactory extends InterpolationFactory
{
  public final Property<DistributionFunction> distributionFunction = addObjectProperty("DistributionFunction", DistributionFunction.NORMAL);
  public final Property<Integer> numberOfNeighbours = addObjectProperty("NumberOfNeighbours", 8);
  public final Property<Float> radiusScale = addObjectProperty("RadiusScale", 1f);
  public final Property<Boolean> optimise = addObjectProperty("Optimise", true);
  public final Property<Boolean> computeMeansBiasModifier = addObjectProperty("ComputeMeansBiasModifier", false);

  /**
   * Builds a fresh calculator on each call, so property edits only affect calculators created
   * afterwards. All parameters are set before the measurements are supplied.
   */
  @Override
  public RadiationCalculator createCalculator(List<MeasuredRadData> measurements)
  {
    RBFInterpolationCalculator calc = new RBFInterpolationCalculator();
    calc.setDistributionFunction(distributionFunction.get());
    calc.setNumNeighbours(numberOfNeighbours.get());
    calc.setRadiusScaleParam(radiusScale.get());
    calc.setOptimizeParam(optimise.get());
    calc.setComputeMeansBiasModifier(computeMeansBiasModifier.get());
    calc.setMeasurements(measurements);
    return calc;
  }
}
