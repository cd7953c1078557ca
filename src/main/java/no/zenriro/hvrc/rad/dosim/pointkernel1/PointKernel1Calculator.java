package no.zenriro.hvrc.rad.dosim.pointkernel1;

import java.util.Arrays;

/**
 * The point-kernel relation for one photon energy: a point emitting S photons per second gives at
 * distance r (cm) behind material layers of thickness t_i (cm) the fluence rate
 * S B exp(-sum mu_i t_i) / (4 pi r^2), times a response that turns fluence into the wanted
 * quantity. mu is the attenuation coefficient of each layer; B the buildup factor of the layer
 * with the most mean free paths, at the total mean free paths, when that layer uses buildup.
 * This plain calculator knows no materials (layers do not attenuate) and answers fluence rate;
 * subclasses bring material data and a response.
 */
public class PointKernel1Calculator {

    /**
     * Material layers between a point source and a detector.
     */
    public static class Layers {
        public int count = 0;
        public String[] materials = new String[4];
        public float[] thicknessesCm = new float[4];
        public boolean[] useBuildup = new boolean[4];

        public void clear() {
            count = 0;
        }

        public void add(String material, float thicknessCm, boolean buildup) {
            if (count == materials.length) {
                materials = Arrays.copyOf(materials, 2 * count);
                thicknessesCm = Arrays.copyOf(thicknessesCm, 2 * count);
                useBuildup = Arrays.copyOf(useBuildup, 2 * count);
            }
            materials[count] = material;
            thicknessesCm[count] = thicknessCm;
            useBuildup[count++] = buildup;
        }
    }

    /**
     * Linear attenuation coefficient (1/cm); here every material is transparent.
     */
    public float getAttenuation(String material, float energy) {
        return 0;
    }

    /**
     * Buildup factor after meanFreePaths in the material; here 1.
     */
    public float getBuildup(String material, float energy, float meanFreePaths) {
        return 1;
    }

    /**
     * Value per unit fluence rate at the energy; here 1, so results are fluence rates.
     */
    public float getResponse(float energy) {
        return 1;
    }

    /**
     * The quantity at a detector distanceCm from a point emitting photonsPerSecond photons of
     * the energy (MeV) through the layers.
     */
    public float calculate(float energy, float photonsPerSecond, float distanceCm, Layers layers) {
        float totalMfp = 0, maxMfp = 0;
        int dominant = -1;
        for (int i = 0; i < layers.count; i++) {
            float mfp = getAttenuation(layers.materials[i], energy) * layers.thicknessesCm[i];
            totalMfp += mfp;
            if (mfp > maxMfp) {
                maxMfp = mfp;
                dominant = i;
            }
        }
        float buildup = dominant >= 0 && layers.useBuildup[dominant] ? getBuildup(layers.materials[dominant], energy, totalMfp) : 1;
        double fluence = photonsPerSecond * buildup * Math.exp(-totalMfp) / (4 * Math.PI * distanceCm * distanceCm);
        return (float) (fluence * getResponse(energy));
    }
}
