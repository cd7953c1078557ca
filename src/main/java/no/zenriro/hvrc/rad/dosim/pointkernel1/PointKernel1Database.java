package no.zenriro.hvrc.rad.dosim.pointkernel1;

import no.zenriro.hvrc.rad.dosim.utils.Quantity;

/**
 * Material and dose data of the point-kernel calculation.
 */
public interface PointKernel1Database {

    String[] getMaterials();

    /**
     * The quantities at the position of their index; unused positions hold null.
     */
    Quantity[] getQuantities();

    /**
     * The quantity with that sign, or null.
     */
    Quantity getQuantity(String sign);

    /**
     * Linear attenuation coefficient in 1/cm; 0 for an unknown material.
     */
    float getAttenuation(String material, float energy);

    /**
     * Buildup factor after the given number of mean free paths in the material; 1 for an
     * unknown material.
     */
    float getBuildup(String material, float energy, float meanFreePaths);
}
