package no.zenriro.hvrc.rad.dosim.split.distance;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import no.zenriro.hvrc.rad.dosim.pointkernel1.PointKernel1Database;
import no.zenriro.hvrc.rad.dosim.pointkernel1.PointKernel1DatabaseOptimised;
import no.zenriro.hvrc.rad.dosim.utils.Quantity;
import no.zenriro.hvrc.rad.dosim.utils.RadIsotopeDatabase;

/**
 * Half-value layers: the thickness of a material that halves the uncollided photons.
 */
public class HalfLayerValueDatabase {
    private final PointKernel1Database database;
    private final Map<String, Float> cache = new ConcurrentHashMap<>();

    /**
     * Over the shared built-in point-kernel database.
     */
    public HalfLayerValueDatabase() {
        this(PointKernel1DatabaseOptimised.getInstance());
    }

    public HalfLayerValueDatabase(PointKernel1Database database) {
        this.database = database;
    }

    /**
     * In cm; infinite for a material that does not attenuate.
     */
    public float getHalfLayerValue(String material, float energy) {
        float mu = database.getAttenuation(material, energy);
        return mu > 0 ? (float) (Math.log(2) / mu) : Float.POSITIVE_INFINITY;
    }

    /**
     * In cm, at the isotope's effective energy: the mean of its line energies weighted by their
     * contribution to the quantity.
     */
    public float getHalfLayerValue(String material, RadIsotopeDatabase.Isotope isotope, Quantity quantity) {
        return cache.computeIfAbsent(material + "|" + isotope.name + "|" + quantity.sign, k -> {
            double weighted = 0, total = 0;
            for (int i = 0; i < isotope.energies.length; i++) {
                double w = isotope.yields[i] * quantity.getConversionFactor(isotope.energies[i]);
                weighted += w * isotope.energies[i];
                total += w;
            }
            return total > 0 ? getHalfLayerValue(material, (float) (weighted / total)) : Float.POSITIVE_INFINITY;
        });
    }
}
