/*
 * Generates count synthetic readings spread uniformly inside the box from (x,y,z) to (x+width,
 * y+height, z+depth), with values between minValue and maxValue. The fixed seed makes every call
 * return the same set for the same properties. The reported change time is always 0.
 */
package no.zenriro.hvrc.vreng.radiation.interpolation;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.rad.calc.Unit;
import no.zenriro.hvrc.rad.calc.interpolation.MeasuredRadData;

import org.jogamp.vecmath.Vector3f;

public class RandomMeasurementProvider extends MeasurementProvider
{
  public final Property<Unit> unit = addObjectProperty("Unit", Unit.mSvh);
  public final Property<Integer> count = addObjectProperty("Count", 100);

  public final Property<Float> x = addObjectProperty("X", 0f);
  public final Property<Float> y = addObjectProperty("Y", 0f);
  public final Property<Float> z = addObjectProperty("Z", 0f);
  public final Property<Float> width = addObjectProperty("Width", 1f);
  public final Property<Float> height = addObjectProperty("Height", 1f);
  public final Property<Float> depth = addObjectProperty("Depth", 1f);
  public final Property<Float> minValue = addObjectProperty("MinValue", 0f);
  public final Property<Float> maxValue = addObjectProperty("MaxValue", 1f);

  @Override
  public List<MeasuredRadData> getMeasurements()
  {
    List<MeasuredRadData> measurements = new ArrayList<>();

    // Each call reseeds, so the results are repeatable; the draws go x, y, z and then value for
    // each point, so reordering them changes the whole set.
    Random random = new Random(123);

    // A count of zero or less yields an empty list.
    for (int i = 0; i < count.get(); i++)
    {
      Vector3f position = new Vector3f(
        x.get() + random.nextFloat() * width.get(),
        y.get() + random.nextFloat() * height.get(),
        z.get() + random.nextFloat() * depth.get());

      // Example: with min 2, max 6 and a draw of 0.25, the value is 2 + 0.25 × 4 = 3.
      float value = minValue.get() + random.nextFloat() * (maxValue.get() - minValue.get());
      measurements.add(new MeasuredRadData(value, position));
    }

    return measurements;
  }

  @Override
  public long getLastChangeToMeasurements()
  {
    return 0;
  }

  @Override
  public Unit getUnit()
  {
    return unit.get();
  }
}
