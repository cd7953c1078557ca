package no.zenriro.hvrc.rad.calc;

import java.util.List;

import no.zenriro.hvrc.rad.calc.model.Scene;

/**
 * Builds calculators for scenes and tells what the calculators support and in which unit they
 * answer.
 */
public interface CalculatorFactory {

    RadiationCalculator getCalculator(Scene scene);

    List<String> getSupportedIsotopes();

    List<String> getSupportedShieldingMaterials();

    Unit getUnit();
}
