/*
 * Checks point-kernel doses from a 1 GBq Co-60 source at the origin, using calculators built from
 * the factory component's defaults, with points packed as x, y, z triples. It covers the source in
 * the open, behind a lead box, summed by CombinedCalculator and split by InfoOn.
 */
package no.zenriro.hvrc.vreng.radiation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.jogamp.vecmath.Matrix4f;
import org.jogamp.vecmath.Tuple3f;
import org.junit.jupiter.api.Test;

import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.rad.calc.CalculatorFactory;
import no.zenriro.hvrc.rad.calc.combined.CombinedCalculator;
import no.zenriro.hvrc.rad.calc.isotope.calc.InfoOn;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableBoxShield;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutablePointSource;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableScene;
import no.zenriro.hvrc.rad.calc.model.impl.ImutableActivities;
import no.zenriro.hvrc.rad.calc.model.impl.ImutableShielding;
import no.zenriro.hvrc.utils.j3d.Vec3;

/** Dose from a point source through a shield, with the point-kernel factory's settings. */
class PointKernelDoseTest {

    private static final ImmutablePointSource CO60 = new ImmutablePointSource(0, new ImutableActivities().set("Co-60", 1e9f), new ImutableShielding(), new Vec3());

    /**
     * The wall spans x from 0.5 to 0.5 + thickness and y, z from −1 to 1, so it blocks the +X axis
     * but not the +Z axis.
     */
    private static ImmutableScene withLeadWall(float thickness) {
        Matrix4f identity = new Matrix4f();
        identity.setIdentity();
        return new ImmutableScene(List.of(CO60),
                List.of(new ImmutableBoxShield("Lead", true, new Vec3(0.5f, -1, -1), new Vec3(0.5f + thickness, 1, 1), identity)));
    }

    @Test
    void doseFallsWithDistanceAndShielding() {
        PointKernelCalculatorFactory component = PropertyOwnerFactory.create(PointKernelCalculatorFactory.class);
        CalculatorFactory factory = component.getCalculatorFactory();
        assertEquals("mSv/h", factory.getUnit().toString());

        float[] open = factory.getCalculator(new ImmutableScene(List.of(CO60), List.of())).getRadiation(new float[] { 1, 0, 0, 2, 0, 0, 0, 0, 4 });
        // 1 GBq of Co-60 gives some tenths of a mSv/h at 1 m, falling with the square of the distance.
        assertTrue(open[0] > 0.2f && open[0] < 0.45f, "" + open[0]);
        // Inverse square: 2 m gives a quarter and 4 m a sixteenth, within 2 %.
        assertEquals(open[0] / 4, open[1], open[0] * 0.02f);
        assertEquals(open[0] / 16, open[2], open[0] * 0.02f);

        float thin = factory.getCalculator(withLeadWall(0.02f)).getRadiation(new float[] { 1, 0, 0 })[0];
        float thick = factory.getCalculator(withLeadWall(0.1f)).getRadiation(new float[] { 1, 0, 0 })[0];
        // 2 cm of lead passes between 20 % and 80 %; 10 cm passes under a tenth of that.
        assertTrue(thin < 0.8f * open[0] && thin > 0.2f * open[0], thin + " of " + open[0]);
        assertTrue(thick < 0.1f * thin && thick > 0, thick + " of " + thin);
        // (0, 0, 4) lies off the wall, so the thick wall leaves its dose as it is in the open.
        assertEquals(open[2], factory.getCalculator(withLeadWall(0.1f)).getRadiation(new float[] { 0, 0, 4 })[0], open[2] * 1e-3f);

        float both = new CombinedCalculator(List.of(factory.getCalculator(withLeadWall(0.02f)), factory.getCalculator(withLeadWall(0.1f))))
                .getRadiation(new float[] { 1, 0, 0 })[0];
        assertEquals(thin + thick, both, both * 1e-5f);
    }

    @Test
    void infoOnTellsTheShieldsShare() {
        CalculatorFactory factory = PropertyOwnerFactory.create(PointKernelCalculatorFactory.class).getCalculatorFactory();
        InfoOn info = new InfoOn(withLeadWall(0.05f), factory, new Tuple3f[] { new Vec3(1, 0, 0), new Vec3(-1, 0, 0) });

        // Both points are 1 m from the source, so their unshielded doses are equal and the sum is
        // twice either one.
        assertEquals(2 * info.unshielded.values[1], info.unshielded.sum(), 1e-6f);
        // (−1, 0, 0) is on the open side, so its shielded dose equals the unshielded one, while 5
        // cm of lead cuts the dose at (1, 0, 0) by more than half.
        assertEquals(info.unshielded.values[1], info.shielded.values[1], 1e-6f);
        assertTrue(info.shielded.values[0] < info.unshielded.values[0] / 2);
        // The pair (1, 10) reads as a 90 % cut with ratio 1/10.0, and the zero pair as a bare
        // dash.
        assertEquals("-90 % (1/10.0)", InfoOn.getTotalShieldReductionDescription(1, 10));
        assertEquals("-", InfoOn.getTotalShieldReductionDescription(0, 0));
    }
}
