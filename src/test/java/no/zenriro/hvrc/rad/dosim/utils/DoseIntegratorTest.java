package no.zenriro.hvrc.rad.dosim.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.rad.calc.RadiationCalculator;
import no.zenriro.hvrc.rad.calc.model.Shield;
import no.zenriro.hvrc.rad.calc.model.Source;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableBoxShield;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutablePointSource;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableScene;
import no.zenriro.hvrc.rad.calc.model.impl.ImutableActivities;
import no.zenriro.hvrc.rad.calc.model.impl.ImutableShielding;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.radiation.PointKernelCalculatorFactory;

import org.jogamp.vecmath.Matrix4f;
import org.jogamp.vecmath.Point3f;
import org.junit.jupiter.api.Test;

class DoseIntegratorTest {

    /**
     * The editor's point-kernel factory (E(AP) in mSv/h) on 1 GBq of Co-60.
     */
    private static RadiationCalculator calculator(List<Shield> shields) {
        List<Source> sources = new ArrayList<>();
        sources.add(new ImmutablePointSource(0, new ImutableActivities().set("Co-60", 1e9f), new ImutableShielding(), new Vec3()));
        return new PointKernelCalculatorFactory().getCalculatorFactory().getCalculator(new ImmutableScene(sources, shields));
    }

    @Test
    void pointSourceDoseRateAndLeadShield() {
        float open = calculator(new ArrayList<>()).getRadiation(new float[] {1, 0, 0})[0];
        // published effective dose rate constants of Co-60 lie near 0.3 mSv/h per GBq at 1 m
        assertTrue(open > 0.25f && open < 0.4f, "dose rate " + open);
        assertEquals(open / 4, calculator(new ArrayList<>()).getRadiation(new float[] {0, 2, 0})[0], open * 1e-4);

        Matrix4f identity = new Matrix4f();
        identity.setIdentity();
        List<Shield> lead = new ArrayList<>();
        lead.add(new ImmutableBoxShield("Lead", true, new Point3f(0.4f, -1, -1), new Point3f(0.45f, 1, 1), identity));
        float shielded = calculator(lead).getRadiation(new float[] {1, 0, 0})[0];
        // 5 cm of lead is about four half-value layers for Co-60; buildup keeps more than 1/16
        assertTrue(open / shielded > 6 && open / shielded < 16, "reduction " + open / shielded);
    }

    /**
     * Walking at 1 m/s along a line passing 1 m from the source, from 10 m before to 10 m past
     * it: the dose is the rate at 1 m times 2 atan(10) seconds.
     */
    @Test
    void doseOverAPath() {
        RadiationCalculator calc = calculator(new ArrayList<>());
        int n = 2001;
        float[] coords = new float[3 * n];
        long[] times = new long[n];
        for (int i = 0; i < n; i++) {
            coords[3 * i] = -10 + 20f * i / (n - 1);
            coords[3 * i + 2] = 1;
            times[i] = Math.round(1000.0 * 20 * i / (n - 1));
        }
        DoseIntegrator integrator = new DoseIntegrator(times, calc.getRadiation(coords));
        double rateAt1m = calc.getRadiation(new float[] {0, 0, 1})[0];
        double expected = rateAt1m * 2 * Math.atan(10) / 3600;
        assertEquals(expected, integrator.integrate(), expected * 0.01);
        assertEquals(expected / 2, integrator.integrate(0, 10_000), expected * 0.01);
    }
}
