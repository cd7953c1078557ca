package no.zenriro.hvrc.rad.dosim.pointkernel1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Point-kernel database that tabulates each material's attenuation coefficient on a fine
 * logarithmic energy grid, so a lookup is an index computation and one linear step.
 */
public class PointKernel1DatabaseOptimised extends PointKernel1DatabaseImpl {
    private static final float MIN_ENERGY = 0.01f, MAX_ENERGY = 20f;
    private static final int STEPS = 512;
    private static final double LOG_MIN = Math.log(MIN_ENERGY), LOG_STEP = (Math.log(MAX_ENERGY) - LOG_MIN) / (STEPS - 1);
    private static PointKernel1DatabaseOptimised instance;

    private final Map<String, float[]> tables = new ConcurrentHashMap<>();

    /**
     * The built-in data.
     *
     * @param precompute tabulate every material now rather than on its first lookup
     */
    public PointKernel1DatabaseOptimised(boolean precompute) {
        this(PointKernel1DatabaseData.getDefault(), precompute);
    }

    public PointKernel1DatabaseOptimised(PointKernel1DatabaseData data, boolean precompute) {
        super(data);
        if (precompute) {
            for (String m : getMaterials()) {
                table(m);
            }
        }
    }

    /**
     * A shared instance over the built-in data.
     */
    public static synchronized PointKernel1DatabaseOptimised getInstance() {
        if (instance == null) {
            instance = new PointKernel1DatabaseOptimised(true);
        }
        return instance;
    }

    private float[] table(String material) {
        PointKernel1DatabaseData.Material m = getMaterial(material);
        if (m == null) {
            return null;
        }
        return tables.computeIfAbsent(m.name, k -> {
            float[] t = new float[STEPS];
            for (int i = 0; i < STEPS; i++) {
                t[i] = super.getAttenuation(k, (float) Math.exp(LOG_MIN + i * LOG_STEP));
            }
            return t;
        });
    }

    @Override
    public float getAttenuation(String material, float energy) {
        float[] t = table(material);
        if (t == null) {
            return 0;
        }
        double f = (Math.log(Math.max(MIN_ENERGY, Math.min(MAX_ENERGY, energy))) - LOG_MIN) / LOG_STEP;
        int i = Math.min(STEPS - 2, (int) f);
        float u = (float) (f - i);
        return t[i] + u * (t[i + 1] - t[i]);
    }
}
