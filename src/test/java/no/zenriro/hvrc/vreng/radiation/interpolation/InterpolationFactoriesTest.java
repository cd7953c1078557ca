/*
 * Builds every interpolation factory variant over eight measurements: both radial basis function
 * setups and one kriging factory per type. It checks that each calculator returns the measured
 * values at the measurement points, whether or not the points lie in one plane. A second test
 * covers IDW's distance cutoff, nearest-neighbour lookup, kriging variance and an empty
 * measurement list.
 */
package no.zenriro.hvrc.vreng.radiation.interpolation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.rad.calc.RadiationCalculator;
import no.zenriro.hvrc.rad.calc.interpolation.MeasuredRadData;
import no.zenriro.hvrc.rad.calc.interpolation.distribution.DistributionFunction;
import no.zenriro.hvrc.rad.calc.interpolation.kriging.InterpolationResult;
import no.zenriro.hvrc.rad.calc.interpolation.kriging.KrigingType;
import no.zenriro.hvrc.utils.j3d.Vec3;

/** The interpolation factories' calculators over measured values. */
class InterpolationFactoriesTest {

    private static final float[][] POINTS = { { 0, 0, 0 }, { 2, 0, 0 }, { 0, 0, 2 }, { 2, 0, 2 }, { 1, 0, 3 }, { 3, 0, 1 }, { -1, 0, 1 }, { 1, 0, -1 } };
    private static final float[] VALUES = { 1, 4, 2, 8, 5, 3, 0.5f, 6 };

    private static List<MeasuredRadData> measurements(float y) {
        List<MeasuredRadData> list = new ArrayList<>();
        // For y = 0.5, the point at index 1 becomes (2, 0.5, 0) while index 0 stays (0, 0, 0).
        for (int i = 0; i < POINTS.length; i++) {
            // Every other point raised, unless all should lie in one plane.
            list.add(new MeasuredRadData(VALUES[i], new Vec3(POINTS[i][0], i % 2 * y, POINTS[i][2])));
        }
        return list;
    }

    private static float[] coords(List<MeasuredRadData> measurements) {
        return Vec3.toPackedFloats(measurements.stream().map(m -> m.position).collect(java.util.stream.Collectors.toList()));
    }

    private static List<InterpolationFactory> factories() {
        List<InterpolationFactory> list = new ArrayList<>();
        list.add(PropertyOwnerFactory.create(IDWFactory.class));
        list.add(PropertyOwnerFactory.create(ShepardFactory.class));
        list.add(PropertyOwnerFactory.create(NearestNeighborFactory.class));
        list.add(PropertyOwnerFactory.create(RadialBasisFunctionFactory.class));
        RadialBasisFunctionFactory rbf = PropertyOwnerFactory.create(RadialBasisFunctionFactory.class);
        rbf.distributionFunction.set(DistributionFunction.WENDLAND);
        rbf.optimise.set(false);
        rbf.radiusScale.set(5f);
        rbf.computeMeansBiasModifier.set(true);
        list.add(rbf);
        for (KrigingType type : KrigingType.values()) {
            KrigingFactory kriging = PropertyOwnerFactory.create(KrigingFactory.class);
            kriging.krigingType.set(type);
            list.add(kriging);
        }
        return list;
    }

    @Test
    void everyCalculatorMeetsTheMeasuredValues() {
        for (float y : new float[] { 0, 0.5f }) {
            List<MeasuredRadData> m = measurements(y);
            for (InterpolationFactory f : factories()) {
                // Evaluates at the measurement positions themselves, so an exact interpolator must
                // give each value back within 1e-3.
                float[] values = f.createCalculator(m).getRadiation(coords(m));
                for (int i = 0; i < VALUES.length; i++) {
                    assertEquals(VALUES[i], values[i], 1e-3f, f.getClass().getSimpleName() + " at " + i + " y " + y);
                }
            }
        }
    }

    @Test
    void distanceRulesAndKrigingVariance() {
        List<MeasuredRadData> m = measurements(0);
        IDWFactory idw = PropertyOwnerFactory.create(IDWFactory.class);
        idw.maxDistance.set(1.5);
        // Within 1.5 of (0.1, 0, 0) lie the measurements 1, 0.5 and 6, at distances 0.1, about
        // 1.49 and about 1.35; (20, 0, 20) has none within range and gets 0.
        float[] far = idw.createCalculator(m).getRadiation(new float[] { 20, 0, 20, 0.1f, 0, 0 });
        assertEquals(0, far[0]);
        assertTrue(far[1] > 1 && far[1] < 4);
        // At (1.9, 5, 0.2) the closest measurement is (2, 0, 0), with value 4; the y offset of 5
        // is the same for every point.
        assertEquals(4, PropertyOwnerFactory.create(NearestNeighborFactory.class).createCalculator(m).getRadiation(new float[] { 1.9f, 5, 0.2f })[0]);

        KrigingFactory kriging = PropertyOwnerFactory.create(KrigingFactory.class);
        kriging.outputType.set(InterpolationResult.Type.VARIANCE);
        // Variance is zero at the measured point (0, 0, 0), positive at (1, 0, 1) and larger far
        // out at (10, 0, 10).
        float[] variance = kriging.createCalculator(m).getRadiation(new float[] { 0, 0, 0, 1, 0, 1, 10, 0, 10 });
        assertEquals(0, variance[0], 1e-4f);
        assertTrue(variance[1] > 0 && variance[2] > variance[1], variance[1] + " " + variance[2]);

        // With no measurements the calculator still answers, with 0.
        RadiationCalculator none = PropertyOwnerFactory.create(ShepardFactory.class).createCalculator(new ArrayList<>());
        assertEquals(0, none.getRadiation(new float[] { 1, 2, 3 })[0]);
    }
}
