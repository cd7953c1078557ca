/*
 * Answers material and quantity lookups from one PointKernel1DatabaseData object. The constructor
 * builds a name index over the materials and an array holding each quantity at its own index.
 * getAttenuation and getBuildup then read that index and interpolate the material's tables at the
 * requested energy.
 */
package no.zenriro.hvrc.rad.dosim.pointkernel1;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import no.zenriro.hvrc.rad.dosim.utils.Quantity;

/**
 * Point-kernel database over a set of tables, interpolating log-log on every lookup. Material
 * names are matched without regard to case.
 */
public class PointKernel1DatabaseImpl implements PointKernel1Database {
    protected final PointKernel1DatabaseData data;
    private final Map<String, PointKernel1DatabaseData.Material> materials = new LinkedHashMap<>();
    private final Quantity[] quantities;

    /**
     * The built-in data.
     */
    public PointKernel1DatabaseImpl() {
        this(PointKernel1DatabaseData.getDefault());
    }

    public PointKernel1DatabaseImpl(PointKernel1DatabaseData data) {
        this.data = data;
        for (PointKernel1DatabaseData.Material m : data.materials) {
            // Locale.ROOT keeps the lower-casing independent of the default locale. Two names that
            // differ only in case keep just the later material here, though getMaterials still
            // lists both.
            materials.put(m.name.toLowerCase(Locale.ROOT), m);
        }
        int size = 0;
        for (Quantity q : data.quantities) {
            // The array is as long as the largest index plus one. Gaps stay null, and a later
            // quantity with a repeated index replaces the earlier one.
            size = Math.max(size, q.index + 1);
        }
        quantities = new Quantity[size];
        for (Quantity q : data.quantities) {
            quantities[q.index] = q;
        }
    }

    protected PointKernel1DatabaseData.Material getMaterial(String name) {
        return name == null ? null : materials.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public String[] getMaterials() {
        return data.materials.stream().map(m -> m.name).toArray(String[]::new);
    }

    @Override
    public Quantity[] getQuantities() {
        // A copy of the array, so callers cannot change the stored slots; the Quantity objects
        // themselves are shared.
        return quantities.clone();
    }

    @Override
    public Quantity getQuantity(String sign) {
        for (Quantity q : quantities) {
            if (q != null && q.sign.equals(sign)) {
                return q;
            }
        }
        return null;
    }

    @Override
    public float getAttenuation(String material, float energy) {
        PointKernel1DatabaseData.Material m = getMaterial(material);
        // Mass attenuation in cm2/g times density in g/cm3 gives the linear coefficient in 1/cm.
        return m == null ? 0 : m.density * Quantity.interpolateLogLog(m.energies, m.massAttenuation, energy);
    }

    /**
     * Berger form 1 + a mfp exp(b mfp), with a and b linear in energy between table points.
     */
    @Override
    public float getBuildup(String material, float energy, float meanFreePaths) {
        PointKernel1DatabaseData.Material m = getMaterial(material);
        // A missing material, an empty buildup table or a path of zero length gives 1; this also
        // keeps interpolateLinear off an empty array.
        if (m == null || m.buildupEnergies.length == 0 || meanFreePaths <= 0) {
            return 1;
        }
        float a = interpolateLinear(m.buildupEnergies, m.buildupA, energy);
        float b = interpolateLinear(m.buildupEnergies, m.buildupB, energy);
        // Example: Water at 1 MeV over 2 mean free paths has a = 1.03 and b = 0.093, giving 1 +
        // 1.03 × 2 × exp(0.186) ≈ 3.48.
        return (float) (1 + a * meanFreePaths * Math.exp(b * meanFreePaths));
    }

    /**
     * Linear in at between neighbouring points of ascending x, clamped to the end values outside
     * that range; x must not be empty. Example: at 0.75 with x = 0.5, 1, 3 and Water's a = 1.34,
     * 1.03, i stops at 1, giving 1.34 − 0.31 × 0.5 = 1.185.
     */
    static float interpolateLinear(float[] x, float[] y, float at) {
        int n = x.length;
        if (at <= x[0]) return y[0];
        if (at >= x[n - 1]) return y[n - 1];
        int i = 1;
        while (x[i] < at) i++;
        return y[i - 1] + (y[i] - y[i - 1]) * (at - x[i - 1]) / (x[i] - x[i - 1]);
    }
}
