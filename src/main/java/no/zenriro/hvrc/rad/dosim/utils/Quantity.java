package no.zenriro.hvrc.rad.dosim.utils;

import java.util.Map;
import java.util.TreeMap;

import no.zenriro.hvrc.rad.calc.Unit;

/**
 * A dose quantity a point-kernel calculation can give, such as effective dose or air kerma. Its
 * conversion coefficients turn a photon fluence rate (photons per cm2 and second) at a photon
 * energy (MeV) into the quantity: coefficient times fluence rate times unitFactor is the value in
 * unit.
 */
public class Quantity {
    public final int index;
    /**
     * Short name, e.g. "E(AP)".
     */
    public final String sign;
    public final String name;
    public final Unit unit;
    public final float unitFactor;
    private final float[] energies;
    private final float[] coefficients;

    /**
     * @param conversionFactors coefficient per photon energy in MeV
     */
    public Quantity(int index, String sign, String name, Unit unit, Map<Float, Float> conversionFactors, float unitFactor) {
        this.index = index;
        this.sign = sign;
        this.name = name;
        this.unit = unit;
        this.unitFactor = unitFactor;
        TreeMap<Float, Float> sorted = new TreeMap<>(conversionFactors);
        energies = new float[sorted.size()];
        coefficients = new float[sorted.size()];
        int i = 0;
        for (Map.Entry<Float, Float> e : sorted.entrySet()) {
            energies[i] = e.getKey();
            coefficients[i++] = e.getValue();
        }
    }

    /**
     * Tabulated energies in MeV, ascending.
     */
    public float[] getEnergies() {
        return energies.clone();
    }

    /**
     * Tabulated coefficients, in the order of getEnergies().
     */
    public float[] getCoefficients() {
        return coefficients.clone();
    }

    /**
     * Coefficient at an energy, interpolated log-log between table points and held constant
     * beyond the ends; 0 for an empty table.
     */
    public float getConversionFactor(float energy) {
        return interpolateLogLog(energies, coefficients, energy);
    }

    /**
     * Log-log interpolation in a table with ascending, positive x; ends are held.
     */
    public static float interpolateLogLog(float[] x, float[] y, float at) {
        int n = x.length;
        if (n == 0) {
            return 0;
        }
        if (at <= x[0]) {
            return y[0];
        }
        if (at >= x[n - 1]) {
            return y[n - 1];
        }
        int i = 1;
        while (x[i] < at) {
            i++;
        }
        if (y[i - 1] <= 0 || y[i] <= 0) {
            return y[i - 1] + (y[i] - y[i - 1]) * (at - x[i - 1]) / (x[i] - x[i - 1]);
        }
        double f = Math.log(at / x[i - 1]) / Math.log(x[i] / x[i - 1]);
        return (float) (y[i - 1] * Math.pow(y[i] / y[i - 1], f));
    }

    @Override
    public String toString() {
        return sign + " (" + unit.getSymbol() + ")";
    }
}
