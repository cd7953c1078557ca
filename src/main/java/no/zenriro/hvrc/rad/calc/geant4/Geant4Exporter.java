package no.zenriro.hvrc.rad.calc.geant4;

import no.zenriro.hvrc.rad.dosim.utils.Quantity;
import no.zenriro.hvrc.rad.mcnp.McnpExporter;

/**
 * Parts of the Geant4 scene text shared by its writers.
 */
public class Geant4Exporter {

    /**
     * The quantity's fluence-to-dose table as "count energyMeV coefficient ...", the coefficients
     * already in the quantity's unit.
     */
    public static String conversionFactorsToString(Quantity quantity) {
        float[] energies = quantity.getEnergies(), coefficients = quantity.getCoefficients();
        StringBuilder sb = new StringBuilder().append(energies.length);
        for (int i = 0; i < energies.length; i++) {
            sb.append(' ').append(McnpExporter.nums(energies[i], coefficients[i] * quantity.unitFactor));
        }
        return sb.toString();
    }
}
