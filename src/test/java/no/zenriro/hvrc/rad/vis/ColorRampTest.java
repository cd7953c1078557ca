/*
 * Checks the traffic-light colour ramp scaled to a range limit: its three levels, the colour
 * picked for values at, between and above them, and transparency below the first. A second test
 * checks that colours between two levels follow the logarithm of the value.
 */
package no.zenriro.hvrc.rad.vis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Color4f;
import org.junit.jupiter.api.Test;

class ColorRampTest {

    @Test
    void trafficLightsMapValuesToTheirRange() {
        ColorRampConfigurator configurator = ColorRampBuilder.createTrafficLights();
        configurator.setRangeLimit(2f);
        ColorRamp ramp = configurator.get();

        assertEquals(3, ramp.getLevelCount());
        // With a limit of 2, the lowest level is a hundredth of it, 0.02.
        assertEquals(0.02f, ramp.getLevel(0), 1e-6);
        assertEquals(2f, ramp.getLevel(2), 1e-6);
        assertEquals(new Color3f(0, 1, 0), ramp.getColor(0.05f));
        assertEquals(new Color3f(1, 1, 0), ramp.getColor(0.2f));
        assertEquals(new Color3f(1, 0, 0), ramp.getColor(0.2f * 10));
        assertEquals(new Color3f(1, 0, 0), ramp.getColor(100f));
        assertEquals(0f, ramp.getColorWithAlpha(0.01f).w, "below the first level is invisible");
    }

    @Test
    void interpolationIsLogarithmicBetweenLevels() {
        ColorRamp ramp = new ColorRamp(new float[] {0.1f, 10f}, new Color4f[] {new Color4f(0, 0, 1, 1), new Color4f(1, 0, 0, 1)});
        Color4f mid = ramp.getInterpolatedColorWithAlpha(1f);
        // On a log scale, 1 lies exactly halfway between 0.1 and 10, so blue and red mix half and
        // half.
        assertEquals(0.5f, mid.x, 1e-5);
        assertEquals(0.5f, mid.z, 1e-5);
        // Values above the top level clamp to its colour.
        assertEquals(new Color4f(1, 0, 0, 1), ramp.getInterpolatedColorWithAlpha(50f));
    }
}
