/*
 * Interpolation factory that passes the measurement list straight to NearestNeighborCalculator; it
 * has no settings of its own.
 */
package no.zenriro.hvrc.vreng.radiation.interpolation;

import java.util.List;

import no.zenriro.hvrc.rad.calc.RadiationCalculator;
import no.zenriro.hvrc.rad.calc.interpolation.MeasuredRadData;
import no.zenriro.hvrc.rad.calc.interpolation.nearestneighbor.NearestNeighborCalculator;

public class NearestNeighborFactory extends InterpolationFactory
{
  @Override
  public RadiationCalculator createCalculator(List<MeasuredRadData> measurements)
  {
    return new NearestNeighborCalculator(measurements);
  }
}
