package no.zenriro.hvrc.rad.calc.dosemap;

import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.rad.calc.RadiationCalculator;
import no.zenriro.hvrc.rad.calc.combined.CombinedCalculator;

/**
 * Builds calculators that add up the dose maps of a scene at a time.
 */
public class DosemapSceneCalculatorFactoryImpl {

    public RadiationCalculator getDosemapSceneCalculator(DosemapScene scene, float time) {
        List<RadiationCalculator> calculators = new ArrayList<>();
        for (DosemapAnimation a : scene.getAnimations()) {
            calculators.add(a.getCalculatorAtTime(time));
        }
        return new CombinedCalculator(calculators);
    }
}
