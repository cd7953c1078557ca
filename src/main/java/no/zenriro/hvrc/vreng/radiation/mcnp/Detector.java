/*
 * Holds Monte Carlo results for one object, namely a dose rate and a count of passed statistical
 * checks, which McnpCalculatorFactory writes into these properties.
 */
package no.zenriro.hvrc.vreng.radiation.mcnp;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

public class Detector extends SimulationComponent {

    public final Property<Float> doseRate = addObjectProperty("DoseRate", 0.0f);
    public final Property<Integer> checksPassed = addObjectProperty("ChecksPassed", 0);
}
