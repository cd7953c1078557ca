/*
 * Interpolation factory that hands the measurement list directly to ShepardCalculator; it has no
 * settings of its own.
 */
package no.zenriro.hvrc.vreng.radiation.interpolation;

import java.util.List;

import no.zenriro.hvrc.rad.calc.RadiationCalculator;
import no.zenriro.hvrc.rad.calc.interpolation.MeasuredRadData;
import no.zenriro.hvrc.rad.calc.interpolation.shepard.ShepardCalculator;

public class ShepardFactory extends InterpolationFactory
{
  @Override
  public RadiationCalculator createCalculator(List<MeasuredRadData> measurements)
  {
    return new ShepardCalculator(measurements);
  }
}
